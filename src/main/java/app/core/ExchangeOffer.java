package app.core;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExchangeOffer {
    public final String outputId;
    public final int quantity;
    public final BigDecimal cashCost;
    public final String department;
    public final int unlockLevel;
    public final int limitPerRefresh;
    public final int refreshSeconds;
    public final long checkedAt;
    public final String sourceUrl;
    public final List<OrderItem> materials;

    public ExchangeOffer(JSONObject json) throws IOException, JSONException {
        this.outputId = PriceTools.readText("output_id", json);
        // Output quantity must be 1 to 999,999.
        this.quantity = PriceTools.readIntInRange(1, 999999, "output_quantity", json);
        this.cashCost = PriceTools.readDecimal("cash_cost", json);
        this.department = PriceTools.readText("department", json);
        this.unlockLevel = PriceTools.readIntInRange(0, 100, "unlock_level", json);
        this.limitPerRefresh = PriceTools.readIntInRange(0, 1_000_000, "limit_per_refresh", json);
        // Refresh period is capped at 31,536,000 seconds, which is 365 days.
        this.refreshSeconds = PriceTools.readIntInRange(0, 31_536_000, "refresh_seconds", json);
        this.checkedAt = PriceTools.readTimestamp("checked_at", json);
        this.sourceUrl = PriceTools.readText("source_url", json);
        // A source_url that fails the https check rejects the whole offer.
        PriceTools.require(RecipeResolver.isValidHttpsUrl(this.sourceUrl));

        ArrayList<OrderItem> parsed = new ArrayList<>();
        // At most 1,000 materials are accepted. The next line also rejects an empty list, so every
        // offer has at least one material.
        JSONArray entries = PriceTools.readArray(json, "materials", 1000);
        PriceTools.require(entries.length() > 0);
        for (int index = 0; index < entries.length(); index++) {
            parsed.add(new OrderItem(entries.getJSONObject(index)));
        }
        // Read-only view, so callers cannot change the materials.
        this.materials = Collections.unmodifiableList(parsed);
    }
}
