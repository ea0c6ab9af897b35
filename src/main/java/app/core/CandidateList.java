/*
 * Builds a named, read-only list of plan summaries from a JSON object. The candidates array is
 * read with a limit of 1000, and every entry is parsed into a PlanSummary.
 */
package app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 候选集合：名称与按 ID 去重校验的候选列表。 */
public final class CandidateList {
    public final String name;
    public final List<PlanSummary> candidates;

    public CandidateList(JSONObject source) throws IOException, JSONException {
        name = JsonFields.readText("name", source);
        JSONArray values = JsonFields.readArray(source, "candidates", 1000);
        ArrayList<PlanSummary> readValues = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < values.length(); i++) {
            PlanSummary value = new PlanSummary(values.getJSONObject(i));
            // HashSet.add returns false for an id already seen, and require checks that result;
            // for ids a, b, a the third entry fails the whole parse.
            JsonFields.require(ids.add(value.id));
            readValues.add(value);
        }
        // Only the unmodifiable view is stored, so callers cannot change the list after
        // construction.
        candidates = Collections.unmodifiableList(readValues);
    }
}
