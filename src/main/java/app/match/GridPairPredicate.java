/*
 * Accepts a candidate only if its descriptor looks like a grid, gridA and gridB show gridlines in
 * its region, and gridC and gridD give edge support. The checks run in that order and stop at the
 * first failure.
 */
package app.match;

import java.util.function.Predicate;

public final class GridPairPredicate implements Predicate {
    public final ByteImage gridA;
    public final ByteImage gridB;
    public final ByteImage gridC;
    public final ByteImage gridD;

    public GridPairPredicate(ByteImage gridA, ByteImage gridB, ByteImage gridC, ByteImage gridD) {
        this.gridA = gridA;
        this.gridB = gridB;
        this.gridC = gridC;
        this.gridD = gridD;
    }

    @Override
    public final boolean test(Object object) {
        Box box = ((Candidate)object).region;
        if (ModelState.isGridDescriptor(((Candidate)object).descriptor) && ModelState.hasGridLines(this.gridA, this.gridB, box)) {
            return ModelState.hasEdgeSupport(this.gridC, this.gridD, box);
        }
        return false;
    }
}
