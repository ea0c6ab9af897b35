/*
 * Accepts candidates whose region has the expected relative position to a reference box, a grid
 * score of at least 0.85, and edge support in the two grid images. The scale field serves both as
 * the relativePosition tolerance and as the gridScore argument.
 */
package app.match;

import java.util.function.Predicate;

public final class GridMatchPredicate implements Predicate {
    public final Box box;
    public final double scale;
    public final int expected;
    public final ByteImage firstGrid;
    public final ByteImage secondGrid;

    public GridMatchPredicate(Box box, double scale, int expected, ByteImage firstGrid, ByteImage secondGrid) {
        this.box = box;
        this.scale = scale;
        this.expected = expected;
        this.firstGrid = firstGrid;
        this.secondGrid = secondGrid;
    }

    @Override
    public final boolean test(Object object) {
        Box box = ((Candidate)object).region;
        return ModelState.relativePosition(box, this.box, this.scale) == this.expected && ModelState.gridScore(box, this.scale) >= 0.85 && ModelState.hasEdgeSupport(this.firstGrid, this.secondGrid, box);
    }
}
