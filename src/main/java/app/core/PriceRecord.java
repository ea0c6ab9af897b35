/*
 * Immutable price entry parsed from JSON; construction checks required text fields, a quantity in
 * 1–999999, an acquisition of market, exchange or unknown, and that price_delta is null or
 * numeric.
 */
package app.core;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class PriceRecord {
    public final String acquisition;
    public final String acquisitionNote;
    public final String id;
    public final String name;
    public final BigDecimal price;
    public final int quantity;
    public final String slot;

    public PriceRecord(JSONObject data) throws IOException, JSONException {
        this.id = JsonFields.readText("id", data);
        this.name = JsonFields.readText("name", data);
        this.slot = JsonFields.readText("slot", data);
        this.quantity = JsonFields.readIntInRange(1, 999999, "quantity", data);
        this.price = JsonFields.readDecimal("price", data);
        // get throws JSONException when price_delta is absent, and new BigDecimal throws
        // NumberFormatException on non-numeric text, so either makes construction fail; the delta
        // value is not stored.
        Object delta = data.get("price_delta");
        if (delta != JSONObject.NULL) {
            new BigDecimal(delta.toString());
        }
        this.acquisition = JsonFields.readText("acquisition", data);
        JsonFields.require(Arrays.asList("market", "exchange", "unknown").contains(this.acquisition));
        this.acquisitionNote = !data.isNull("acquisition_note") ? JsonFields.readText("acquisition_note", data) : null;
    }
}
