/*
 * Immutable exchange offer read from one JSON object. Every scalar field goes through a JsonFields
 * reader with fixed bounds, the source URL must pass an HTTPS check, and each material entry
 * becomes an OrderItem. Any failed read or check throws and aborts construction, so a partly
 * filled offer never exists. ManufactureCatalog keys these offers by output id.
 */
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
        this.outputId = JsonFields.readText("output_id", json);
        this.quantity = JsonFields.readIntInRange(1, 999999, "output_quantity", json);
        this.cashCost = JsonFields.readDecimal("cash_cost", json);
        this.department = JsonFields.readText("department", json);
        this.unlockLevel = JsonFields.readIntInRange(0, 100, "unlock_level", json);
        this.limitPerRefresh = JsonFields.readIntInRange(0, 1_000_000, "limit_per_refresh", json);
        // 31,536,000 seconds is 365 days, so the refresh interval can be at most one year.
        this.refreshSeconds = JsonFields.readIntInRange(0, 31_536_000, "refresh_seconds", json);
        this.checkedAt = JsonFields.readTimestamp("checked_at", json);
        this.sourceUrl = JsonFields.readText("source_url", json);
        // An offer whose source URL fails the resolver's HTTPS check is rejected entirely.
        JsonFields.require(RecipeResolver.isValidHttpsUrl(this.sourceUrl));

        ArrayList<OrderItem> parsed = new ArrayList<>();
        // readArray is given a cap of 1000, and the next check rejects an empty array, so a parsed
        // offer has between 1 and 1000 materials.
        JSONArray entries = JsonFields.readArray(json, "materials", 1000);
        JsonFields.require(entries.length() > 0);
        for (int index = 0; index < entries.length(); index++) {
            parsed.add(new OrderItem(entries.getJSONObject(index)));
        }
        // Wrapped as unmodifiable so the material list cannot change after parsing.
        this.materials = Collections.unmodifiableList(parsed);
    }
}
