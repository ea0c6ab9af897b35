/*
 * Tests candidates against one fixed hypothesis candidate, choosing the check by kind.
 * NeighborPredicate uses kinds 1 and 2 to ask whether a group holds grid-boundary candidates at
 * relative positions 0 and 1 to a hypothesis.
 */
package app.match;

import java.util.function.Predicate;

public final class BoundaryPredicate implements Predicate {
    public final int kind;
    public final Candidate hypothesis;
    public final double tolerance;

    public BoundaryPredicate(Candidate hypothesis, double tolerance, int kind) {
        this.kind = kind;
        this.hypothesis = hypothesis;
        this.tolerance = tolerance;
    }

    @Override
    public final boolean test(Object object) {
        switch (this.kind) {
            // Reached for every kind other than 0 and 1, such as the 2 NeighborPredicate passes,
            // even though it is written first. The tested candidate's region is the first argument
            // to relativePosition.
            default:
                return "grid-boundary".equals((Object)((Candidate)object).source) && ModelState.relativePosition(((Candidate)object).region, this.hypothesis.region, this.tolerance) == 1;
            case 0: {
                return ModelState.isAdjacent(this.hypothesis.region, ((Candidate)object).region, this.tolerance);
            }
            case 1:
                // Kind 1 breaks to the check after the switch, which requires relative position 0
                // instead of 1.
                break;
        }
        return "grid-boundary".equals((Object)((Candidate)object).source) && ModelState.relativePosition(((Candidate)object).region, this.hypothesis.region, this.tolerance) == 0;
    }
}
