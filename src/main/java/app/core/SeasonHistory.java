/*
 * Parses and checks one page of historical snapshots for a single item from a JSON response. It
 * keeps the requested window, paging cursor, retention settings, points and gaps. Each
 * JsonFields.require call states a condition the page must meet, and points must come in strictly
 * increasing observation time.
 */
package app.core;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SeasonHistory {
    public final String accountId;
    public final String requestedTo;
    public final Instant from;
    public final Instant to;
    public final long fromMillis;
    public final long toMillis;
    public final long anchorRevision;
    public final boolean hasMore;
    public final String nextCursor;
    public final boolean retentionTruncated;
    public final int retentionDays;
    public final List<QuoteSnapshot> points;
    public final List<TimeRange> gaps;

    public SeasonHistory(String expectedItemId, JSONObject json) throws IOException, JSONException {
        // The range 1 to 1 accepts only schema version 1.
        JsonFields.readIntInRange(1, 1, "schema_version", json);
        JsonFields.require(JsonFields.readBoolean("historical_only", json)
            && "internal".equals(JsonFields.readText("channel", json)));
        this.accountId = JsonFields.readText("stable_item_id", json);
        // The page's item id must match the one the caller asked for, and it is stored as
        // accountId.
        JsonFields.require(accountId.equals(expectedItemId));
        // standard_name is read but its value is not kept.
        JsonFields.readText("standard_name", json);
        String from = JsonFields.readText("requested_from", json);
        this.requestedTo = JsonFields.readText("requested_to", json);
        // Instant.parse needs ISO-8601 instant text; anything else throws DateTimeParseException.
        this.from = Instant.parse(from);
        this.to = Instant.parse(requestedTo);
        this.fromMillis = this.from.toEpochMilli();
        this.toMillis = this.to.toEpochMilli();
        // The window must not be empty: from comes strictly before to.
        JsonFields.require(this.from.isBefore(to));
        // A null anchor_revision becomes 0, and a present one must be positive, so 0 marks
        // absence.
        this.anchorRevision = json.isNull("anchor_revision") ? 0L
            : JsonFields.readPositiveLong("anchor_revision", json);
        this.hasMore = JsonFields.readBoolean("has_more", json);
        this.nextCursor = json.isNull("next_cursor") ? null
            : JsonFields.readText("next_cursor", json);
        // A cursor must be present exactly when more pages follow.
        JsonFields.require(hasMore == (nextCursor != null));
        this.retentionTruncated = JsonFields.readBoolean("retention_truncated", json);
        // 36,500 days is about 100 years.
        this.retentionDays = JsonFields.readIntInRange(
            1, 36_500, "snapshot_retention_days", json);
        JSONArray items = JsonFields.readArray(json, "points", 1_000);
        // count, limited to 0 through 1,000, must equal the length of the points array.
        JsonFields.require(JsonFields.readIntInRange(
            0, 1_000, "count", json) == items.length());
        ArrayList<QuoteSnapshot> parsed = new ArrayList<>();
        Instant previous = null;
        for (int index = 0; index < items.length(); ++index) {
            // Each point receives the item id, the window and the anchor revision.
            QuoteSnapshot point = new QuoteSnapshot(items.getJSONObject(index),
                accountId, this.from, this.to, anchorRevision);
            Instant at = point.observedAt;
            // Strict ordering rejects both out-of-order and repeated times; two points at the same
            // instant fail.
            JsonFields.require(previous == null || at.isAfter(previous));
            parsed.add(point);
            previous = at;
        }
        this.points = Collections.unmodifiableList(parsed);
        JSONArray gapItems = JsonFields.readArray(json, "gaps", 1_000);
        ArrayList<TimeRange> parsedGaps = new ArrayList<>();
        // Gaps keep their given order, with no ordering or overlap check here.
        for (int index = 0; index < gapItems.length(); ++index) {
            parsedGaps.add(new TimeRange(gapItems.getJSONObject(index)));
        }
        this.gaps = Collections.unmodifiableList(parsedGaps);
    }
}
