package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** The crafting rules: material cost per source (ResolvedNode), recipe profit, best recipe per station. */
@RunWith(RobolectricTestRunner.class)
public class RecipeRulesTest {
    static final long NOW = 1_800_000_000_000L;

    static JSONObject item(String id, String name, int grade) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("category", "材料").put("unit", "件")
                .put("grade", grade).put("external_id", JSONObject.NULL);
    }

    static JSONObject recipe(String id, String station, String output, int quantity, Object fee, int seconds,
                             String verification, Object... materials) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < materials.length; i += 2)
            list.put(new JSONObject().put("item_id", materials[i]).put("quantity", materials[i + 1]));
        return new JSONObject().put("id", id).put("station", station).put("output_id", output)
                .put("verification", verification).put("output_quantity", quantity).put("required_level", 2)
                .put("additional_fee", fee).put("durations_by_level", new JSONObject().put("2", seconds * 2).put("3", seconds))
                .put("materials", list).put("evidence", new JSONArray());
    }

    static JSONObject cash(String id, String name, int grade, int price) throws Exception {
        return new JSONObject().put("source_item_id", id).put("name", name).put("unit", "件").put("grade", grade)
                .put("unit_price", price).put("department", "后勤部").put("unlock_level", 1).put("limit_per_refresh", 50)
                .put("refresh_seconds", 86400).put("checked_at", "2026-12-01T12:00:00+08:00")
                .put("source_url", "https://www.yunmaku.com/crafting").put("corroborating_url", "https://www.yunmaku.com/crafting")
                .put("currency", "哈夫币");
    }

    /** Parts by cash purchase, chips by exchange of copper wire, batteries and vests on the trading house. */
    static RecipeResolver resolver(JSONObject... recipes) throws Exception {
        JSONObject catalog = new JSONObject().put("schema_version", 1).put("rules_version", "t")
                .put("items", new JSONArray().put(item("df-tid-1", "零件", 2)).put(item("df-tid-2", "芯片", 3))
                        .put(item("df-tid-3", "铜线", 1)).put(item("df-tid-4", "电池", 3)).put(item("df-tid-5", "背心", 3))
                        .put(item("df-tid-6", "绷带", 1)))
                .put("recipes", new JSONArray(Arrays.asList(recipes)));
        JSONObject pricing = new JSONObject().put("cash_prices", new JSONArray().put(cash("df-tid-3", "铜线", 1, 300)))
                .put("exchanges", new JSONArray().put(new JSONObject().put("output_id", "df-tid-2").put("output_quantity", 4)
                        .put("cash_cost", 2000).put("department", "技术部").put("unlock_level", 2).put("limit_per_refresh", 10)
                        .put("refresh_seconds", 86400).put("checked_at", "2026-12-01T12:00:00+08:00")
                        .put("source_url", "https://www.yunmaku.com/crafting")
                        .put("materials", new JSONArray().put(new JSONObject().put("item_id", "df-tid-3").put("quantity", 6)))));
        ManufactureCatalog rules = new ManufactureCatalog(catalog, new JSONArray().put(cash("df-tid-1", "零件", 2, 1800)),
                pricing, new JSONObject());
        HashMap<String, PriceInfo> byName = new HashMap<>();
        HashMap<String, PriceInfo> byId = new HashMap<>();
        Object[][] prices = {{"df-tid-4", "电池", 32000L, NOW + 3_600_000}, {"df-tid-5", "背心", 50000L, NOW + 3_600_000},
                {"df-tid-6", "绷带", 575L, NOW + 3_600_000}, {"df-tid-1", "零件", 99999L, NOW - 1}};
        for (Object[] p : prices) {
            PriceInfo info = new PriceInfo((String) p[0], (String) p[1], "", "first_party_collector", (Long) p[2],
                    NOW - 3_600_000, (Long) p[3]);
            byName.put((String) p[1], info);
            byId.put((String) p[0], info);
        }
        return new RecipeResolver(rules, new PriceCatalog(7, byName, byId), new HashMap<>(), NOW);
    }

    @Test
    public void materialCostFollowsItsSource() throws Exception {
        RecipeResolver resolver = resolver();
        // Department cash purchase: unit price × quantity, ahead of the (stale) trading-house price.
        ResolvedNode parts = resolver.resolveNode("df-tid-1", 3, new HashSet<>());
        assertEquals(0, new BigDecimal(5400).compareTo(parts.cost));
        assertEquals("后勤部", parts.market.department);
        // Exchange: one batch (2000 cash + 6 wire at 300) yields 4 chips, spread over the output.
        ResolvedNode chips = resolver.resolveNode("df-tid-2", 2, new HashSet<>());
        assertEquals(0, new BigDecimal(1900).compareTo(chips.cost));
        assertEquals(0, new BigDecimal(1800).compareTo(chips.children.get(0).cost));
        // Trading house: the entry's price × quantity.
        assertEquals(0, new BigDecimal(96000).compareTo(resolver.resolveNode("df-tid-4", 3, new HashSet<>()).cost));
        // No source at all, a quantity of 0 and an unknown id give nothing.
        assertNull(resolver.resolveNode("df-tid-6x", 1, new HashSet<>()));
        assertNull(resolver.resolveNode("df-tid-4", 0, new HashSet<>()));
    }

    @Test
    public void recipeProfitKeepsEightySevenPercentLessMaterialsAndFee() throws Exception {
        JSONObject battery = recipe("tech-battery", "tech", "df-tid-4", 2, 500, 3600, "verified",
                "df-tid-1", 3, "df-tid-2", 1);
        RecipeResolver resolver = resolver(battery);
        Recipe recipe = ((RuleCatalog) resolver.snapshot.data).recipes.get(0);
        OrderSettlement result = resolver.resolveRecipe(recipe, 3);
        assertEquals(0, new BigDecimal(64000).compareTo(result.grossAmount));
        assertEquals(0, new BigDecimal(8320).compareTo(result.saleFee));
        assertEquals(0, new BigDecimal(6350).compareTo(result.itemTotal));
        assertEquals(0, new BigDecimal(48830).compareTo(result.balance));
        assertEquals(3600, result.quantity);
        assertEquals(false, result.needsReview());
        // Level 2 doubles the time; level 1 is below the required level.
        assertEquals(7200, resolver.resolveRecipe(recipe, 2).quantity);
        assertNull(resolver.resolveRecipe(recipe, 1));

        // The sale fee is rounded half up to whole coins: 2 × 575 = 1150 keeps 1000.5 → 1001.
        // An unknown extra fee is left out and marks the result for review; pending rules are not priced.
        RecipeResolver bandages = resolver(recipe("bandage", "pharmacy", "df-tid-6", 2, JSONObject.NULL, 600, "verified",
                "df-tid-3", 1), recipe("pending", "pharmacy", "df-tid-6", 2, 0, 600, "pending", "df-tid-3", 1));
        List<Recipe> two = ((RuleCatalog) bandages.snapshot.data).recipes;
        OrderSettlement bandage = bandages.resolveRecipe(two.get(0), 3);
        assertEquals(0, new BigDecimal(149).compareTo(bandage.saleFee));
        assertEquals(0, new BigDecimal(701).compareTo(bandage.balance));
        assertEquals(true, bandage.needsReview());
        assertNull(bandages.resolveRecipe(two.get(1), 3));
    }

    @Test
    public void bestRecipePerStationByHourOrByBatch() throws Exception {
        RecipeResolver resolver = resolver(
                recipe("tech-battery", "tech", "df-tid-4", 2, 500, 3600, "verified", "df-tid-1", 3, "df-tid-2", 1),
                recipe("tech-vest", "tech", "df-tid-5", 1, 1000, 900, "verified", "df-tid-1", 2, "df-tid-3", 4),
                recipe("tech-vest-b", "tech", "df-tid-5", 1, 1000, 900, "verified", "df-tid-1", 2, "df-tid-3", 4),
                recipe("pharmacy-bandage", "pharmacy", "df-tid-6", 2, 0, 600, "verified", "df-tid-3", 1));
        List<OrderSettlement> all = new ArrayList<>();
        for (Recipe recipe : ((RuleCatalog) resolver.snapshot.data).recipes) all.add(resolver.resolveRecipe(recipe, 3));
        // By batch the battery earns most (48830 against 37700); per hour the vest does (37700 in 15 min);
        // between the two equal vests the smaller recipe id wins.
        assertEquals("tech-battery", RecipeResolver.selectBest(all, "tech", true).session.recipeId);
        assertEquals("tech-vest", RecipeResolver.selectBest(all, "tech", false).session.recipeId);
        List<OrderSettlement> reversed = new ArrayList<>(all);
        java.util.Collections.reverse(reversed);
        assertEquals("tech-vest", RecipeResolver.selectBest(reversed, "tech", false).session.recipeId);
        assertSame(all.get(3), RecipeResolver.selectBest(all, "pharmacy", false));
        assertNull(RecipeResolver.selectBest(all, "armory", false));
        assertEquals(3L, all.stream().filter(new FilterPredicate("tech", 0)).count());
    }
}
