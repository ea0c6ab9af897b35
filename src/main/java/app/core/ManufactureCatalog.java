/*
 * One class with five unrelated forms, chosen by constructor and recorded in kind: 0 is the
 * catalog built from assets, 1 is a chat response checked against the room state, 2 is a set of
 * providers that get() turns into a Q.b, 3 is five empty int arrays, and 4 is a font request. The
 * five Object fields hold different types in each form, so readers must cast according to kind.
 * get() works only for form 2 and toString() formats only form 4. load() caches form 0 in a static
 * instance after reading four assets through readAsset.
 */
package app.core;

import android.util.Base64;

import com.cymetia.recognition.prototype.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ManufactureCatalog implements O.b {
    /**
     * Set by load() and not cleared, so the first successful catalog is reused. A load that throws
     * leaves it null, so the next call tries again.
     */
    public static ManufactureCatalog instance;
    public final int kind;
    /**
     * Holds the RuleCatalog, the raw chat response, the executor provider or the authority string,
     * depending on kind.
     */
    public final Object data;
    public final Object profiles;
    public final Object rooms;
    public final Object messages;
    public final Object mentions;

    // Variant holding five ten-entry int arrays.
    public ManufactureCatalog() {
        this.kind = 3;
        data = new int[10];
        profiles = new int[10];
        rooms = new int[10];
        messages = new int[10];
        mentions = new int[10];
    }

    // Chat response parser; rejects responses that do not match the requested room and sequence.
    public ManufactureCatalog(ChatRoomState chatState, JSONObject response) throws JSONException {
        this.kind = 1;
        profiles = new LinkedHashMap<>();
        rooms = new LinkedHashMap<>();
        messages = new ArrayList<>();
        mentions = new ArrayList<>();
        // A JSON null room id becomes Java null, and Objects.equals then compares it against the
        // state's room without a null check.
        String requestedRoomId = response.isNull("room_id") ? null : response.getString("room_id");
        // Both the sequence and the room must match the chat state's current request, or the whole
        // response is rejected as stale. As a result, a reply to an earlier request is never
        // parsed into the catalog.
        if (response.getLong("sequence") != chatState.sequence || !Objects.equals(requestedRoomId, chatState.roomId)) {
            throw new JSONException("stale_chat_response");
        }
        this.data = response;
        JSONArray profileArray = response.getJSONArray("profiles");
        // Profiles are keyed by user id in response order; a repeated user id keeps its first
        // position but takes the later profile value.
        for (int index = 0; index < profileArray.length(); index++) {
            JSONObject item = profileArray.getJSONObject(index);
            ((LinkedHashMap<String, JSONObject>) profiles).put(item.getString("user_id"), item.getJSONObject("profile"));
        }
        JSONArray roomArray = response.getJSONArray("rooms");
        // Rooms follow the same LinkedHashMap rule: response order, with the last value winning
        // for a repeated id.
        for (int index = 0; index < roomArray.length(); index++) {
            JSONObject item = roomArray.getJSONObject(index);
            ((LinkedHashMap<String, JSONObject>) rooms).put(item.getString("room_id"), item);
        }
        JSONArray messageArray = response.getJSONArray("messages");
        for (int index = 0; index < messageArray.length(); index++) {
            JSONObject item = messageArray.getJSONObject(index);
            // One message from another room rejects the whole response instead of being filtered
            // out. When the requested room is null, any message at all causes this rejection.
            if (!Objects.equals(requestedRoomId, item.getString("room_id"))) {
                throw new JSONException("wrong_message_room");
            }
            ((ArrayList<JSONObject>) messages).add(item);
        }
        // Mentions are copied as they are, with no room check.
        JSONArray mentionArray = response.getJSONArray("mentions");
        for (int index = 0; index < mentionArray.length(); index++) {
            ((ArrayList<JSONObject>) mentions).add(mentionArray.getJSONObject(index));
        }
    }

    // Provider-based factory; get() builds a Q.b from these providers.
    public ManufactureCatalog(A0.a_2 keys, A0.a_2 values, MultiPurposeHelper factory, A0.a_2 evictor, A0.a_2 evictExecutor) {
        this.kind = 2;
        // Providers are stored unresolved; every get() call asks each provider again.
        this.data = keys;
        this.profiles = values;
        this.rooms = factory;
        this.messages = evictor;
        this.mentions = evictExecutor;
    }

    // Font request: provider authority, provider package, query and certificates.
    public ManufactureCatalog(String providerAuthority, String providerPackage, String query, List<List<byte[]>> certificates) {
        this.kind = 4;
        // Authority, package and certificates are null-checked but the query is not, so a null
        // query appears as "null" in the combined string.
        Objects.requireNonNull(providerAuthority);
        this.data = providerAuthority;
        Objects.requireNonNull(providerPackage);
        this.profiles = providerPackage;
        this.rooms = query;
        Objects.requireNonNull(certificates);
        this.messages = certificates;
        // Joins the three parts with hyphens; for example, authority a, package b and query c give
        // "a-b-c".
        this.mentions = new StringBuilder(providerAuthority).append("-").append(providerPackage).append("-").append(query).toString();
    }

    // Builds the manufacturing catalog from the bundled asset files.
    public ManufactureCatalog(JSONObject catalogJson, JSONArray supplyJson, JSONObject pricingJson, JSONObject metadataJson) throws IOException, JSONException {
        this.kind = 0;
        // The catalog is deep-copied through a toString round trip, so the supplements and unit
        // corrections applied below leave the caller's JSONObject unchanged.
        JSONObject catalog = new JSONObject(catalogJson.toString());
        JSONArray items = catalog.getJSONArray("items");
        JSONArray supplements = pricingJson.optJSONArray("items");
        HashSet<String> itemIds = new HashSet<>();
        // HashSet.add returns false for a repeated id, so require fails on the first duplicate in
        // the base items.
        for (int index = 0; index < items.length(); index++) JsonFields.require(itemIds.add(items.getJSONObject(index).getString("id")));
        // A supplement may not reuse any base id or earlier supplement id; each supplement is
        // copied before it is appended to the working items array.
        if (supplements != null) for (int index = 0; index < supplements.length(); index++) {
            JSONObject supplement = supplements.getJSONObject(index);
            JsonFields.require(itemIds.add(supplement.getString("id")));
            items.put(new JSONObject(supplement.toString()));
        }
        JSONArray corrections = pricingJson.optJSONArray("unit_corrections");
        if (corrections != null) for (int index = 0; index < corrections.length(); index++) {
            JSONObject correction = corrections.getJSONObject(index);
            JSONObject matched = null;
            // Scans every item and keeps the last match; by this point ids are unique, so at most
            // one item matches.
            for (int primary = 0; primary < items.length(); primary++) if (correction.getString("item_id").equals(items.getJSONObject(primary).getString("id"))) matched = items.getJSONObject(primary);
            // A correction applies only when the name, grade and current unit all match the item
            // and the target unit equals the one fixed literal. Any mismatch rejects the whole
            // catalog instead of skipping that correction.
            JsonFields.require(matched != null && correction.getString("name").equals(matched.getString("name")) && correction.getInt("grade") == matched.getInt("grade") && correction.getString("from_unit").equals(matched.getString("unit")) && "\u53d1".equals(correction.getString("to_unit")));
            // The unit is changed in the copy. A second correction for the same item with the old
            // from_unit would then fail the check above.
            matched.put("unit", correction.getString("to_unit"));
        }
        // The RuleCatalog is built only after every supplement and correction has been applied to
        // the copy.
        this.data = new RuleCatalog(catalog); HashMap<String, MarketItem> military = new HashMap<>();
        // Supply entries go into a map keyed by source item id, and a repeated id fails the load.
        JSONArray militaryArray = supplyJson; for (int index = 0; index < militaryArray.length(); index++) { MarketItem item = new MarketItem(militaryArray.getJSONObject(index)); JsonFields.require(military.put(item.sourceItemId, item) == null); }
        // Cash prices fill the same map as supply entries, so a cash price for an item already
        // supplied fails instead of overriding it.
        JSONArray cashPrices = pricingJson.optJSONArray("cash_prices"); if (cashPrices != null) for (int index = 0; index < cashPrices.length(); index++) { MarketItem item = new MarketItem(cashPrices.getJSONObject(index)); JsonFields.require(military.put(item.sourceItemId, item) == null); }
        // Offers are keyed by output id, which allows one exchange offer per output item.
        HashMap<String, ExchangeOffer> exchange = new HashMap<>(); JSONArray offers = pricingJson.optJSONArray("exchanges"); if (offers != null) for (int index = 0; index < offers.length(); index++) { ExchangeOffer offer = new ExchangeOffer(offers.getJSONObject(index)); JsonFields.require(exchange.put(offer.outputId, offer) == null); }
        // Bindings are keyed by source item id, and duplicates are rejected the same way.
        HashMap<String, MarketItem2> bindings = new HashMap<>(); JSONArray bindingArray = pricingJson.optJSONArray("bindings"); if (bindingArray != null) for (int index = 0; index < bindingArray.length(); index++) { MarketItem2 binding = new MarketItem2(bindingArray.getJSONObject(index)); JsonFields.require(bindings.put(binding.sourceItemId, binding) == null); }
        HashMap<String, TierInfo> grades = new HashMap<>();
        JSONObject gradeObject = metadataJson; Iterator<String> gradeIterator = gradeObject.keys();
        // Metadata is a JSON object keyed by item id, and each entry's grade must lie between 0
        // and 7.
        while (gradeIterator.hasNext()) { String id = gradeIterator.next(); JSONObject item = gradeObject.getJSONObject(id); grades.put(id, new TierInfo(JsonFields.readIntInRange(0, 7, "grade", item), JsonFields.readText("unit", item))); }
        // All four maps are published as read-only views.
        this.profiles = Collections.unmodifiableMap(military);
        this.rooms = Collections.unmodifiableMap(exchange);
        this.messages = Collections.unmodifiableMap(bindings);
        this.mentions = Collections.unmodifiableMap(grades);
    }

    /**
     * Synchronized, so concurrent first calls cannot build two catalogs; the four assets are read
     * and parsed only until a load succeeds.
     */
    public static synchronized ManufactureCatalog load(MainActivity activity) throws IOException, JSONException {
        if (instance == null) instance = new ManufactureCatalog(
                new JSONObject(new String(readAsset(activity, "catalog.json"), StandardCharsets.UTF_8)),
                new JSONArray(new String(readAsset(activity, "military-supply.json"), StandardCharsets.UTF_8)),
                new JSONObject(new String(readAsset(activity, "pricing-support.json"), StandardCharsets.UTF_8)),
                new JSONObject(new String(readAsset(activity, "market-metadata.json"), StandardCharsets.UTF_8))
        );
        return instance;
    }

    // Reads an asset from manufacture/, refusing files over 2,000,000 bytes.
    public static byte[] readAsset(MainActivity activity, String name) throws IOException {
        // The path is manufacture/ plus the name; try-with-resources closes both streams even when
        // the size check throws.
        try (InputStream stream = activity.getAssets().open("manufacture/".concat(name));
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Checked before each write, so exactly 2,000,000 bytes is accepted. For example,
                // 1,995,000 bytes already buffered plus an 8,192-byte read gives 2,003,192, which
                // throws.
                if (output.size() + read > 2_000_000) throw new IOException("manufacture_asset_limit");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    @Override
    public Object get() {
        // Only the kind 2 form holds these types; in any other form a cast throws. Providers are
        // resolved in argument order, starting with the executor.
        return new Q.b(
                (Executor) ((A0.a_2) data).get(),
                (N.f_2) ((A0.a_2) profiles).get(),
                (R.d_2) ((MultiPurposeHelper) rooms).get(),
                (S.c_2) ((A0.a_2) messages).get(),
                (T.c_2) ((A0.a_2) mentions).get());
    }

    @Override
    public String toString() {
        switch (this.kind) {
            default:
                return super.toString();
            case 4:
                StringBuilder builder = new StringBuilder();
                // The fields are cast back to the strings stored by the kind 4 constructor; a null
                // query prints as null.
                builder.append("FontRequest {mProviderAuthority: " + (String) this.data + ", mProviderPackage: " + (String) this.profiles + ", mQuery: " + (String) this.rooms + ", mCertificates:");
                List<List<byte[]>> certificates = (List<List<byte[]>>) this.messages;
                for (int index = 0; index < certificates.size(); ++index) {
                    builder.append(" [");
                    List<byte[]> certificateBytes = certificates.get(index);
                    for (int nested = 0; nested < certificateBytes.size(); ++nested) {
                        builder.append(" \"");
                        // Flag 0 is Base64.DEFAULT, which inserts line breaks into long encodings.
                        builder.append(Base64.encodeToString(certificateBytes.get(nested), 0));
                        builder.append("\"");
                    }
                    builder.append(" ]");
                }
                builder.append("}");
                // Appended right after the closing brace with no separator, and it always reports
                // 0.
                builder.append("mCertificatesArray: 0");
                return builder.toString();
        }
    }
}
