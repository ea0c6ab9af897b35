/*
 * Maps a candidate to ModelState.componentCount of its region at a fixed scale.
 */
package app.match;

import java.util.function.ToIntFunction;

public final class ComponentCountFunction implements ToIntFunction {
    public final double scale;

    public ComponentCountFunction(double scale) {
        this.scale = scale;
    }

    @Override
    public final int applyAsInt(Object object) {
        return ModelState.componentCount(((Candidate)object).region, this.scale);
    }
}
