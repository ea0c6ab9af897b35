/*
 * Deferred actions against a RecipeState: resetting production inputs, reloading the selected
 * tier, or starting a price sync and refreshing the visible tab.
 */
package app.core;

/**
 * Runs a RecipeState action by kind. Any kind other than 0 or 1 runs the sync branch.
 */
public final class ScheduledAction implements Runnable {
    public final int kind;
    public final RecipeState owner;

    public ScheduledAction(RecipeState owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RecipeState state = owner;
                // Stores 3 under facility, 0 under hours and turns off by_batch before rebuilding,
                // so the rebuilt content reads the new values.
                state.prefs.setInt(3, "facility");
                state.prefs.setInt(0, "hours");
                state.prefs.prefs.edit().putBoolean("by_batch", false).apply();
                state.buildTabContent();
                return;
            }
            case 1: {
                RecipeState state = owner;
                state.loadTier(state.selectedTier(), true);
                return;
            }
            default: {
                RecipeState state = owner;
                // The sync starts before the tools refresh; then only the visible tab reloads, tab
                // 1 by fetching price and tab 2 by reloading the selected tier, both passing true.
                state.priceStore.startSync();
                state.refreshPriceTools();
                if (state.tab == 1) {
                    state.fetchPriceIfDue(true);
                }
                if (state.tab == 2) {
                    state.loadTier(state.selectedTier(), true);
                }
                return;
            }
        }
    }
}
