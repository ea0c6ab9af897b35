/*
 * Static helpers that read one typed field from an org.json object and throw an IOException,
 * through require, whenever a value breaks a fixed contract; a few catalog helpers for loadout
 * kinds, tiers and recipe search sit alongside them. Each reader fetches the raw value with
 * JSONObject.get, which throws JSONException when the key is absent, and then checks type and
 * range. Callers such as MarketItem2 chain these readers in a constructor, so the first bad field
 * aborts the whole parse.
 */
package app.core;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonFields {
    /**
     * The four station kinds in display order; categoryLabel has a label for exactly these, and
     * any other string passes through it unchanged.
     */
    public static final List<String> loadoutKinds = Collections.unmodifiableList(Arrays.asList("tech", "workbench", "pharmacy", "armory"));
    /**
     * Exactly the tiers that tierDurationMs accepts; tier 4 is not in the list and would throw
     * there.
     */
    public static final int[] loadoutTiers = {0, 1, 2, 3, 5};

    /**
     * Converts the number through its string form so its exact digits are kept; the result must
     * lie between zero and 10^11 inclusive, so -1 or 100000000001 fails.
     */
    public static BigDecimal readDecimal(String key, JSONObject json) throws IOException, JSONException {
        Object value = json.get(key);
        JsonFields.require(value instanceof Number);
        BigDecimal decimal = new BigDecimal(value.toString());
        JsonFields.require(decimal.signum() >= 0 && decimal.compareTo(new BigDecimal("100000000000")) <= 0);
        return decimal;
    }

    /**
     * Appends a later page of points to the list merged so far. Both pages must share account,
     * range and anchor revision, and each new point must be strictly later than the last one kept,
     * so a repeated or out-of-order timestamp fails the whole merge. Since fallback stays false,
     * more than 20000 merged points is rejected.
     */
    public static List mergeHistory(SeasonHistory before, List list, SeasonHistory after) throws IOException {
        boolean sameSeries = before.accountId.equals(after.accountId);
        boolean fallback = false;
        JsonFields.require(sameSeries && before.from.equals(after.from) && before.to.equals(after.to) && before.anchorRevision == after.anchorRevision);
        ArrayList merged = new ArrayList<>(list);
        Instant lastTime;
        if (merged.isEmpty()) {
            lastTime = null;
        } else {
            lastTime = ((QuoteSnapshot)merged.get(merged.size() - 1)).observedAt;
        }
        for (QuoteSnapshot quote : after.points) {
            JsonFields.require(lastTime == null || quote.observedAt.isAfter(lastTime));
            lastTime = quote.observedAt;
            merged.add(quote);
        }
        JsonFields.require(merged.size() <= 20000 ? true : fallback);
        return Collections.unmodifiableList(merged);
    }

    public static JSONArray readArray(JSONObject json, String key, int max) throws IOException, JSONException {
        JSONArray array = json.getJSONArray(key);
        JsonFields.require(array.length() <= max);
        return array;
    }

    public static boolean readBoolean(String key, JSONObject json) throws IOException, JSONException {
        Object value = json.get(key);
        JsonFields.require(value instanceof Boolean);
        return (Boolean)value;
    }

    /**
     * intValueExact throws ArithmeticException, not IOException, for 2.5 or for a value past int
     * range; a whole number outside [min, max], such as 7 for 0..6, fails in require instead.
     */
    public static int readIntInRange(int min, int max, String key, JSONObject json) throws IOException, JSONException {
        Object value = json.get(key);
        JsonFields.require(value instanceof Number);
        int intValueExact = new BigDecimal(value.toString()).intValueExact();
        JsonFields.require(intValueExact >= min && intValueExact <= max);
        return intValueExact;
    }

    /**
     * Keeps recipes of the given station whose output name or any material name contains the
     * trimmed query, compared in lower case in the root locale; an empty query matches every
     * recipe of that station. Matches are ordered by ResultMapper(index, 0), with ties broken by
     * MapFunction(2).
     */
    public static List searchListings(RuleCatalog index, String category, String query) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        ArrayList matches = new ArrayList();
        for (Recipe r : index.recipes) {
            if (!category.equals(r.station)) continue;
            boolean contains = index.resolveName(r.outputId).toLowerCase(Locale.ROOT).contains(needle);
            for (OrderItem m : r.materials) {
                if (!index.resolveName(m.itemId).toLowerCase(Locale.ROOT).contains(needle)) continue;
                contains = true;
            }
            if (!contains) continue;
            matches.add(r);
        }
        matches.sort(Comparator.comparing(new ResultMapper(index, 0)).thenComparing(new MapFunction(2)));
        return Collections.unmodifiableList(matches);
    }

    /**
     * The single failure point for the readers here, so callers see the same IOException message
     * whichever check failed.
     */
    public static void require(boolean ok) throws IOException {
        if (!ok) {
            throw new IOException("price_tools_contract_invalid");
        }
    }

    /**
     * Uses the same exact conversion as readIntInRange but for long, and zero or a negative value
     * fails.
     */
    public static long readPositiveLong(String key, JSONObject json) throws IOException, JSONException {
        Object value = json.get(key);
        JsonFields.require(value instanceof Number);
        long longValueExact = new BigDecimal(value.toString()).longValueExact();
        JsonFields.require(longValueExact > 0L);
        return longValueExact;
    }

    public static String categoryLabel(String category) {
        switch (category) {
            case "tech":
                return "技术中心";
            case "workbench":
                return "工作台";
            case "pharmacy":
                return "制药台";
            case "armory":
                return "防具台";
        }
        return category;
    }

    /**
     * Valid only for a string with at least one non-whitespace code point and at most 4096 chars;
     * the loop stops at the first non-whitespace code point, so empty or blank text fails.
     */
    public static String readText(String key, JSONObject json) throws IOException, JSONException {
        Object value = json.get(key);
        boolean isString = value instanceof String;
        boolean valid = false;
        if (isString) {
            String text = (String)value;
            int length = text.length();
            int codePointAt;
            for (int i = 0; i < length; i += Character.charCount(codePointAt)) {
                codePointAt = text.codePointAt(i);
                if (Character.isWhitespace(codePointAt)) continue;
                if (text.length() <= 4096) {
                    valid = true;
                }
                break;
            }
        }
        JsonFields.require(valid);
        return (String)value;
    }

    /**
     * Maps a tier to its duration, for example tier 2 to 550000 ms; any other tier throws
     * IllegalArgumentException rather than the contract IOException.
     */
    public static long tierDurationMs(int tier) {
        long durationMs;
        switch (tier) {
            case 0: {
                durationMs = 110000L;
                break;
            }
            case 1: {
                durationMs = 180000L;
                break;
            }
            case 2: {
                durationMs = 550000L;
                break;
            }
            case 3: {
                durationMs = 600000L;
                break;
            }
            case 5: {
                durationMs = 780000L;
                break;
            }
            default: {
                throw new IllegalArgumentException("invalid_loadout_tier");
            }
        }
        return durationMs;
    }

    /**
     * The text must be an ISO date-time that carries an offset, otherwise OffsetDateTime.parse
     * throws DateTimeParseException; the result is epoch milliseconds.
     */
    public static long readTimestamp(String key, JSONObject json) throws IOException, JSONException {
        return OffsetDateTime.parse(JsonFields.readText(key, json)).toInstant().toEpochMilli();
    }
}
