/*
 * Parses a plan from JSON: an id, a name, two decimal totals and a non-empty list of price
 * records, read with a limit of 100. computeCost lowers the total cost by the price of items the
 * caller's inventory already holds. It draws down a copy of the inventory, so stock used for one
 * record is not counted again for a later record with the same id.
 */
package app.core;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlanSummary {
    public final String id;
    public final String name;
    public final BigDecimal totalReadiness;
    public final BigDecimal totalCost;
    public final List<PriceRecord> items;

    public PlanSummary(JSONObject payload) throws IOException, JSONException {
        id = JsonFields.readText("id", payload);
        name = JsonFields.readText("name", payload);
        totalReadiness = JsonFields.readDecimal("total_readiness", payload);
        totalCost = JsonFields.readDecimal("total_cost", payload);
        JSONArray values = JsonFields.readArray(payload, "items", 100);
        // A plan with an empty items array is rejected.
        JsonFields.require(values.length() > 0);
        List itemsList = new ArrayList();
        for (int index = 0; index < values.length(); index++) {
            itemsList.add(new PriceRecord(values.getJSONObject(index)));
        }
        items = Collections.unmodifiableList(itemsList);
    }

    public final BigDecimal computeCost(HashMap inventory) {
        // If any item is acquired other than from the market, no deduction is made and the full
        // total is returned.
        if (hasNonMarketItems()) {
            return totalCost;
        }
        // Deduct the price of items already covered by the inventory
        HashMap remainingInventory = new HashMap(inventory);
        BigDecimal value = totalCost;
        for (PriceRecord item : items) {
            int required = item.quantity;
            int available =
                    Math.max(
                            0,
                            ((Integer) remainingInventory.getOrDefault(item.id, 0)).intValue());
            int consumed = Math.min(required, available);
            remainingInventory.put(
                    item.id,
                    Math.max(
                            0,
                            ((Integer) remainingInventory.getOrDefault(item.id, 0)).intValue()
                                    - consumed));
            // Example: total 50, an item at price 10 with quantity 3, and 2 in stock give consumed
            // 2 and value 30. A later record for the same id then finds 0.
            value = value.subtract(item.price.multiply(BigDecimal.valueOf(consumed)));
        }
        // Prices beyond the total cannot push the result below zero.
        return value.max(BigDecimal.ZERO);
    }

    public final boolean hasNonMarketItems() {
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            // Any acquisition other than the exact string "market", including null, counts as
            // non-market.
            if (!"market".equals(((PriceRecord) iterator.next()).acquisition)) {
                return true;
            }
        }
        return false;
    }
}
