/*
 * Acts as one of several RecipeState callbacks, chosen by the kind fixed at construction. Kinds 0
 * and 1 handle a rule catalog load succeeding or failing, and both clear refreshing. Kinds 2 and 3
 * store budget or search text in prefs and re-render. Kind 4 merges fetched quotes, and any other
 * kind handles a quote fetch failure; both clear fetching. Each branch casts its argument to the
 * type its kind expects.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class ResultHandler implements Consumer {
    public final int kind;
    public final RecipeState owner;

    public ResultHandler(RecipeState owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Object o) {
        switch (kind) {
            case 0: {
                RuleCatalog catalog = (RuleCatalog) o;
                RecipeState panel = owner;
                panel.recipeCache = catalog;
                panel.refreshing = false;
                panel.notice = "规则已更新 · " + RecipeState.formatTime(System.currentTimeMillis());
                // Caches and flags are updated even when hidden; only the redraw waits for
                // visibility.
                if (panel.visible) {
                    panel.updateHeader();
                    int tab = panel.tab;
                    if (tab == 0) {
                        panel.rebuildCategoryButtons();
                        panel.renderItemList();
                    } else if (tab == 1) {
                        // A null listLayout means the tab's content was never built, so the whole
                        // tab is built instead of just re-rendering plans.
                        if (panel.listLayout == null) panel.buildTabContent();
                        else panel.renderStationPlans();
                    }
                }
                return;
            }
            case 1: {
                Exception ex = (Exception) o;
                RecipeState panel = owner;
                panel.refreshing = false;
                panel.notice = RecipeState.errorMessage(ex);
                // Only an HTTP-style 403 ResponseException drops the cached catalog and plans and
                // rebuilds the whole panel; other errors keep the old cache and only refresh the
                // header.
                boolean forbidden = ex instanceof ResponseException
                        && ((ResponseException) ex).code == 403;
                if (forbidden) {
                    panel.recipeCache = null;
                    panel.planCache.clear();
                }
                if (panel.visible) {
                    if (forbidden) panel.rebuildPanel();
                    else panel.updateHeader();
                }
                return;
            }
            case 2: {
                String text = (String) o;
                RecipeState panel = owner;
                panel.prefs.setString("budget", text);
                // Changing the budget restarts paging at 0 and clears candidateIndex before
                // re-rendering.
                panel.recipePage = 0;
                panel.candidateIndex.clear();
                panel.renderBudgetRecipes();
                return;
            }
            case 3: {
                String text = (String) o;
                RecipeState panel = owner;
                panel.prefs.setString("search", text);
                panel.listPage = 0;
                panel.renderItemList();
                return;
            }
            case 4: {
                Map result = (Map) o;
                RecipeState panel = owner;
                panel.fetching = false;
                HashMap quotes = panel.quotes;
                // Existing quotes accepted by FilterPredicate2(1) are dropped first; putAll then
                // overwrites any entry with the same key.
                quotes.values().removeIf(new FilterPredicate2(1));
                quotes.putAll(result);
                if (panel.visible && panel.tab == 1) panel.renderStationPlans();
                panel.updateNextRefresh(System.currentTimeMillis());
                return;
            }
            default: {
                // The failure itself is not shown or stored; only the fetching flag is cleared.
                Exception unused = (Exception) o;
                owner.fetching = false;
                return;
            }
        }
    }
}
