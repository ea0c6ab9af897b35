/*
 * Parses a time interval from JSON from_at and to_at timestamps. The reason text is read, and so
 * must be present and valid, but is not kept. The range is rejected unless from_at is strictly
 * before to_at, so equal times fail.
 */
package app.core;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeRange {
    public final long fromAt;
    public final long toAt;

    public TimeRange(JSONObject object) throws IOException, JSONException {
        fromAt = JsonFields.readTimestamp("from_at", object);
        toAt = JsonFields.readTimestamp("to_at", object);
        JsonFields.readText("reason", object);
        JsonFields.require(fromAt < toAt);
    }
}
