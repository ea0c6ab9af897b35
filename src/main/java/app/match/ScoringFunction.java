/*
 * Kind 0 gives the grid score of a Box. Kind 1 and every kind other than 0 and 2 give the grid
 * score of a Candidate's region. Kind 2 adds 0.15 times the grid score to the candidate's own
 * score.
 */
package app.match;

import java.util.function.ToDoubleFunction;

public final class ScoringFunction implements ToDoubleFunction {
    public final int kind;
    public final double weight;

    public ScoringFunction(int kind, double weight) {
        this.kind = kind;
        this.weight = weight;
    }

    @Override
    public final double applyAsDouble(Object object) {
        switch (this.kind) {
            case 0:
                return ModelState.gridScore((Box)object, this.weight);
            case 1:
                return ModelState.gridScore(((Candidate)object).region, this.weight);
            case 2: {
                    var candidate = (Candidate)object;
                    // A score of 0.7 with a grid score of 0.8 gives 0.7 + 0.12 = 0.82.
                    return candidate.score + 0.15 * ModelState.gridScore(candidate.region, this.weight);
                }
            default:
                break;
        }
        return ModelState.gridScore(((Candidate)object).region, this.weight);
    }
}
