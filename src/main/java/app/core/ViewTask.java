/*
 * Packs three unrelated jobs into one Runnable, selected by the mode each constructor fixes, with
 * the generic fields cast back to their real types in run. Mode 0 makes a chat API request on the
 * running thread and posts the success or failure result to the UI thread. Mode 1 rebuilds one
 * page of recipe cards, six per page, from a catalogue search. Mode 2 applies a loaded profile to
 * the dialog only if the request still matches the dialog's state.
 */
package app.core;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class ViewTask implements Runnable {
    /**
     * Selects the branch in run; each constructor sets a different mode, and what each generic
     * field holds depends on it.
     */
    public final int mode;
    public final Object screen;
    public final Object target;
    public final String query;
    public final Object options;
    public final Object payload;
    public final Object sink;

    /**
     * Mode 0: target is the API, options the canceller, payload the success callback and sink the
     * failure callback.
     */
    public ViewTask(RecipeState screen, ChatApi api, String request, RequestCanceller canceller,
             Consumer<Object> success, Consumer<Exception> failure) {
        this.mode = 0;
        this.screen = screen;
        this.target = api;
        this.query = request;
        this.options = canceller;
        this.payload = success;
        this.sink = failure;
    }

    /**
     * Mode 1: page is a one-element array shared as a mutable page index, which run clamps into
     * range.
     */
    public ViewTask(RecipeState screen, LinearLayout list, RuleCatalog data, String query,
             EditText pageStatus, int[] page) {
        this.mode = 1;
        this.screen = screen;
        this.target = list;
        this.options = data;
        this.query = query;
        this.payload = pageStatus;
        this.sink = page;
    }

    /**
     * Mode 2: target holds the profile JSON, payload the root layout and sink the render action.
     */
    public ViewTask(ProfileDialogController controller, String userId, RequestCanceller request,
             JSONObject profile, LinearLayout root, UiAction render) {
        this.mode = 2;
        this.screen = controller;
        this.query = userId;
        this.options = request;
        this.target = profile;
        this.payload = root;
        this.sink = render;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                RecipeState state = (RecipeState) screen;
                ChatApi api = (ChatApi) target;
                String request = query;
                RequestCanceller canceller = (RequestCanceller) options;
                Consumer<Object> success = (Consumer<Object>) payload;
                Consumer<Exception> failure = (Consumer<Exception>) sink;
                Activity activity = state.activity;
                Set<RequestCanceller> active = state.activeTasks;
                try {
                    // The blocking request runs on whatever thread executes this task; results
                    // reach the UI thread only through runOnUiThread.
                    Object response = api.request(
                            new ApiClient(state.session, request, 5), canceller);
                    // Both outcomes go through the same guarded wrapper, differing only in the
                    // callback, the value and the final code.
                    activity.runOnUiThread(new GuardedConsumerTask(state, request,
                            canceller, success, response, 0));
                } catch (Exception error) {
                    activity.runOnUiThread(new GuardedConsumerTask(state, request,
                            canceller, failure, error, 1));
                } finally {
                    // Runs after either outcome is posted, so the canceller leaves the active set
                    // whether the request succeeded or threw.
                    active.remove(canceller);
                }
            }
            case 1 -> {
                RecipeState state = (RecipeState) screen;
                LinearLayout list = (LinearLayout) target;
                list.removeAllViews();
                String send = ((EditText) payload).getText().toString();
                String request = query;
                // The text of the payload field is passed as a second filter next to the query.
                List<Recipe> matches = JsonFields.searchListings(
                        (RuleCatalog) options, request, send);
                // Ceiling division by six with a floor of one page: 0 matches give 1 page, 6 give
                // 1, and 7 give 2.
                int totalPages = Math.max(1, (matches.size() + 5) / 6);
                int[] page = (int[]) sink;
                // Clamps the stored index down to the last page and writes it back, so a shorter
                // result list after a new search does not land past the end.
                page[0] = Math.min(page[0], totalPages - 1);
                list.addView(state.createHint("共 " + matches.size()
                        + " 个配方 · 点击查看材料明细"));
                // The facility level defaults to 3 when none is stored, and the same level drives
                // both pricing and the unlock hint.
                int level = state.prefs.prefs.getInt("facility", 3);
                // One resolver with one timestamp serves the whole page, so every card is priced
                // against the same moment.
                RecipeResolver resolver =
                        state.createCalculator(System.currentTimeMillis());
                // Both bounds are clamped to the list size; with 8 matches and page index 1 this
                // shows items 6 and 7.
                for (Recipe recipe : matches.subList(
                        Math.min(matches.size(), page[0] * 6),
                        Math.min(matches.size(), page[0] * 6 + 6))) {
                    LinearLayout card = state.createCard();
                    OrderSettlement settlement = resolver.resolveRecipe(recipe, level);
                    state.addWithTopMargin(card, state.createLabel(((RuleCatalog) state.rules.data)
                            .resolveName(recipe.outputId) + " × " + recipe.outputQuantity,
                            16, true, MainScreen.COLOR_TEXT), 10);
                    Integer batchMinutes = recipe.durationsByLevel.get(level);
                    card.addView(state.createHint("所需等级 " + recipe.requiredLevel
                            + " · 当前等级 " + level + (batchMinutes == null ? "" :
                            " · " + RecipeState.formatHours(batchMinutes))));
                    // A null settlement shows the locked hint when the level is too low, and
                    // otherwise the missing price or rule hint.
                    if (settlement == null) {
                        card.addView(state.createHint(level < recipe.requiredLevel
                                ? "当前等级未解锁" : "缺少有效报价或规则，暂不可计算"));
                    } else {
                        card.addView(state.createHint("材料 "
                                + RecipeState.formatCoins(settlement.itemTotal)
                                + " · 产出到手 "
                                + RecipeState.formatCoins(settlement.grossAmount
                                        .subtract(settlement.saleFee))));
                        // Only the label changes when the settlement needs review; the amount
                        // shown is the same balance either way.
                        card.addView(state.createHint((settlement.needsReview()
                                ? "每批参考收益 " : "每批净收益 ")
                                + RecipeState.formatCoins(settlement.balance)));
                        if (settlement.session.additionalFee == null)
                            card.addView(state.createHint("未含额外制造费用"));
                    }
                    card.addView(state.createHint("查看材料与费用明细 ›"));
                    card.setOnClickListener(new ClickActionHandler(3, state, recipe));
                    state.addWithTopMargin(list, card, 10);
                }
                // An empty search still shows the count hint, followed by the no-match hint.
                if (matches.isEmpty())
                    list.addView(state.createHint("没有符合搜索条件的配方。"));
            }
            default -> {
                ProfileDialogController controller = (ProfileDialogController) screen;
                String userId = query;
                RequestCanceller request = (RequestCanceller) options;
                JSONObject profile = (JSONObject) target;
                LinearLayout root = (LinearLayout) payload;
                UiAction render = (UiAction) sink;
                // The profile is applied only if the dialog is still open, the current account is
                // the one the request was for, and the request was not cancelled, so a late reply
                // for another account is dropped.
                if (!controller.closed && userId.equals(controller.accounts.state.accountId)
                        && !request.cancelled) {
                    controller.draft = profile;
                    controller.fillProfile(root, render, profile);
                }
            }
        }
    }
}
