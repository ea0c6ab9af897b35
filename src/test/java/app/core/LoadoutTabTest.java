package app.core;

import static app.core.MarketHost.find;
import static app.core.MarketHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.List;

import support.Host;

/** Tab 行情 (page 4), sub-page 卡战备: loadout plans per tier from the server. */
@RunWith(RobolectricTestRunner.class)
public class LoadoutTabTest {

    static RecipeState openPlans() throws Exception {
        MarketHost.login();
        RecipeState panel = MarketHost.openMarket();
        find(panel.root, "子分页卡战备").performClick();
        Host.waitUntil(() -> panel.planCache.containsKey(0), 15_000);
        return panel;
    }

    @Test
    public void plansLoadPerTierWithBudgetCarouselAndOwnedBoxes() throws Exception {
        RecipeState panel = openPlans();
        View root = panel.root;
        assertTrue(shows(root, "缓存有效"));
        assertTrue(shows(root, "AK-12突击步枪"));
        assertTrue(shows(root, "1 / 4"));
        find(root, "AK-12突击步枪下一个候选").performClick();
        assertEquals(1, (int) panel.candidateIndex.get("AK-12突击步枪"));
        assertTrue(find(root, "AK-12突击步枪上一个候选").isEnabled());

        // A budget just at the second cheapest AK plan leaves two candidates.
        List<PlanSummary> ak = panel.planCache.get(0).groups.get(0).candidates;
        assertEquals("AK-12突击步枪", panel.planCache.get(0).groups.get(0).name);
        BigDecimal second = ak.get(1).totalCost;
        MarketHost.click(root, "高级条件");
        EditText budget = (EditText) find(root, "卡战备预算上限");
        budget.setText(second.toPlainString());
        assertEquals(second.toPlainString(), panel.prefs.prefs.getString("budget", ""));
        assertTrue(shows(root, "1 / 2"));
        budget.setText("1");
        assertTrue(shows(root, "没有符合预算的候选"));
        budget.setText("-5");
        assertTrue(shows(root, "请输入有效预算。"));
        budget.setText("");

        // Owning the rifle takes its price off the plans that use it.
        CheckBox owned = (CheckBox) find(root, "已拥有 AK-12突击步枪");
        owned.performClick();
        assertEquals(1, (int) panel.prefs.getOwnedMap().get("df-tid-9101"));
        assertTrue(((CheckBox) find(root, "已拥有 AK-12突击步枪")).isChecked());
        ((CheckBox) find(root, "已拥有 AK-12突击步枪")).performClick();
        assertEquals(0, (int) panel.prefs.getOwnedMap().getOrDefault("df-tid-9101", 0));

        // The preference spinner keeps one weapon's group.
        CraftingTabTest.choose(root, "配装偏好", 2);
        assertTrue(shows(root, "M1911手枪"));
        assertTrue(MarketHost.texts(root, "AK-12突击步枪").isEmpty());

        // Another tier loads its own plans.
        MarketHost.click(root, "18万");
        assertEquals(1, panel.selectedTier());
        Host.waitUntil(() -> panel.planCache.containsKey(1), 15_000);
        assertTrue(shows(root, "缓存有效"));
    }

    @Test
    public void planDialogCountsOwnedItems() throws Exception {
        RecipeState panel = openPlans();
        PlanSummary plan = panel.planCache.get(0).groups.get(0).candidates.get(0);
        MarketHost.clickRow(panel.root, plan.name);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertTrue(shows(content, "还需购买 " + RecipeState.formatCoins(plan.totalCost)));
        find(content, "已有装备 AK-12突击步枪").performClick();
        AlertDialog count = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((android.widget.FrameLayout) count.findViewById(android.R.id.custom)).getChildAt(0)).setText("1");
        count.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        PriceRecord rifle = plan.items.get(0);
        assertEquals("df-tid-9101", rifle.id);
        assertTrue(shows(content, "已有 1 件"));
        assertTrue(shows(content, "还需购买 " + RecipeState.formatCoins(plan.totalCost.subtract(rifle.price))));
    }

    /** The session ends on the server (signed out elsewhere): the next plan load ends at the
     * login prompt; a new login opens the page again. */
    @Test
    public void endedSessionStopsThePlanLoad() throws Exception {
        RecipeState panel = openPlans();
        String refresh = panel.session.session.getString("refresh_token");
        MarketHost.background(() -> AccountCheck.sendRequest("POST", "/api/v1/auth/logout", null,
                new org.json.JSONObject().put("refresh_token", refresh), new RequestCanceller()));
        MarketHost.click(panel.root, "18万");
        Host.waitUntil(() -> !panel.loadingTiers.contains(1), 15_000);
        ShadowLooper.idleMainLooper();
        // The panel forgets the account's plans and asks for a login, which opens the account menu.
        assertTrue(panel.planCache.isEmpty());
        assertTrue(shows(panel.root, "登录后查看行情与方案"));
        MarketHost.click(panel.root, "登录账号");
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // A new login opens the page for that account (on its own first sub-page) and reads the catalogue.
        MarketHost.signIn();
        Host.waitUntil(() -> panel.recipeCache != null, 15_000);
        assertTrue(find(panel.root, "搜索物资名称").isShown());
        assertTrue(find(panel.root, "分类 材料").isShown());
    }
}
