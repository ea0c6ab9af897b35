package app.core;

import static app.core.MarketHost.click;
import static app.core.MarketHost.find;
import static app.core.MarketHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import support.Host;

/** Tab 行情 (page 4), sub-page 行情: the price list, its filters and the price dialog. */
@RunWith(RobolectricTestRunner.class)
public class MarketListTest {

    @Test
    public void listFiltersSortsAndKeepsFavourites() throws Exception {
        MarketHost.login();
        RecipeState panel = MarketHost.openMarket();
        MarketHost.installPrices(panel);
        LinearLayout root = panel.root;
        assertTrue(shows(root, "24 个物资"));
        MarketHost.click(root, "下一页");
        assertTrue(shows(root, "2 / 3"));
        // The category chips come from the economy catalogue the server serves.
        find(root, "分类 材料").performClick();
        assertTrue(shows(root, "精密零件"));
        assertTrue(shows(root, "4 个物资"));
        find(root, "分类 全部").performClick();

        EditText search = (EditText) find(root, "搜索物资名称");
        search.setText("资料");
        assertTrue(shows(root, "资料：军事情报"));
        assertFalse(shows(root, "精密零件"));
        assertTrue(shows(root, "3 个物资"));
        // Price ascending puts 商业文件 (about 150000) first, descending 军事情报 (about 280000).
        Spinner sort = (Spinner) find(root, "行情排序");
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 1, 1);
        assertEquals("资料：商业文件", MarketHost.texts(root, "资料：").get(0).getText().toString());
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 2, 2);
        assertEquals(2, panel.prefs.prefs.getInt("sort", 0));
        assertEquals("资料：军事情报", MarketHost.texts(root, "资料：").get(0).getText().toString());

        find(root, "收藏 资料：商业文件").performClick();
        assertNotNull(find(root, "取消收藏 资料：商业文件"));
        search.setText("");
        ((CheckBox) MarketHost.texts(root, "仅看收藏").get(0)).performClick();
        assertTrue(shows(root, "1 个物资"));
        assertTrue(shows(root, "资料：商业文件"));
        assertTrue(panel.prefs.prefs.getStringSet("favorites", null).contains("df-tid-316"));

        // 刷新 reads the economy catalogue again.
        RuleCatalog before = panel.recipeCache;
        MarketHost.click(root, "刷新");
        assertTrue(panel.refreshing);
        Host.waitUntil(() -> !panel.refreshing, 15_000);
        assertTrue(panel.recipeCache != before && panel.notice.startsWith("规则已更新"));
    }

    @Test
    public void priceDialogLoadsTheHistoryChart() throws Exception {
        MarketHost.login();
        RecipeState panel = MarketHost.openMarket();
        MarketHost.installPrices(panel);
        ((EditText) find(panel.root, "搜索物资名称")).setText("军事情报");
        MarketHost.clickRow(panel.root, "资料：军事情报");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = panel.dialog;
        assertTrue(dialog.isShowing());
        android.view.View screen = dialog.getWindow().getDecorView();
        assertTrue(shows(screen, "当前单价"));
        Host.waitUntil(() -> shows(screen, "实际采样"), 15_000);
        PriceChartView chart = chart(screen);
        assertTrue(chart.points.size() >= 20 && chart.points.size() <= 25);
        // The range spinner reloads the history for seven days of hourly samples.
        Spinner range = (Spinner) MarketHost.find(screen, "选择区间");
        range.getOnItemSelectedListener().onItemSelected(range, null, 2, 2);
        Host.waitUntil(() -> shows(screen, "实际采样") && chart(screen).points.size() > 150, 15_000);
        dialog.dismiss();
        ShadowLooper.idleMainLooper();

        // An item the server keeps no history for ends in the app's message and a retry button.
        PriceCatalog prices = panel.priceStore.snapshot;
        java.util.HashMap<Object, Object> byName = new java.util.HashMap<>(prices.itemsByName);
        java.util.HashMap<Object, Object> byId = new java.util.HashMap<>(prices.itemsById);
        PriceInfo unknown = new PriceInfo("df-tid-99999", "未收录物资", "", "first_party_collector", 100,
                System.currentTimeMillis(), System.currentTimeMillis() + 86_400_000L);
        byName.put("未收录物资", unknown);
        byId.put("df-tid-99999", unknown);
        panel.priceStore.snapshot = new PriceCatalog(prices.revision, byName, byId);
        ((EditText) find(panel.root, "搜索物资名称")).setText("未收录");
        MarketHost.clickRow(panel.root, "未收录物资");
        android.view.View other = panel.dialog.getWindow().getDecorView();
        Host.waitUntil(() -> shows(other, "该项数据暂未提供。"), 15_000);
        MarketHost.click(other, "重试");
        Host.waitUntil(() -> shows(other, "该项数据暂未提供。"), 15_000);
    }

    static PriceChartView chart(android.view.View root) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, "历史价格折线图", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (PriceChartView) found.get(0);
    }
}
