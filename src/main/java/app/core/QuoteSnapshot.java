package app.core;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Price quote parsed from JSON. Every PriceTools.require check must pass in the constructor. The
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
        PriceTools.require(expectedItemId.equals(PriceTools.readText("stable_item_id", json)) &&
                !PriceTools.readBoolean("usable_as_current_quote", json));
        this.observedAt = Instant.parse(PriceTools.readText("observed_at", json));
        Instant expiresAt = Instant.parse(PriceTools.readText("expires_at", json));
        this.observedEpochMillis = this.observedAt.toEpochMilli();
        this.expiresEpochMillis = expiresAt.toEpochMilli();
        PriceTools.require(!this.observedAt.isBefore(windowStart) && this.observedAt.isBefore(windowEnd) && expiresAt.isAfter(this.observedAt));
        this.price = PriceTools.readDecimal("sale_price", json);
        // The price must be positive and whole. 12.00 passes as 12, 12.5 fails, and 1.2E+3 passes.
        PriceTools.require(this.price.signum() > 0 && this.price.stripTrailingZeros().scale() <= 0);
        long rev = PriceTools.readPositiveLong("revision", json);
        PriceTools.require(rev <= quoteId);
        // source_id and snapshot_id are read but not kept.
        PriceTools.readText("source_id", json);
        this.sourceKind = PriceTools.readText("source_kind", json);
        PriceTools.readText("snapshot_id", json);
        String status = PriceTools.readText("snapshot_status", json);
        PriceTools.require(Arrays.asList(new String[]{"published", "superseded"}).contains(status));
    }
}
