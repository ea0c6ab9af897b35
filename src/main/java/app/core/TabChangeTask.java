/*
 * Applies a tier or tab change to the recipe screen. Mode 0 saves the value as the tier
 * preference, resets paging and the candidate selection, rebuilds the tab content and reloads that
 * tier. Any other mode saves the value as the current tab and refreshes what that tab shows.
 */
package app.core;

public final class TabChangeTask implements Runnable {
    public final int mode;
    public final RecipeState screen;
    public final int value;

    public TabChangeTask(RecipeState screen, int value, int mode) {
        this.mode = mode;
        this.screen = screen;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                RecipeState state = screen;
                state.prefs.setInt(value, "tier");
                // Paging and the candidate index are reset before rebuilding, so the new tier
                // opens on its first page with nothing selected.
                state.recipePage = 0;
                state.candidateIndex.clear();
                state.buildTabContent();
                state.loadTier(value, false);
            }
            default -> {
                RecipeState state = screen;
                state.tab = value;
                state.prefs.setInt(state.tab, "tab");
                state.rebuildPanel();
                // Tab 2 reloads the selected tier and tab 1 refreshes prices if they are due;
                // other tabs only rebuild the panel.
                if (state.tab == 2) state.loadTier(state.selectedTier(), false);
                if (state.tab == 1) state.fetchPriceIfDue(false);
            }
        }
    }
}
