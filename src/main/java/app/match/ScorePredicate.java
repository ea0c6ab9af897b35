/*
 * Kind 0 keeps candidates with a grid score of at least 0.55. Other kinds also require the merged
 * and recovered flags, a grid-like descriptor and more than one component. minScore is the scale
 * argument to gridScore and componentCount, not a threshold.
 */
package app.match;

import java.util.function.Predicate;

public final class ScorePredicate implements Predicate {
    public final int kind;
    public final double minScore;

    public ScorePredicate(int kind, double minScore) {
        this.kind = kind;
        this.minScore = minScore;
    }

    @Override
    public final boolean test(Object object) {
        switch (this.kind) {
            default:
                var candidate = (Candidate)object;
                return candidate.merged && candidate.recovered && ModelState.isGridDescriptor(candidate.descriptor) && ModelState.gridScore(candidate.region, this.minScore) >= 0.55 && ModelState.componentCount(candidate.region, this.minScore) > 1;
            case 0:
                break;
        }
        return ModelState.gridScore(((Candidate)object).region, this.minScore) >= 0.55;
    }
}
