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
                RecipeState controllerModel2 = owner;
                // The values are written before buildTabContent so the rebuilt tab reads them.
                controllerModel2.prefs.setInt(3, "facility");
                controllerModel2.prefs.setInt(0, "hours");
                controllerModel2.prefs.prefs.edit().putBoolean("by_batch", false).apply();
                controllerModel2.buildTabContent();
                return;
            }
            case 1: {
                RecipeState controllerModel1 = owner;
                controllerModel1.loadTier(controllerModel1.selectedTier(), true);
                return;
            }
            default: {
                RecipeState controllerModel = owner;
                controllerModel.priceStore.startSync();
                controllerModel.refreshPriceTools();
                // The sync is started before tab 1 refetches prices or tab 2 reloads its tier.
                if (controllerModel.tab == 1) {
                    controllerModel.fetchPriceIfDue(true);
                }
                if (controllerModel.tab == 2) {
                    controllerModel.loadTier(controllerModel.selectedTier(), true);
                }
                return;
            }
        }
    }
}
