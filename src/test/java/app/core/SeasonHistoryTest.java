package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The history reply's contract (SeasonHistory, QuoteSnapshot) and the joining of its pages. */
@RunWith(RobolectricTestRunner.class)
public class SeasonHistoryTest {
    private static final Instant FROM = Instant.parse("2026-12-15T10:00:00Z");
    private static final Instant TO = Instant.parse("2026-12-16T10:00:00Z");

    private static JSONObject point(Instant at, long revision) throws Exception {
        return new JSONObject().put("stable_item_id", "df-tid-9142").put("usable_as_current_quote", false)
                .put("observed_at", at.toString()).put("expires_at", at.plusSeconds(86_400).toString())
                .put("sale_price", 16000).put("revision", revision).put("source_id", "internal-market-screen-v1")
                .put("source_kind", "first_party_collector").put("snapshot_id", "s").put("snapshot_status", "superseded");
    }

    private static JSONObject page(String cursor, Instant... times) throws Exception {
        JSONArray points = new JSONArray();
        for (Instant at : times) points.put(point(at, 5));
        return new JSONObject().put("schema_version", 1).put("historical_only", true).put("channel", "internal")
                .put("stable_item_id", "df-tid-9142").put("standard_name", "战地医疗箱")
                .put("requested_from", FROM.toString()).put("requested_to", TO.toString()).put("anchor_revision", 5)
                .put("has_more", cursor != null).put("next_cursor", cursor == null ? JSONObject.NULL : cursor)
                .put("retention_truncated", false).put("snapshot_retention_days", 30)
                .put("count", points.length()).put("points", points).put("gaps", new JSONArray());
    }

    private interface Change {
        void apply(JSONObject json) throws Exception;
    }

    private static void refused(Change change) throws Exception {
        JSONObject json = page("c1", FROM, FROM.plusSeconds(3600));
        change.apply(json);
        assertEquals("price_tools_contract_invalid",
                assertThrows(IOException.class, () -> new SeasonHistory("df-tid-9142", json)).getMessage());
    }

    @Test
    public void historyContractAndPageJoining() throws Exception {
        Instant h1 = FROM.plusSeconds(3600), h2 = FROM.plusSeconds(7200);
        SeasonHistory first = new SeasonHistory("df-tid-9142", page("c1", FROM, h1));
        assertEquals(2, first.points.size());
        SeasonHistory second = new SeasonHistory("df-tid-9142", page(null, h2));
        List<QuoteSnapshot> all = JsonFields.mergeHistory(first, first.points, second);
        assertEquals(List.of(FROM, h1, h2), all.stream().map(p -> p.observedAt).toList());
        // A page that starts at or before the last joined sample, or from another window.
        SeasonHistory repeat = new SeasonHistory("df-tid-9142", page(null, h1));
        assertThrows(IOException.class, () -> JsonFields.mergeHistory(first, first.points, repeat));
        JSONObject shifted = page(null, h2).put("requested_to", TO.plusSeconds(1).toString());
        assertThrows(IOException.class, () -> JsonFields.mergeHistory(first, first.points, new SeasonHistory("df-tid-9142", shifted)));

        // Each refusal of the reply's contract.
        refused(json -> json.put("stable_item_id", "df-tid-9141"));
        refused(json -> json.put("next_cursor", JSONObject.NULL));
        refused(json -> json.put("count", 3));
        refused(json -> json.put("requested_to", FROM.toString()));
        refused(json -> json.put("historical_only", false));
        refused(json -> json.getJSONArray("points").getJSONObject(1).put("observed_at", FROM.toString())
                .put("expires_at", FROM.plusSeconds(86_400).toString()));
        refused(json -> json.getJSONArray("points").getJSONObject(0).put("observed_at", TO.toString())
                .put("expires_at", TO.plusSeconds(86_400).toString()));
        refused(json -> json.getJSONArray("points").getJSONObject(0).put("revision", 6));
        refused(json -> json.getJSONArray("points").getJSONObject(0).put("usable_as_current_quote", true));
        refused(json -> json.getJSONArray("points").getJSONObject(0).put("sale_price", new java.math.BigDecimal("12.5")));
        refused(json -> json.getJSONArray("points").getJSONObject(0).put("snapshot_status", "draft"));

        // The query the client sends is checked before any request.
        ApiClient client = new ApiClient();
        assertThrows(IllegalArgumentException.class, () -> client.fetchPriceHistory("df-tid-042", "24h", null, null, new RequestCanceller()));
        assertThrows(IllegalArgumentException.class, () -> client.fetchPriceHistory("df-tid-9142", "1h", null, null, new RequestCanceller()));
        assertThrows(IllegalArgumentException.class, () -> client.fetchPriceHistory("df-tid-9142", "24h", TO.toString(), " ", new RequestCanceller()));
    }
}
