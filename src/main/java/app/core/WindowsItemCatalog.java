/*
 * Loads a Windows item catalog from JSON and answers name lookups that ignore case, width forms
 * and whitespace. read buffers the stream and passes the JSON to the constructor, which validates
 * every entry and fills three indexes. These are items by normalized name, round-priced names, and
 * slash-containing names that stay unambiguous when the slash becomes an underscore. normalizeName
 * is the key function for the maps, so lookups must go through it too. A static set of 24 fixed
 * names is built once when the class loads.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WindowsItemCatalog {
    /**
     * Built from the 24 literals with a duplicate check, so a repeated literal fails class
     * initialization.
     */
    public static final Set MEDICAL_ITEM_NAMES;
    public final HashMap itemsByName = new HashMap();
    public final HashMap uniqueSlashNames = new HashMap();

    /**
     * Holds names as written in the catalog, not normalized, unlike the two maps.
     */
    public final HashSet roundItemNames = new HashSet();

    static {
        String[] names = {"CAT\u6b62\u8840\u5e26", "DEK\u91ce\u6218\u624b\u672f\u5305", "DVE\u6b62\u75bc\u7247",
                "M1\u808c\u8089\u5f3a\u5316\u9488", "M2\u808c\u8089\u6ce8\u5c04\u5242",
                "OE2\u6218\u6597\u5174\u594b\u5242", "\u4f53\u80fd\u5f3a\u5316\u5242", "\u4f53\u80fd\u6fc0\u6d3b\u9488",
                "\u53bb\u7532\u80be\u4e0a\u817a\u7d20", "\u54c8\u592b\u514b\u7aef\u8111\u6b62\u75bc\u5242",
                "\u54c8\u592b\u514b\u8111\u673a\u6db2-\u201c\u8d85\u4f53\u201d", "\u5f39\u529b\u7ef7\u5e26",
                "\u5f3a\u6548\u6ce8\u5c04\u5668", "\u611f\u77e5\u5f3a\u5316\u5242", "\u611f\u77e5\u6fc0\u6d3b\u9488",
                "\u6218\u5730\u533b\u7597\u7bb1", "\u6218\u672f\u5feb\u62c6\u624b\u672f\u5305",
                "\u6237\u5916\u533b\u7597\u7bb1", "\u74f6\u88c5\u6297\u751f\u7d20", "\u7b80\u6613\u624b\u672f\u5305",
                "\u7b80\u6613\u6ce8\u5c04\u5668", "\u7f13\u91ca\u6b62\u75db\u7247", "\u8f66\u8f7d\u6025\u6551\u5305",
                "\u91ce\u6218\u6025\u6551\u5305"};
        HashSet set = new HashSet(24);
        for (int i = 0; i < 24; i++) {
            String name = names[i];
            Objects.requireNonNull(name);
            if (!set.add(name)) throw new IllegalArgumentException("duplicate element: " + name);
        }
        MEDICAL_ITEM_NAMES = Collections.unmodifiableSet(set);
    }

    public WindowsItemCatalog(JSONObject json) throws IOException, JSONException {
        // A schema other than 1, a blank version or an empty item list rejects the whole catalog
        // with an IOException.
        if (json.getInt("schemaVersion") != 1) throw new IOException("unsupported Windows item catalog schema");
        if (normalizeName(json.getString("version")).isEmpty()) throw new IOException("Windows item catalog version is empty");
        JSONArray items = json.getJSONArray("items");
        if (items.length() == 0) throw new IOException("Windows item catalog is empty");
        HashMap counts = new HashMap(), bySlashKey = new HashMap();
        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.getJSONObject(i); String name = entry.getString("name");
            if (normalizeName(name).isEmpty()) throw new IOException("Windows item catalog name is empty");
            // An unknown kind is rethrown as IOException, so read's callers see a single exception
            // type.
            int kind; try { kind = CaptureStateNames.parseKind(entry.getString("kind")); } catch (IllegalArgumentException e) { throw new IOException("invalid Windows catalog kind", e); }
            int width = entry.getInt("width"), height = entry.getInt("height"); String unit = entry.getString("pricingUnit");
            // Kind 4 must be priced by "Round" and every other kind by "Item", so kind 4 with
            // "Item" is rejected. Zero sizes and a stack limit below 1 are rejected too.
            if (width < 1 || height < 1 || entry.getInt("maximumStack") < 1 || (!"Item".equals(unit) && !"Round".equals(unit)) || (kind == 4) != "Round".equals(unit)) throw new IOException("invalid Windows item catalog unit or dimensions");
            CatalogItem item = new CatalogItem(name, entry.optString("category"), kind, width, height);
            // Two names that normalize alike, such as "ab" and "ＡＢ", count as ambiguous and fail
            // the load.
            if (itemsByName.put(normalizeName(name), item) != null) throw new IOException("ambiguous normalized Windows catalog name");
            if (kind == 4) roundItemNames.add(name);
            // The slash key replaces '/' with '_' before normalizing. counts records how many
            // items share each key, and bySlashKey keeps the last one.
            String slashKey = normalizeName(name.replace('/', '_')); counts.put(slashKey, (Integer) counts.getOrDefault(slashKey, 0) + 1); bySlashKey.put(slashKey, item);
        }
        // Only keys held by a single item whose name contains '/' are kept. "A/B" and "A_B" both
        // give "A_B" with count 2, so neither is indexed.
        for (Map.Entry<String, CatalogItem> e : (Set<Map.Entry<String, CatalogItem>>) bySlashKey.entrySet()) if ((int) counts.get(e.getKey()) == 1 && e.getValue().name.indexOf('/') >= 0) uniqueSlashNames.put(e.getKey(), e.getValue());
    }

    public int getArea(String itemName) {
        // Area is computed in long so a large product does not wrap. Unknown names, null and areas
        // above 1000 all return 0, while 2 × 3 gives 6.
        CatalogItem item = itemName == null ? null : (CatalogItem) itemsByName.get(normalizeName(itemName)); long area = item == null ? 0 : (long) item.width * item.height; return area > 1_000 ? 0 : (int)area;
    }

    public static WindowsItemCatalog read(InputStream in) throws IOException {
        if (in == null) throw new IOException("missing Windows item catalog");
        // The stream is closed by try-with-resources, and the whole input is buffered with no size
        // cap. Malformed JSON becomes IOException.
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read); return new WindowsItemCatalog(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8))); } catch (JSONException e) { throw new IOException("invalid Windows item catalog JSON", e); }
    }

    public static String normalizeName(String name) {
        // After NFKC folding, the code drops tab through carriage return (9–13), NEL (133), and
        // Unicode space, line and paragraph separators. Each remaining code point is upper-cased,
        // so " ａｂ c" becomes "ABC".
        String normalized = Normalizer.normalize(name, Normalizer.Form.NFKC); StringBuilder builder = new StringBuilder(normalized.length()); for (int i = 0; i < normalized.length(); ) { int codePoint = normalized.codePointAt(i); i += Character.charCount(codePoint); int type = Character.getType(codePoint); if ((codePoint >= 9 && codePoint <= 13) || codePoint == 133 || type == 12 || type == 13 || type == 14) continue; builder.appendCodePoint(Character.toUpperCase(codePoint)); } return builder.toString();
    }
}
