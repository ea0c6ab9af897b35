/*
 * Parses one recipe from JSON into immutable fields, with JsonFields.require guarding each rule.
 * Station and verification must each be one of fixed values, and quantity and level must lie in
 * set ranges. Per-level durations go into a sorted read-only map and materials become OrderItem
 * entries. Evidence entries are flattened into one display text.
 */
package app.core;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Recipe {
    public final String recipeId;
    public final String station;
    public final String outputId;
    public final String verification;
    public final int outputQuantity;
    public final int requiredLevel;
    public final BigDecimal additionalFee;
    public final Map<Integer, Integer> durationsByLevel;
    public final List<OrderItem> materials;
    public final String evidenceText;

    public Recipe(JSONObject json) throws IOException, JSONException {
        boolean valid;
        this.recipeId = JsonFields.readText("id", json);
        this.station = JsonFields.readText("station", json);
        JsonFields.require(Arrays.asList("tech", "workbench", "pharmacy", "armory").contains(this.station));
        this.outputId = JsonFields.readText("output_id", json);
        this.verification = JsonFields.readText("verification", json);
        JsonFields.require(Arrays.asList("verified", "pending", "source-only").contains(this.verification));
        this.outputQuantity = JsonFields.readIntInRange(1, 999999, "output_quantity", json);
        this.requiredLevel = JsonFields.readIntInRange(1, 100, "required_level", json);
        // JSONObject.isNull is true both for an explicit null and for a missing key, and either
        // one leaves additionalFee null.
        this.additionalFee = json.isNull("additional_fee") ? null : JsonFields.readDecimal("additional_fee", json);
        // A TreeMap keeps levels ascending; for example keys "10" and "5" iterate as 5 and then
        // 10.
        TreeMap durations = new TreeMap();
        JSONObject durationsJson = json.getJSONObject("durations_by_level");
        Iterator<String> keys = durationsJson.keys();
        while (true) {
            // valid is reset on every pass. When the loop ends it is false, and the materials
            // check below reuses it.
            valid = false;
            if (!keys.hasNext()) {
                break;
            }
            String next = keys.next();
            // A non-numeric key throws NumberFormatException. Each level must lie between
            // requiredLevel and 100, and its value must lie between 1 and 31536000.
            int parseInt = Integer.parseInt(next);
            if (parseInt >= this.requiredLevel && parseInt <= 100) {
                valid = true;
            }
            JsonFields.require(valid);
            durations.put(parseInt, JsonFields.readIntInRange(1, 31536000, next, durationsJson));
        }
        // At least one level entry is required.
        JsonFields.require(!durations.isEmpty());
        this.durationsByLevel = Collections.unmodifiableMap(durations);
        JSONArray materialsArray = JsonFields.readArray(json, "materials", 1000);
        if (materialsArray.length() > 0) {
            valid = true;
        }
        // The materials array must be non-empty.
        JsonFields.require(valid);
        ArrayList materialList = new ArrayList();
        for (int i = 0; i < materialsArray.length(); i++) {
            materialList.add(new OrderItem(materialsArray.getJSONObject(i)));
        }
        this.materials = Collections.unmodifiableList(materialList);
        JSONArray evidenceArray = JsonFields.readArray(json, "evidence", 100);
        ArrayList evidenceLines = new ArrayList();
        for (int i = 0; i < evidenceArray.length(); i++) {
            JSONObject entry = evidenceArray.getJSONObject(i);
            // collected_at is read only to validate it; its value is not kept.
            JsonFields.readTimestamp("collected_at", entry);
            // Each entry becomes "source · region · season · version" with the URL on the next
            // line. Entries are separated by a blank line, and an empty evidence array gives an
            // empty string.
            evidenceLines.add(JsonFields.readText("independent_source", entry) + " · " + JsonFields.readText("region", entry) + " · " + JsonFields.readText("season", entry) + " · " + JsonFields.readText("version", entry) + "\n" + JsonFields.readText("source_url", entry));
        }
        this.evidenceText = String.join("\n\n", evidenceLines);
    }
}
