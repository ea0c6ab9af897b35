package app.core;

import static app.core.MarketHost.find;
import static app.core.MarketHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Tab 行情 (page 4), sub-page 配方: the best recipe per station from the manufacture assets. */
@RunWith(RobolectricTestRunner.class)
public class CraftingTabTest {

    static void choose(View root, String spinner, int index) {
        Spinner view = (Spinner) find(root, spinner);
        view.getOnItemSelectedListener().onItemSelected(view, null, index, index);
    }

    @Test
    public void stationPlansFollowLevelAndBasisAndOpenTheirDetail() throws Exception {
        MarketHost.login();
        RecipeState panel = MarketHost.openMarket();
        MarketHost.installPrices(panel);
        find(panel.root, "子分页配方").performClick();
        // The scopes' reference prices come in too, but the battery and the vest earn more per hour.
        support.Host.waitUntil(() -> !panel.fetching, 15_000);
        View root = panel.root;
        View tech = find(root, "制造工位 技术中心");
        assertTrue(shows(tech, "已核验推荐"));
        assertTrue(shows(tech, "高能电池 × 2"));
        assertTrue(shows(tech, "工位实际等级 3 · 1.0 小时"));
        assertTrue(shows(tech, "每小时净收益"));
        // The painkiller recipe has no known extra fee, so its profit is only a reference.
        View pharmacy = find(root, "制造工位 制药台");
        assertTrue(shows(pharmacy, "参考最优配方"));
        assertTrue(shows(pharmacy, "未含额外制造费用"));

        choose(root, "工位等级", 0);
        assertEquals(1, panel.prefs.prefs.getInt("facility", 3));
        assertTrue(shows(find(root, "制造工位 技术中心"), "工位实际等级 1 · 2.0 小时"));
        choose(root, "推荐依据", 1);
        assertTrue(shows(find(root, "制造工位 技术中心"), "每批净收益"));
        MarketHost.click(root, "重置");
        assertEquals(3, panel.prefs.prefs.getInt("facility", 0));
        assertTrue(shows(find(root, "制造工位 技术中心"), "每小时净收益"));

        // The state of the plans is kept for diagnostics.
        File state = new File(panel.activity.getExternalFilesDir("diagnostics"), "price-tools-data-state.json");
        support.Host.waitUntil(state::exists, 20_000);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(state.toPath()), "UTF-8"));
        assertEquals(6, saved.getInt("calculable_count"));
        assertEquals("tech-battery", saved.getJSONArray("stations").getJSONObject(0).getString("id"));
        assertEquals(2, saved.getJSONArray("stations").getJSONObject(0).getInt("calculable_count"));

        View card = find(root, "制造工位 技术中心");
        card.performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        View text = detail.getWindow().getDecorView();
        assertTrue(shows(text, "精密零件 × 3：5400 币（部门现金采购 · 后勤部 Lv.1"));
        assertTrue(shows(text, "电子元件 × 1：950 币（部门兑换 · 每批 4 件"));
        assertTrue(shows(text, "每批参考收益"));
        detail.dismiss();
    }

    @Test
    public void allRecipesSearchFindsByMaterial() throws Exception {
        MarketHost.login();
        RecipeState panel = MarketHost.openMarket();
        MarketHost.installPrices(panel);
        find(panel.root, "子分页配方").performClick();
        MarketHost.click(find(panel.root, "制造工位 防具台"), "查看全部配方（1）");
        Dialog search = ShadowDialog.getLatestDialog();
        View content = search.getWindow().getDecorView();
        assertTrue(shows(content, "共 1 个配方"));
        assertTrue(shows(content, "5.56x45mm M855 × 60"));
        EditText query = (EditText) find(content, "搜索制造配方");
        query.setText("铜线");
        assertTrue(shows(content, "共 1 个配方"));
        query.setText("止痛药");
        assertTrue(shows(content, "没有符合搜索条件的配方。"));
        query.setText("");
        MarketHost.clickRow(content, "5.56x45mm M855 × 60");
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(shows(detail.getWindow().getDecorView(), "铜线 × 2：600 币"));
        assertFalse(detail == search);
    }

    /**
     * A new user's 配方: the price feed is refused, but the two LOOKUPS scopes are priced from the
     * reference page served for www.yunmaku.com, so their recipes lead their stations.
     */
    @Test
    public void referencePricesMakeTheScopeRecipesCalculable() throws Exception {
        MarketHost.login();
        RecipeState panel = MarketHost.openMarket();
        find(panel.root, "子分页配方").performClick();
        support.Host.waitUntil(() -> !panel.fetching, 15_000);
        String[][] cards = {{"技术中心", "3_7可调倍率狙击镜", "13110000057"}, {"工作台", "6_12神射手变倍狙击镜", "13110000070"}};
        for (String[] card : cards) {
            Voucher quote = panel.quotes.get("yunmaku-object:" + card[2]);
            assertTrue(quote.amount.signum() > 0);
            assertTrue(quote.signature.startsWith("https://www.yunmaku.com/crafting?q="));
            View station = find(panel.root, "制造工位 " + card[0]);
            assertTrue(shows(station, card[1] + " × 1"));
            assertTrue(shows(station, "产出使用补充参考报价"));
            assertTrue(shows(station, "每小时参考收益"));
        }
    }
}
