/*
 * Validates an imported settings JSON root and returns a fresh JSONObject holding only the
 * accepted entries. Every rule break throws IllegalArgumentException with a short code string. A
 * missing or mistyped root field throws JSONException from the org.json getters instead.
 */
package app.core;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local-only settings codec.
 * Strict schema: the root must hold exactly schema_version, type and settings; key whitelist,
 * type and range checks, colors must be opaque.
 */
public abstract class SettingsCodec {
    static final int SCHEMA_VERSION = 1;
    public static final Set BOOL_KEYS = Set.of(
            "floating_window_enabled", "warehouse_enabled", "label_names", "label_boxes", "label_prices",
            "price_single_cell", "price_ammo_group", "scope_materials", "scope_medicines", "scope_attachments");
    public static final Set COLOR_KEYS = Set.of(
            "price_blue", "price_purple", "price_orange", "price_pink");

    public static JSONObject importSettings(JSONObject root) throws JSONException {
        // The root must hold exactly three keys, so any extra key fails even when the other three
        // are correct.
        if (root.length() != 3 || root.getInt("schema_version") != SCHEMA_VERSION
                || !"deltaloot-android-settings".equals(root.getString("type")))
            throw new IllegalArgumentException("settings_format_invalid");
        JSONObject source = root.getJSONObject("settings");
        JSONObject accepted = new JSONObject();
        // The cap is 17: ten boolean keys, four color keys and the three numeric keys label_font,
        // price_offset_x and price_offset_y.
        if (source.length() > BOOL_KEYS.size() + COLOR_KEYS.size() + 3)
            throw new IllegalArgumentException("settings_count_invalid");
        for (java.util.Iterator<String> it = source.keys(); it.hasNext();) {
            String key = it.next();
            Object rawValue = source.get(key);
            // A boolean under an unknown key falls to the final else and reports a type error, not
            // settings_key_rejected.
            if (BOOL_KEYS.contains(key)) {
                if (!(rawValue instanceof Boolean)) throw new IllegalArgumentException("settings_type_invalid");
            } else if (rawValue instanceof Integer || rawValue instanceof Long) {
                long value = ((Number) rawValue).longValue();
                if ("label_font".equals(key)) {
                    if (value < 10 || value > 16) throw new IllegalArgumentException("font_invalid");
                } else if ("price_offset_x".equals(key) || "price_offset_y".equals(key)) {
                    if (value < -30 || value > 30) throw new IllegalArgumentException("offset_invalid");
                } else if (COLOR_KEYS.contains(key)) {
                    // Colors must fit in an int with alpha byte FF. So opaque 0xFF3366CC must
                    // arrive as -13408564, because its unsigned form 4281558732 is above
                    // Integer.MAX_VALUE.
                    if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE
                            || ((int) value & 0xFF000000) != 0xFF000000)
                        throw new IllegalArgumentException("color_invalid");
                } else {
                    throw new IllegalArgumentException("settings_key_rejected");
                }
            } else {
                throw new IllegalArgumentException("settings_type_invalid");
            }
            // The value is stored unchanged, keeping its original Boolean, Integer or Long type.
            accepted.put(key, rawValue);
        }
        return accepted;
    }
}
