/*
 * Builds an immutable rule catalog from JSON and rejects the whole catalog on any inconsistency.
 * Items are indexed three ways: by id, by name, and by an alias from AliasTable. The alias applies
 * only to items whose id is a fixed prefix plus their external id. A name or alias shared by
 * several items is left out of its index. Recipes need unique ids and may refer only to known
 * items. findRule tries the entry key as an id, then as an alias, and then tries the title as a
 * name.
 */
package app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RuleCatalog {
    public final String rulesVersion;
    public final Map<String, ItemRecord> byId;
    public final Map<String, ItemRecord> byKey;
    public final Map<String, ItemRecord> byAlias;
    public final List<Recipe> recipes;

    public RuleCatalog(JSONObject payload) throws IOException, JSONException {
        // Only schema version 1 is accepted.
        JsonFields.require(JsonFields.readIntInRange(1, 1, "schema_version", payload) == 1);
        rulesVersion = JsonFields.readText("rules_version", payload);
        JSONArray values = JsonFields.readArray(payload, "items", 20000);
        // The items array must be non-empty; it is read with a limit of 20000.
        JsonFields.require(values.length() > 0);
        Map itemsById = new LinkedHashMap();
        Map itemsByUniqueKey = new HashMap();
        HashSet duplicateKeys = new HashSet();
        Set externalIds = new HashSet();
        for (int index = 0; index < values.length(); index++) {
            ItemRecord item = new ItemRecord(values.getJSONObject(index));
            // A duplicate id or a duplicate non-null external id fails the whole catalog, while a
            // duplicate name only removes that name from byKey.
            JsonFields.require(itemsById.put(item.id, item) == null);
            if (item.externalId != null) {
                JsonFields.require(externalIds.add(item.externalId));
            }
            // Example: two items named Ore put Ore in duplicateKeys, so byKey ends up with no Ore
            // entry at all rather than the last one.
            if (itemsByUniqueKey.put(item.name, item) != null) {
                duplicateKeys.add(item.name);
            }
        }
        // Names shared by several items are ambiguous and not indexed
        Iterator duplicates = duplicateKeys.iterator();
        while (duplicates.hasNext()) {
            itemsByUniqueKey.remove(duplicates.next());
        }
        byId = Collections.unmodifiableMap(itemsById);
        byKey = Collections.unmodifiableMap(itemsByUniqueKey);
        Map itemsByExternalId = new HashMap();
        HashSet duplicateAliases = new HashSet();
        for (ItemRecord item : (Collection<ItemRecord>) itemsById.values()) {
            String alias = null;
            // An item whose id is not exactly the prefix plus its external id, or whose code has
            // no table entry, gets no alias.
            if (item.externalId != null
                    && item.id.equals("yunmaku-object:" + item.externalId)) {
                alias = (String) AliasTable.tidByCode.get(item.externalId);
            }
            if (alias != null && itemsByExternalId.put(alias, item) != null) {
                duplicateAliases.add(alias);
            }
        }
        duplicates = duplicateAliases.iterator();
        while (duplicates.hasNext()) {
            itemsByExternalId.remove(duplicates.next());
        }
        byAlias = Collections.unmodifiableMap(itemsByExternalId);
        // The recipes array may be empty, since its length is not checked.
        JSONArray recipeValues = JsonFields.readArray(payload, "recipes", 5000);
        List recipeList = new ArrayList();
        HashSet recipeIds = new HashSet();
        for (int recipeIndex = 0; recipeIndex < recipeValues.length(); recipeIndex++) {
            Recipe recipe = new Recipe(recipeValues.getJSONObject(recipeIndex));
            // Each recipe id must be new, and its output id and every material id must already be
            // in byId.
            JsonFields.require(
                    recipeIds.add(recipe.recipeId) && byId.containsKey(recipe.outputId));
            Iterator recipeIterator = recipe.materials.iterator();
            while (recipeIterator.hasNext()) {
                JsonFields.require(byId.containsKey(((OrderItem) recipeIterator.next()).itemId));
            }
            recipeList.add(recipe);
        }
        recipes = Collections.unmodifiableList(recipeList);
    }

    public final ItemRecord findRule(CacheEntry2 entry) {
        Object result = byId.get(entry.key);
        if (result == null) {
            result = byAlias.get(entry.key);
        }
        // Returns null when the id, the alias and the title all miss.
        return result != null ? (ItemRecord) result : byKey.get(entry.title);
    }

    public final String resolveName(String object) {
        Object result = byId.get(object);
        // An unknown id is returned unchanged in place of a name.
        return result == null ? object : ((ItemRecord) result).name;
    }
}
