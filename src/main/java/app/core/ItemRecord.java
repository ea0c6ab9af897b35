/*
 * Immutable item parsed from JSON: id, name, category and unit are required text, grade must lie
 * in 0–6, and external_id may be JSON null.
 */
package app.core;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ItemRecord {
    public final String category;
    public final String externalId;
    public final String id;
    public final int grade;
    public final String name;
    public final String unit;

    public ItemRecord(JSONObject data) throws IOException, JSONException {
        this.id = JsonFields.readText("id", data);
        this.name = JsonFields.readText("name", data);
        this.category = JsonFields.readText("category", data);
        this.unit = JsonFields.readText("unit", data);
        this.grade = JsonFields.readIntInRange(0, 6, "grade", data);
        // isNull is also true for a missing key, so an absent and a null external_id both leave
        // the field null.
        this.externalId = data.isNull("external_id") ? null : JsonFields.readText("external_id", data);
    }
}
