/*
 * Function whose behaviour is picked by kind. Kind 0 maps a Recipe to the name the RuleCatalog
 * context resolves for its outputId. Any other kind maps a PlanSummary to its cost against the
 * HashMap context.
 */
package app.core;

import java.util.HashMap;
import java.util.function.Function;

public final class ResultMapper implements Function {
    public final int kind;
    public final Object context;

    public ResultMapper(Object context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object apply(Object o) {
        switch (kind) {
            // Raw types: a context or input of the wrong class fails with ClassCastException only
            // when apply runs.
            default -> {
                return ((PlanSummary) o).computeCost((HashMap) context);
            }
            case 0 -> {
                String outputId = ((Recipe) o).outputId;
                return ((RuleCatalog) context).resolveName(outputId);
            }
        }
    }
}
