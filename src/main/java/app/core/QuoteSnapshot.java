package app.core;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Price quote parsed from JSON. Every JsonFields.require check must pass in the constructor. The
 * quote must be for expectedItemId, have usable_as_current_quote false, and be observed within
 * [windowStart, windowEnd). It must expire after it was observed, have revision at most quoteId,
 * and have status published or superseded.
 */
public final class QuoteSnapshot {
    public final String sourceKind;
    public final BigDecimal price;
    public final Instant observedAt;
    public final long observedEpochMillis;
    public final long expiresEpochMillis;

    public QuoteSnapshot(JSONObject json, String expectedItemId, Instant windowStart, Instant windowEnd, long quoteId) throws IOException, JSONException {
        JsonFields.require(expectedItemId.equals(JsonFields.readText("stable_item_id", json)) &&
                !JsonFields.readBoolean("usable_as_current_quote", json));
        this.observedAt = Instant.parse(JsonFields.readText("observed_at", json));
        Instant expiresAt = Instant.parse(JsonFields.readText("expires_at", json));
        this.observedEpochMillis = this.observedAt.toEpochMilli();
        this.expiresEpochMillis = expiresAt.toEpochMilli();
        JsonFields.require(!this.observedAt.isBefore(windowStart) && this.observedAt.isBefore(windowEnd) && expiresAt.isAfter(this.observedAt));
        this.price = JsonFields.readDecimal("sale_price", json);
        // The price must be positive and whole. 12.00 passes as 12, 12.5 fails, and 1.2E+3 passes.
        JsonFields.require(this.price.signum() > 0 && this.price.stripTrailingZeros().scale() <= 0);
        long rev = JsonFields.readPositiveLong("revision", json);
        JsonFields.require(rev <= quoteId);
        // source_id and snapshot_id are read but not kept.
        JsonFields.readText("source_id", json);
        this.sourceKind = JsonFields.readText("source_kind", json);
        JsonFields.readText("snapshot_id", json);
        String status = JsonFields.readText("snapshot_status", json);
        JsonFields.require(Arrays.asList(new String[]{"published", "superseded"}).contains(status));
    }
}
