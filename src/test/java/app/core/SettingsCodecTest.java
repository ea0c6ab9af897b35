package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Import of display settings: the strict schema that a settings file must meet. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCodecTest {
    private static JSONObject file(String settings) throws Exception {
        return new JSONObject("{\"schema_version\":1,\"type\":\"deltaloot-android-settings\",\"settings\":"
                + settings + "}");
    }

    private static String rejection(JSONObject root) {
        return assertThrows(IllegalArgumentException.class, () -> SettingsCodec.importSettings(root)).getMessage();
    }

    @Test
    public void acceptsAWellFormedFile() throws Exception {
        JSONObject accepted = SettingsCodec.importSettings(file(
                "{\"label_names\":false,\"label_font\":14,\"price_offset_x\":-30,\"price_blue\":-13408564}"));
        assertEquals(4, accepted.length());
        assertEquals(14, accepted.getInt("label_font"));
        assertEquals(-13408564, accepted.getInt("price_blue"));
    }

    @Test
    public void rejectsEachBrokenRule() throws Exception {
        JSONObject extraRoot = file("{}").put("extra", 1);
        assertEquals("settings_format_invalid", rejection(extraRoot));
        assertEquals("settings_format_invalid", rejection(file("{}").put("type", "other")));
        assertEquals("settings_type_invalid", rejection(file("{\"label_boxes\":1}")));
        assertEquals("font_invalid", rejection(file("{\"label_font\":17}")));
        assertEquals("offset_invalid", rejection(file("{\"price_offset_y\":31}")));
        assertEquals("color_invalid", rejection(file("{\"price_pink\":4281558732}")));
        assertEquals("color_invalid", rejection(file("{\"price_orange\":13421772}")));
        // Settings that belong to the device, not the display, are never imported.
        assertEquals("settings_key_rejected", rejection(file("{\"recognition_performance_mode\":2}")));
        assertEquals("settings_type_invalid", rejection(file("{\"inference_mode\":\"gpu\"}")));
    }

    @Test
    public void rejectsMoreKeysThanTheSchemaHas() throws Exception {
        JSONObject settings = new JSONObject();
        for (int i = 0; i < 18; i++) settings.put("k" + i, true);
        assertEquals("settings_count_invalid", rejection(file(settings.toString())));
    }
}
