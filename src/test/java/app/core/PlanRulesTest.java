package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/** The loadout plan rules: what a plan still costs against owned items, and which replies are taken. */
@RunWith(RobolectricTestRunner.class)
public class PlanRulesTest {

    static JSONObject part(String id, int quantity, int price, String acquisition) throws Exception {
        return new JSONObject().put("id", id).put("name", id).put("slot", "weapon").put("quantity", quantity)
                .put("price", price).put("price_delta", JSONObject.NULL).put("acquisition", acquisition);
    }

    static PlanSummary plan(String id, int total, JSONObject... parts) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject p : parts) items.put(p);
        return new PlanSummary(new JSONObject().put("id", id).put("name", id).put("total_readiness", 200000)
                .put("total_cost", total).put("items", items));
    }

    @Test
    public void ownedItemsComeOffThePlanCostAndTheBudgetPicksByIt() throws Exception {
        // 1 rifle at 60000, 100 rounds at 400 over two lines of the same ammo.
        PlanSummary rifle = plan("rifle", 100000, part("gun", 1, 60000, "market"),
                part("ammo", 40, 400, "market"), part("ammo", 60, 400, "market"));
        HashMap<String, Integer> owned = new HashMap<>();
        assertEquals(0, new BigDecimal(100000).compareTo(rifle.computeCost(owned)));
        // 50 owned rounds cover the first line and 10 of the second; a negative count counts as none.
        owned.put("ammo", 50);
        owned.put("gun", -3);
        assertEquals(0, new BigDecimal(80000).compareTo(rifle.computeCost(owned)));
        owned.put("gun", 2);
        assertEquals(0, new BigDecimal(20000).compareTo(rifle.computeCost(owned)));
        // Never below zero.
        PlanSummary cheap = plan("cheap", 10000, part("gun", 1, 60000, "market"));
        assertEquals(0, BigDecimal.ZERO.compareTo(cheap.computeCost(owned)));
        // With an exchange part the whole reference total stands, owned items or not.
        PlanSummary exchange = plan("exchange", 90000, part("gun", 1, 60000, "market"), part("card", 1, 30000, "exchange"));
        assertEquals(0, new BigDecimal(90000).compareTo(exchange.computeCost(owned)));

        // The carousel order is by the cost still to pay: owning the rifle puts its plan first.
        List<PlanSummary> plans = new ArrayList<>(List.of(exchange, rifle));
        plans.sort(Comparator.comparing(new ResultMapper(owned, 1)));
        assertEquals("rifle", plans.get(0).id);
    }

    @Test
    public void planRepliesMustNameTheTierAndKeepTheirShape() throws Exception {
        JSONObject group = new JSONObject().put("name", "AK");
        JSONObject candidate = new JSONObject().put("id", "a").put("name", "a").put("total_readiness", 1)
                .put("total_cost", 1).put("items", new JSONArray().put(part("gun", 1, 1, "market")));
        group.put("candidates", new JSONArray().put(candidate));
        JSONObject reply = new JSONObject().put("schema_version", 1).put("lv", 2).put("batch_id", "b")
                .put("cache_state", "fresh").put("fetched_at", "2026-12-16T10:00:00Z")
                .put("upstream_at", "2026-12-16T10:00:00Z").put("expires_at", "2026-12-16T11:00:00Z")
                .put("groups", new JSONArray().put(group));
        CacheResponse ok = new CacheResponse(reply, 2);
        assertEquals("AK", ok.groups.get(0).name);
        assertTrue(ok.isFresh(java.time.Instant.parse("2026-12-16T10:30:00Z").toEpochMilli()));
        assertEquals(false, ok.isFresh(java.time.Instant.parse("2026-12-16T11:00:00Z").toEpochMilli()));
        rejects(new JSONObject(reply.toString()), 1);
        rejects(new JSONObject(reply.toString()).put("groups", new JSONArray().put(group).put(group)), 2);
        group.put("candidates", new JSONArray().put(candidate).put(candidate));
        rejects(new JSONObject(reply.toString()).put("groups", new JSONArray().put(group)), 2);
        candidate.put("items", new JSONArray());
        group.put("candidates", new JSONArray().put(candidate));
        rejects(new JSONObject(reply.toString()).put("groups", new JSONArray().put(group)), 2);
    }

    static void rejects(JSONObject reply, int tier) throws Exception {
        try {
            new CacheResponse(reply, tier);
            fail("taken: " + reply);
        } catch (IOException expected) {
            assertEquals("price_tools_contract_invalid", expected.getMessage());
        }
    }

    @Test
    public void voucherIsReadFromTheReferencePage() {
        String page = "<!doctype html>\n<html lang=\"zh-CN\"><head><title>制造参考</title></head><body>\n"
                + "<article class=\"crafting-reference\" data-object-id=\"257\" data-name=\"资料：军事情报\">\n"
                + "<h1>资料：军事情报</h1>\n<p class=\"price\" data-amount=\"281234\">参考价 281234 哈夫币/件</p>\n</article></body></html>";
        String url = "https://www.yunmaku.com/crafting?q=x";
        Voucher voucher = AccountCheck.parseVoucher(page, "257", "资料：军事情报", "参考价", url, 1000L);
        assertEquals("yunmaku-object:257", voucher.keyId);
        assertEquals(0, new BigDecimal(281234).compareTo(voucher.amount));
        assertEquals(1000L + 3_600_000L, voucher.notAfter);
        assertEquals(0, new BigDecimal(1200).compareTo(AccountCheck.parseVoucher(
                "<p>资料：军事情报 参考价 1,200 哈夫币</p>", "257", "资料：军事情报", "参考价", url, 0).amount));
        // No such item on the page, no label after it, an empty row: no voucher.
        assertNull(AccountCheck.parseVoucher("<p class=\"empty\">没有找到“资料”的制造参考。</p>", "257", "资料：军事情报", "参考价", url, 0));
        assertNull(AccountCheck.parseVoucher("<h1>资料：军事情报</h1><p>281234</p>", "257", "资料：军事情报", "参考价", url, 0));
        assertNull(AccountCheck.parseVoucher(page, "", "", "", url, 0));
        // The voucher's source must be the reference site's crafting search.
        assertTrue(AccountCheck.checkUri(java.net.URI.create(url)));
        assertEquals(false, AccountCheck.checkUri(java.net.URI.create("https://www.yunmaku.com.evil.example/crafting?q=x")));
        assertEquals(false, AccountCheck.checkUri(java.net.URI.create("http://www.yunmaku.com/crafting?q=x")));
    }
}
