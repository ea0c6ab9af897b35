package app.core;

import java.util.function.IntConsumer;

// Applies an int choice to the price panel, or appends a code point to a StringBuilder.
public final class ValueConsumer implements IntConsumer {
    public final int kind;
    public final Object target;

    public ValueConsumer(Object owner, int kind) {
        this.kind = kind;
        this.target = owner;
    }

    @Override
    public final void accept(int value) {
        // Kinds 0 to 6 need a RecipeState target; any other kind needs a StringBuilder.
        switch (this.kind) {
            // item list page delta.
            case 0:
                ((RecipeState) target).listPage += value;
                ((RecipeState) target).renderItemList();
                return;
            // facility index -> setting index.
            case 1:
                ((RecipeState) target).prefs.setInt(value + 1, "facility");
                ((RecipeState) target).renderStationPlans();
                return;
            // 1 selects batch mode.
            case 2:
                AssistantPreferences prefs = ((RecipeState) target).prefs;
                // Any value other than 1 stores false.
                boolean byBatch = value == 1;
                prefs.prefs.edit().putBoolean("by_batch", byBatch).apply();
                ((RecipeState) target).renderStationPlans();
                return;
            // hours setting.
            case 3:
                ((RecipeState) target).prefs.setInt(value, "hours");
                ((RecipeState) target).renderStationPlans();
                return;
            // group128 setting, resets the recipe page.
            case 4:
                ((RecipeState) target).prefs.setInt(value, "group128");
                ((RecipeState) target).recipePage = 0;
                ((RecipeState) target).renderBudgetRecipes();
                return;
            // sort setting, resets the list page.
            case 5:
                ((RecipeState) target).prefs.setInt(value, "sort");
                ((RecipeState) target).listPage = 0;
                ((RecipeState) target).renderItemList();
                return;
            // recipe page delta.
            case 6:
                ((RecipeState) target).recipePage += value;
                ((RecipeState) target).renderBudgetRecipes();
                return;
            default:
                ((StringBuilder) target).appendCodePoint(value);
        }
    }
}
