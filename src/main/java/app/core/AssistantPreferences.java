/*
 * Keeps app settings in Android SharedPreferences and turns stored raw values into checked,
 * clamped or defaulted results. Each constructor binds the instance to a different preferences
 * file, so readers and writers must build it the same way to see the same values. Getters decode
 * JSON or ints on every call and swallow bad data: they return null, an empty map or a fallback.
 * Setters write through apply() except the one-time defaults seeding, which commits synchronously.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cymetia.recognition.prototype.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import price.feed.PriceFeedVerifier;

/**
 * Stores screen capture choices, floating window settings, price-display options,
 * news read state and owned-item records.
 */
public final class AssistantPreferences {
    /**
     * Chosen once by the constructor and never reassigned; every getter and setter reads or writes
     * this file.
     */
    public final SharedPreferences prefs;

/**
 * Indexed by price level 0 to 3; getPriceColor reads one key per level, so any other index throws
 * ArrayIndexOutOfBoundsException.
 */
public static final String[] priceKeys = {"price_blue", "price_purple", "price_orange", "price_pink"};

/**
 * Uses the "capture_preferences" file and seeds three display flags to false the first time any
 * instance sees it unmarked.
 */
public AssistantPreferences(Context context) {
        prefs = context.getSharedPreferences("capture_preferences", Context.MODE_PRIVATE);
        // The class-wide lock keeps two instances built at once from both seeding; commit() makes
        // the marker visible before the lock is released.
        synchronized (AssistantPreferences.class) {
            if (!prefs.getBoolean("defaults_v102", false)) {
                prefs.edit()
                        .putBoolean("warehouse_enabled", false)
                        .putBoolean("label_names", false)
                        .putBoolean("label_boxes", false)
                        .putBoolean("defaults_v102", true)
                        .commit();
            }
        }
    }

/**
 * Binds to a separate "assistant_ui" file, with no defaults seeding.
 */
public AssistantPreferences(Activity activity) {
        prefs = activity.getSharedPreferences("assistant_ui", Context.MODE_PRIVATE);
    }

/**
 * Scopes the file by the SHA-256 hex of dataScope: 32 digest bytes become 64 lowercase hex digits,
 * with "& 255" turning a byte of -1 into "ff". A null scope or a missing digest algorithm ends in
 * IllegalStateException.
 */
public AssistantPreferences(MainActivity owner, String dataScope) {
        String scopeName;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(dataScope.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            scopeName = hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException("price_preferences_unavailable");
        }
        prefs = owner.getSharedPreferences("price_tools_" + scopeName, Context.MODE_PRIVATE);
    }

/**
 * Unset keys default to true, except the six listed here, which default to false; for example an
 * unset "scope_materials" reads true and an unset "label_names" reads false.
 */
public boolean getFlag(String key) {
        boolean fallback = !"floating_window_enabled".equals(key)
                && !"price_single_cell".equals(key)
                && !"price_ammo_group".equals(key)
                && !"warehouse_enabled".equals(key)
                && !"label_names".equals(key)
                && !"label_boxes".equals(key);
        return prefs.getBoolean(key, fallback);
    }

/**
 * Clamps to 10..16 with 12 when unset; a stored 20 reads as 16 and a stored 4 reads as 10.
 */
public int getLabelFontSize() { return Math.max(10, Math.min(16, prefs.getInt("label_font", 12))); }

    /**
     * Stores the page number plus the menu path as a JSON array string, so path {2, 0, 5} is saved
     * as "[2,0,5]".
     */
    public void savePage(int page, int[] path) {
        JSONArray values = new JSONArray();
        for (int menuIndex : path) values.put(menuIndex);
        prefs.edit().putInt("page", page).putString("page_path", values.toString()).apply();
    }

/**
 * Returns null when nothing is stored, the JSON fails to parse, or PriceFeedVerifier.validateNews
 * throws.
 */
public JSONObject getNews() {
        try {
            JSONObject value = new JSONObject(prefs.getString("news", ""));
        PriceFeedVerifier.validateNews(value);
        return value;
        } catch (Exception ex) { return null; }
    }

/**
 * Decoded fresh on each call. A stored object with more than 2000 keys yields an empty map, counts
 * outside 1..999999 are dropped, and any parse error clears the partial map instead of returning
 * it.
 */
public HashMap<String, Integer> getOwnedMap() {
        HashMap<String, Integer> values = new HashMap<>();
        try {
            JSONObject json = new JSONObject(prefs.getString("owned", "{}"));
            if (json.length() > 2000) return values;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                int count = json.getInt(key);
                if (count > 0 && count <= 999999) values.put(key, count);
            }
        } catch (Exception ignored) {
            values.clear();
        }
        return values;
    }

    /**
     * A count of zero or less removes the key. New keys are refused once 2000 are held, but
     * existing keys still update, and counts are capped at 999999, so 1500000 is saved as 999999.
     */
    public void setOwned(int owned, String key) {
        HashMap<String, Integer> values = getOwnedMap();
        if (owned <= 0) values.remove(key);
        else if (values.size() < 2000 || values.containsKey(key)) values.put(key, Math.min(999999, owned));
        setString("owned", new JSONObject(values).toString());
    }

    /**
     * Maps the stored level (default 2) to the CaptureSpeed with that level; an unknown level
     * falls back to BALANCED.
     */
    public CaptureSpeed getRecognitionMode() {
        int level = prefs.getInt("recognition_performance_mode", 2);
        for (CaptureSpeed speed : CaptureSpeed.values()) {
            if (speed.level == level) return speed;
        }
        return CaptureSpeed.BALANCED;
    }

/**
 * Reads the four level colors plus the price flags and offsets in one pass. label_prices defaults
 * to true through getFlag, and price_single_cell defaults to false.
 */
public ColorScheme getPriceConfig() {
        int[] colors = new int[4];
        for (int i = 0; i < colors.length; i++) colors[i] = getPriceColor(i);
        return new ColorScheme(getFlag("label_prices"), getFlag("price_single_cell"), colors, getPriceOffset("price_offset_x"), getPriceOffset("price_offset_y"));
    }

/**
 * Forces full alpha, so a stored 0x00336699 comes back as 0xFF336699.
 */
public int getPriceColor(int level) {
        return prefs.getInt(priceKeys[level], ColorScheme.DEFAULT_COLORS[level]) | 0xFF000000;
    }

    public int getPriceOffset(String key) { return ColorScheme.clampOffset(prefs.getInt(key, 0)); }

public void setInt(int value, String key) { prefs.edit().putInt(key, value).apply(); }

public void setString(String key, String value) { prefs.edit().putString(key, value).apply(); }

/**
 * Stores the item's revision under its id so isUnread can compare against later revisions.
 */
public void markRead(JSONObject item) {
        prefs.edit().putInt("read_" + item.optString("id"), item.optInt("revision")).apply();
    }

/**
 * Any stored value other than "gpu" is reported as "cpu".
 */
public String getInferenceMode() {
        return "gpu".equals(prefs.getString("inference_mode", "cpu")) ? "gpu" : "cpu";
    }

/**
 * An item never marked reads as 0, so it is unread only when its revision is above 0; marking
 * revision 3 hides it until revision 4 or later arrives.
 */
public boolean isUnread(JSONObject item) {
        String key = "read_" + item.optString("id");
        return prefs.getInt(key, 0) < item.optInt("revision");
    }
}
