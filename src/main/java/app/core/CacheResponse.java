/*
 * Parses and checks one cached server batch for a requested tier, then exposes its cache state,
 * timestamps and groups; isFresh later decides whether the cached data may still be used.
 */
package app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CacheResponse {
    public final String cacheState;
    public final long expiresAt;
    public final long fetchedAt;
    public final List<CandidateList> groups;
    public final long upstreamAt;

    public CacheResponse(JSONObject data, int expectedTier) throws IOException, JSONException {
        JsonFields.readIntInRange(1, 1, "schema_version", data);
        int tier = JsonFields.readIntInRange(0, 5, "lv", data);
        // Rejects a payload whose tier differs from the tier the caller asked for.
        JsonFields.require(tier == expectedTier);
        JsonFields.tierDurationMs(tier);
        JsonFields.readText("batch_id", data);
        this.cacheState = JsonFields.readText("cache_state", data);
        JsonFields.require(Arrays.asList("fresh", "stale", "unavailable").contains(this.cacheState));
        this.fetchedAt = JsonFields.readTimestamp("fetched_at", data);
        this.upstreamAt = JsonFields.readTimestamp("upstream_at", data);
        this.expiresAt = JsonFields.readTimestamp("expires_at", data);
        // Upstream time may lead fetch time by at most 300000 ms, and expiry may not precede the
        // earlier of the two; e.g. fetched 1000, upstream 2000, expires 1500 passes both checks.
        JsonFields.require(this.upstreamAt - this.fetchedAt <= 300000L && this.expiresAt >= Math.min(this.fetchedAt, this.upstreamAt));
        JSONArray array = JsonFields.readArray(data, "groups", 100);
        ArrayList<CandidateList> parsed = new ArrayList<>();
        HashSet<String> pages = new HashSet<>();
        for (int i = 0; i < array.length(); ++i) {
            CandidateList group = new CandidateList(array.getJSONObject(i));
            // Group names must be unique: a repeated name makes add return false, which fails the
            // check for the whole response.
            JsonFields.require(pages.add(group.name));
            parsed.add(group);
        }
        this.groups = Collections.unmodifiableList(parsed);
    }

    public boolean isFresh(long now) {
        // Fresh only when the state is "fresh" and now lies in [max(fetched, upstream) − 300000,
        // expiresAt); e.g. fetched 10000, upstream 12000, expires 50000 accepts now from −288000
        // up to 49999.
        return "fresh".equals(this.cacheState) && now >= Math.max(this.fetchedAt, this.upstreamAt) - 300000L && now < this.expiresAt;
    }
}
