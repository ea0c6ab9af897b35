/*
 * Holds an immutable price table parsed from a bundled JSON snapshot and turns item names into
 * displayable prices. loadSnapshot reads the asset and checks its size and digest, then hands the
 * JSON to parse, which validates every item and builds the name and id maps the constructor
 * copies. quote looks an item up and checks its time window, and for counted requests it fills
 * per-item caches through AmountMapper. discountedPrice and formatWan supply the 0.87 rate and the
 * "w" display. A failed load yields EMPTY rather than an exception.
 */
package app.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PriceCatalog {

    /**
     * Revision 0 with no entries, returned by loadSnapshot on failure, so quote answers "暂无价格" for
     * any name it does not reject first.
     */
    public static final PriceCatalog EMPTY =
        new PriceCatalog(0, Collections.emptyMap(), Collections.emptyMap());

    public final long revision;

    public final Map itemsByName;

    public final Map itemsById;
    public final List<CacheEntry2> items;

    public PriceCatalog(long revision, Map byName, Map byId) {
        this.revision = revision;
        // The maps are copied before wrapping, so later changes to the caller's maps do not show
        // here.
        itemsByName = Collections.unmodifiableMap(new HashMap(byName));
        itemsById = Collections.unmodifiableMap(new HashMap(byId));
        ArrayList<CacheEntry2> list = new ArrayList<>();
        // The sorted list is built from the id map, one entry per item, ordered by each entry's
        // title.
        for (PriceInfo info : (Collection<PriceInfo>) byId.values()) {
            list.add(new CacheEntry2(info));
        }
        list.sort(Comparator.comparing(item -> item.title));
        items = Collections.unmodifiableList(list);
    }

    public AmountResult quote(String name, boolean ammo, long now, boolean useCount, int count, boolean useAmmoCount, int ammoCount) {
        if (name == null || name.isEmpty() || "物品待核对".equals(name) || "弹药待核对".equals(name)) return AmountResult.EMPTY;
        String tid = (String) TidCatalog.tidByName.get(name);
        // A name known to TidCatalog is looked up only by its id, and other names use the name
        // map. A mapped id missing from this catalog therefore gives "暂无价格" even if the name is
        // present. The window check that follows treats now equal to endTime as already expired.
        PriceInfo info = (PriceInfo) (tid == null ? itemsByName.get(name) : itemsById.get(tid));
        if (info == null) return new AmountResult("暂无价格", null);
        // a price is valid from five minutes before its observation time until it expires
        if (now < info.startTime - 300000 || now >= info.endTime) return new AmountResult("价格已过期", null);

        BigDecimal amount = info.amount;
        String formatted = info.formatted;
        if (ammo) {
            // Without a usable round count (disabled, or outside 1–60), the unscaled base price is
            // shown. Otherwise results are memoised per count in the item's cache map.
            if (!useAmmoCount || ammoCount <= 0 || ammoCount > 60) return new AmountResult(formatted, amount);
            // The discount is applied once, to the base price times the rounds (AmountMapper kind 0).
            // Example: 10000 at 30 rounds gives 10000 × 30 × 0.87 = 261000.0, shown as "26.10w".
            return (AmountResult) info.cache.computeIfAbsent(ammoCount, new AmountMapper(info, 0));
        }
        if (!useCount) return new AmountResult(formatted, amount);
        if (count <= 0 || count > 1000) return new AmountResult(formatted, amount);
        // The single-cell price is the discounted price divided by the cells the item occupies
        // (AmountMapper's default kind). Results are memoised per count in the item's own map, so
        // it holds at most 1000 entries.
        return (AmountResult) info.index.computeIfAbsent(count, new AmountMapper(info, 1));
    }

    /**
     * Example: 10000 × 0.87 = 8700.00, rounded half-up to 8700.0. Zero or negative prices throw
     * instead of being priced.
     */
    public static BigDecimal discountedPrice(long price) {
        if (price <= 0) throw new IllegalArgumentException("price_non_positive");
        return BigDecimal.valueOf(price)
            .multiply(new BigDecimal("0.87"))
            .setScale(1, RoundingMode.HALF_UP);
    }

    public static String formatWan(BigDecimal value) {
        // Values below 50 round to 0.00 wan and are shown as the plain number, e.g. 45.0 → "45". A
        // value of 50 already gives "0.01w", and 261000.0 gives "26.10w".
        BigDecimal wan = value.divide(BigDecimal.valueOf(10000L), 2, RoundingMode.HALF_UP);
        if (wan.signum() == 0) return value.stripTrailingZeros().toPlainString();
        return wan.toPlainString() + "w";
    }

    public int countActive(long now) {
        int active = 0;
        // Uses the same window as quote, counted over the name map. parse keeps names and ids
        // one-to-one, so both maps hold the same items.
        for (PriceInfo info : (Collection<PriceInfo>) itemsByName.values()) {
            if (now >= info.startTime - 300000 && now < info.endTime) active++;
        }
        return active;
    }

    public static PriceCatalog loadSnapshot(Context context) {
        try (InputStream in = context.getAssets().open("prices/preview-snapshot.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            while (true) {
                int read = in.read(buffer);
                if (read == -1) break;
                // Reading stops with EMPTY once the asset would pass 2 MiB, so an oversized file
                // is never fully buffered.
                if (out.size() + read > 2*1024*1024) return EMPTY;
                out.write(buffer, 0, read);
            }
            byte[] bytes = out.toByteArray();
            StringBuilder hex = new StringBuilder();
            // only the bundled snapshot with the expected SHA-256 is accepted
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            if (!"5fc7db1be93b26c3748c92aedc6a096490d955f7822ac2a1ddad150629233ded".contentEquals(hex)) return EMPTY;
            return parse(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (Exception ignored) {}
        // Any I/O, digest, JSON or validation error, including parse's IllegalArgumentException,
        // ends here as EMPTY.
        return EMPTY;
    }

    public static PriceCatalog parse(JSONObject json) throws JSONException {
        // The whole snapshot is rejected unless it is schema 3, a full package and the internal
        // channel. The revision must also be positive and the item count 1–10000.
        if (json.getInt("schema_version") != 3 || !"full".equals(json.getString("package_type")) || !"internal".equals(json.getString("channel"))) throw new IllegalArgumentException("price_contract");
        long revision = json.getLong("revision"); JSONArray items = json.getJSONArray("items"); if (revision <= 0 || items.length() == 0 || items.length() > 10000) throw new IllegalArgumentException("price_count");
        HashMap byName = new HashMap(); HashMap byId = new HashMap(); HashSet ids = new HashSet();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index); String name = item.getString("standard_name"), id = item.getString("stable_item_id"), sourceId = item.optString("source_id", "来源未记录"), sourceKind = item.optString("source_kind", "来源类型未记录"); long amount = item.getLong("sale_price"), observedAt = Instant.parse(item.getString("observed_at")).toEpochMilli(), expiresAt = Instant.parse(item.getString("expires_at")).toEpochMilli();
            // Each item needs a non-blank name of at most 200 UTF-16 units and an id like
            // "df-tid-42" with no leading zero. Its price must be 1 to 9,999,999,999, its
            // observation time positive, and its expiry exactly 86,400,000 ms later. Its name and
            // id must not repeat. ids.add runs last, so only an otherwise valid item reserves its
            // id, and one bad item rejects the whole catalog.
            boolean ok = name.codePoints().anyMatch(ch -> !Character.isWhitespace(ch)) && name.length() <= 200 && id.matches("df-tid-[1-9][0-9]*") && amount > 0 && amount <= 9_999_999_999L && observedAt > 0 && expiresAt - observedAt == 86_400_000 && !byName.containsKey(name) && ids.add(id);
            if (!ok) throw new IllegalArgumentException("price_item");
            PriceInfo info = new PriceInfo(id, name, sourceId, sourceKind, amount, observedAt, expiresAt); byName.put(name, info); byId.put(id, info);
        }
        return new PriceCatalog(revision, byName, byId);
    }

}
