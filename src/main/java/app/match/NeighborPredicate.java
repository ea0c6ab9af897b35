/*
 * Three checks chosen by kind. Kind 0 finds grid-boundary candidates at any non-negative relative
 * position to the payload box. Kind 1 tests a box against the payload box. The list constructor's
 * kind 2 finds weak two-component candidates that have grid-boundary neighbours in the group at
 * both positions 0 and 1.
 */
package app.match;

import java.util.ArrayList;
import java.util.function.Predicate;

public final class NeighborPredicate implements Predicate {
    public final int kind;
    public final double tolerance;
    public final Object payload;

    public NeighborPredicate(double tolerance, ArrayList group) {
        this.kind = 2;
        this.tolerance = tolerance;
        this.payload = group;
    }

    public NeighborPredicate(Box box, double tolerance, int kind) {
        this.kind = kind;
        this.payload = box;
        this.tolerance = tolerance;
    }

    @Override
    public final boolean test(Object object) {
        switch (this.kind) {
            case 0: {
                // The candidate region is the first relativePosition argument here, whereas kind 1
                // puts the payload box first.
                return "grid-boundary".equals((Object)((Candidate)object).source) && ModelState.relativePosition(((Candidate)object).region, ((Box)this.payload), this.tolerance) >= 0;
            }
            case 1: {
                return ModelState.relativePosition(((Box)this.payload), ((Box)object), this.tolerance) >= 0;
            }
        }
        var candidate = (Candidate)object;
        // Kind 2 needs a grid score below 0.8 and exactly two components. A NaN score fails,
        // because NaN is not below 0.8.
        if (!(ModelState.gridScore(candidate.region, this.tolerance) < 0.8) || ModelState.componentCount(((Candidate)object).region, this.tolerance) != 2) return false;
        var arrayList = (ArrayList)this.payload;
        // The group must then hold a grid boundary at position 0 (BoundaryPredicate kind 1) and
        // one at position 1 (kind 2).
        if (!arrayList.stream().anyMatch(new BoundaryPredicate((Candidate)object, this.tolerance, 1))) return false;
        return arrayList.stream().anyMatch(new BoundaryPredicate((Candidate)object, this.tolerance, 2));
    }

}
