/*
 * Builds one order line from JSON: item_id is read as text, and quantity is read through
 * JsonFields with bounds 1 and Integer.MAX_VALUE.
 */
package app.core;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderItem {
    public final String itemId;
    public final int quantity;

    public OrderItem(JSONObject item) throws IOException, JSONException {
        this.itemId = JsonFields.readText("item_id", item);
        this.quantity = JsonFields.readIntInRange(1, Integer.MAX_VALUE, "quantity", item);
    }
}
