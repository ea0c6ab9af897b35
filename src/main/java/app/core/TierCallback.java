package app.core;

import java.util.function.Consumer;

/**
 * Ends a plan load for one tier. Kind 0 stores the plans, any other kind takes the failure. Either
 * way the tier leaves loadingTiers, so it can be loaded again.
 */
public final class TierCallback implements Consumer {
    public final RecipeState owner;
    public final int tier;
    public final int kind;

    public TierCallback(RecipeState owner, int tier, int kind) {
        this.owner = owner;
        this.tier = tier;
        this.kind = kind;
    }

    @Override
    public final void accept(Object o) {
        RecipeState panel = owner;
        panel.loadingTiers.remove(tier);
        if (kind == 0) {
            panel.planCache.put(tier, (CacheResponse) o);
            panel.notice = "方案已读取 · " + RecipeState.formatTime(System.currentTimeMillis());
        } else {
            Exception ex = (Exception) o;
            panel.notice = RecipeState.errorMessage(ex);
            // A 403 drops the cached plans, as it does for the catalog.
            if (ex instanceof ResponseException && ((ResponseException) ex).code == 403) panel.planCache.clear();
        }
        if (panel.visible) {
            panel.updateHeader();
            if (panel.tab == 2) panel.buildTabContent();
        }
    }
}
