/*
 * Kind 0 matches ScoredRegions that overlap the box at all. Kind 1 matches boxes whose overlap
 * ratio exceeds 0.1, and other kinds require at least 0.6. The expected object type depends on
 * kind.
 */
package app.match;

import java.util.function.Predicate;

public final class OverlapPredicate implements Predicate {
    public final int kind;
    public final Box box;

    public OverlapPredicate(Box box, int kind) {
        this.kind = kind;
        this.box = box;
    }

    @Override
    public final boolean test(Object object) {
        switch (this.kind) {
            case 0:
                return ModelState.overlaps(((ScoredRegion)object).region, this.box);
            case 1:
                return ModelState.overlapRatio(this.box, (Box)object) > 0.1;
        }
        return ModelState.overlapRatio(this.box, (Box)object) >= 0.6;
    }
}
