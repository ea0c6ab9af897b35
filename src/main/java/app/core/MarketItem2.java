/*
 * Parses one market mapping from JSON and keeps the source and market ids, names, grades from 0 to
 * 6, and unit; any failed check throws IOException before the object is returned.
 */
package app.core;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class MarketItem2 {
    public final String sourceItemId;
    public final String sourceName;
    public final int sourceGrade;
    public final String unit;
    public final String marketId;
    public final String marketName;
    public final int marketGrade;

    public MarketItem2(JSONObject json) throws IOException, JSONException {
        this.sourceItemId = JsonFields.readText("source_item_id", json);
        this.sourceName = JsonFields.readText("source_name", json);
        this.sourceGrade = JsonFields.readIntInRange(0, 6, "source_grade", json);
        this.unit = JsonFields.readText("unit", json);
        this.marketId = JsonFields.readText("market_id", json);
        this.marketName = JsonFields.readText("market_name", json);
        this.marketGrade = JsonFields.readIntInRange(0, 6, "market_grade", json);
        String condition = JsonFields.readText("condition", json);
        // source_url and condition are validated but not stored: the URL must pass
        // RecipeResolver.isValidHttpsUrl, and condition must be "full" or "same-item".
        JsonFields.require(RecipeResolver.isValidHttpsUrl(JsonFields.readText("source_url", json)) && Arrays.asList("full", "same-item").contains(condition));
    }
}
