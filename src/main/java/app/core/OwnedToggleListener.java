package app.core;

import android.widget.CompoundButton;

import java.util.HashMap;

/**
 * The "已拥有" box of a plan material: checked stores the whole quantity the plan needs of that
 * item as owned, unchecked clears it. The plans are then priced again.
 */
public final class OwnedToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final RecipeState owner;
    public final PriceRecord item;
    public final HashMap<String, Integer> required;

    public OwnedToggleListener(RecipeState owner, PriceRecord item, HashMap<String, Integer> required) {
        this.owner = owner;
        this.item = item;
        this.required = required;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // required holds the summed quantity of every line of this item id in the plan.
        owner.prefs.setOwned(checked ? required.getOrDefault(item.id, 0) : 0, item.id);
        if (owner.visible && owner.tab == 2) owner.renderBudgetRecipes();
    }
}
