/*
 * Adapts an index callback into a history load: the index picks a string from items, and
 * RecipeState.loadHistory renders that entry for the given group into the container layout.
 */
package app.core;

import android.widget.LinearLayout;

import java.util.function.IntConsumer;

public final class ItemSelectListener implements IntConsumer {
    public final CacheEntry2 group;

    public final String[] items;

    public final LinearLayout container;

    public final RecipeState owner;

    public ItemSelectListener(RecipeState owner, CacheEntry2 group, String[] items,
            LinearLayout container) {
        super();
        this.owner = owner;

        this.group = group;

        this.items = items;

        this.container = container;
    }

    @Override
    public final void accept(int index) {
        RecipeState owner = this.owner;

        CacheEntry2 group = this.group;

        // Throws NullPointerException here if owner is null.
        owner.getClass();

        // There is no bounds check, so an index outside items throws
        // ArrayIndexOutOfBoundsException.
        String item = this.items[index];

        LinearLayout target = this.container;

        owner.loadHistory(group, item, target);
    }
}
