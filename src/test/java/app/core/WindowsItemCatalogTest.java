package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The item sizes and kinds the overlay prices by: the catalogue's rules. */
@RunWith(RobolectricTestRunner.class)
public class WindowsItemCatalogTest {
    private static JSONObject item(String name, String kind, int width, int height, String unit) throws Exception {
        return new JSONObject().put("name", name).put("kind", kind).put("category", "c").put("width", width)
                .put("height", height).put("maximumStack", 1).put("pricingUnit", unit);
    }

    private static WindowsItemCatalog read(JSONObject... items) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject item : items) list.put(item);
        byte[] json = new JSONObject().put("schemaVersion", 1).put("version", "v").put("items", list).toString()
                .getBytes(StandardCharsets.UTF_8);
        return WindowsItemCatalog.read(new ByteArrayInputStream(json));
    }

    @Test
    public void sizesKindsAndNames() throws Exception {
        WindowsItemCatalog catalog = read(item("Ａ b", "Item", 2, 3, "Item"), item("弹/药", "Ammunition", 1, 1, "Round"),
                item("巨物", "Item", 40, 26, "Item"));
        // Names are matched in NFKC, without spaces, upper-cased; sizes over 1000 cells count as unknown.
        assertEquals(6, catalog.getArea("a B"));
        assertEquals(0, catalog.getArea("巨物"));
        assertEquals(0, catalog.getArea(null));
        assertTrue(catalog.roundItemNames.contains("弹/药"));
        assertEquals(1, catalog.uniqueSlashNames.size());
        assertEquals(4, ((CatalogItem) catalog.itemsByName.get("弹/药")).slotType);
        // Ammunition is priced per round and nothing else is; names must not collide once normalized.
        assertThrows(IOException.class, () -> read(item("弹", "Ammunition", 1, 1, "Item")));
        assertThrows(IOException.class, () -> read(item("枪", "Weapon", 1, 1, "Round")));
        assertThrows(IOException.class, () -> read(item("枪", "Gun", 1, 1, "Item")));
        assertThrows(IOException.class, () -> read(item("枪", "Weapon", 0, 1, "Item")));
        assertThrows(IOException.class, () -> read(item("ab", "Item", 1, 1, "Item"), item("A B", "Item", 1, 1, "Item")));
        // Two slash names sharing a key are both left out of the slash index.
        assertEquals(0, read(item("a/b", "Item", 1, 1, "Item"), item("a_b", "Item", 1, 1, "Item")).uniqueSlashNames.size());
    }
}
