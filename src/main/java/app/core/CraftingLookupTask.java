/*
 * One class serves three callbacks, and each casts owner to a different type. request() treats
 * owner as RecipeState and fetches crafting reference pages for the first two AccountCheck.LOOKUPS
 * entries, turning them into vouchers. flushIfReady() treats owner as SeasonTaskPanel, and
 * onComplete recycles it as a Bitmap. Calling a method whose cast does not match the owner throws
 * a ClassCastException.
 */
package app.core;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;

public final class CraftingLookupTask implements ChatApi, q0.e_2 {
    public final Object owner;

    public CraftingLookupTask(Object owner) {
        this.owner = owner;
    }

    @Override
    public Object request(ApiClient client, RequestCanceller cancel) throws IOException {
        ManufactureCatalog snapshot = ((RecipeState) owner).rules;
        long fetchedAt = System.currentTimeMillis();
        HashMap vouchers = new HashMap();
        String[][] lookups = AccountCheck.LOOKUPS;
        // Only the first two lookups are processed. Each entry gives an id, a name and a third
        // value that is passed to parseVoucher.
        for (int i = 0; i < 2; i++) {
            String[] lookup = lookups[i];
            // Cancellation is checked before each item, so a cancelled request stops between
            // lookups.
            cancel.throwIfCancelled();
            ItemRecord item =
                    ((RuleCatalog) snapshot.data).byId.get("yunmaku-object:" + lookup[0]);
            // A lookup is skipped unless the catalog holds the item with the same name, grade 4
            // and unit "件".
            if (item == null
                    || !item.name.equals(lookup[1])
                    || item.grade != 4
                    || !"件".equals(item.unit)) {
                continue;
            }
            String url =
                    "https://www.yunmaku.com/crafting?q="
                            + URLEncoder.encode(lookup[1], "UTF-8");
            try {
                String html = new String(CaptureStateNames.fetchReference(url, cancel), java.nio.charset.StandardCharsets.UTF_8);
                Voucher voucher =
                        AccountCheck.parseVoucher(html, lookup[0], lookup[1], lookup[2], url, fetchedAt);
                if (voucher == null) {
                    continue;
                }
                vouchers.put(voucher.keyId, voucher);
            } catch (Exception ignored) {
                cancel.throwIfCancelled();
            }
        }
        // Read-only map from voucher key id to voucher; it is empty when no lookup produced a
        // voucher.
        return Collections.unmodifiableMap(vouchers);
    }

    public void flushIfReady() {
        SeasonTaskPanel panel = (SeasonTaskPanel) owner;
        // Renders only while the panel is active and no chat view is open.
        if (panel.active && panel.chatView == null) {
            panel.render();
        }
    }

    @Override
    public void onComplete(q0.i_2 task) {
        ((Bitmap) owner).recycle();
    }
}
