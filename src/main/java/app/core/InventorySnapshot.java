/*
 * Holds one inventory state as public fields, copying each given list into an unmodifiable list.
 * While constructing, in the modes "pc_in_match" and "pc_warehouse" only, it matches each
 * warehouse item by name against the frozen entries' ids. From that it counts items with no frozen
 * entry and items whose frozen entry is selected and not excluded. The counting reads the caller's
 * lists before they are copied. pendingItems is the only field that can be reassigned after
 * construction, and it starts out empty.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InventorySnapshot {
    public final boolean enabled;
    public final String mode;
    public final String title;
    public final long timestamp;
    public final int version;
    public final int flags;
    public final List items;
    public final List warehouseItems;
    public final List excludedIds;
    public final List extraIds;
    public final List labelNames;
    public final List labelBoxes;
    public final List labelPrices;
    public final long createdAt;
    public final long lastSeen;
    public final long lastUpdate;
    public final long expiresAt;
    public final int pageSize;
    public final int pageIndex;
    public final List frozenIds;
    public final long cacheUntil;
    public final long refreshedAt;
    /**
     * Not final, unlike every other field, and not taken from the constructor.
     */
    public List pendingItems;
    public final int newCount;
    public final int missingCount;

    public InventorySnapshot(boolean enabled, String mode, String title, long timestamp, int version,
                             int flags, List items, List warehouseItems, List excludedIds, List extraIds,
                             List labelNames, List labelBoxes, List labelPrices, long createdAt, long lastSeen,
                             long lastUpdate, long expiresAt, int pageSize, int pageIndex, long cacheUntil,
                             long refreshedAt, List frozenIds) {
        this.pendingItems = Collections.emptyList();
        this.createdAt = createdAt;
        this.lastSeen = lastSeen;
        this.lastUpdate = lastUpdate;
        this.expiresAt = expiresAt;
        this.pageSize = pageSize;
        this.pageIndex = pageIndex;
        this.cacheUntil = cacheUntil;
        this.refreshedAt = refreshedAt;
        this.frozenIds = Collections.unmodifiableList(new ArrayList(frozenIds));
        int missing = 0;
        int added = 0;
        // In any other mode both counts stay 0 whatever the lists hold.
        if ("pc_in_match".equals(mode) || "pc_warehouse".equals(mode)) {
            for (Object itemObj : warehouseItems) {
                // Elements must be DetectedItem and SlotEntry instances, or the casts throw
                // ClassCastException.
                DetectedItem item = (DetectedItem) itemObj;
                SlotEntry frozen = null;
                for (Object fObj : frozenIds) {
                    SlotEntry f = (SlotEntry) fObj;
                    // The first frozen entry whose id equals the item name wins, so later
                    // duplicates are ignored.
                    if (f.id.equals(item.name)) { frozen = f; break; }
                }
                // Example: items A, B, C with frozen A (selected), B (not selected) and nothing
                // excluded give missingCount 1 (C) and newCount 1 (A); B counts toward neither.
                if (frozen == null) { missing++; continue; }
                if (!frozen.selected) continue;
                boolean excluded = false;
                for (Object eObj : excludedIds) {
                    SlotEntry e = (SlotEntry) eObj;
                    if (e.id.equals(item.name)) { excluded = true; break; }
                }
                if (!excluded) added++;
            }
        }
        this.missingCount = missing;
        this.newCount = added;
        this.enabled = enabled;
        this.mode = mode;
        this.title = title;
        this.timestamp = timestamp;
        this.version = version;
        this.flags = flags;
        // A null list makes the ArrayList copy throw NullPointerException.
        this.items = Collections.unmodifiableList(new ArrayList(items));
        this.warehouseItems = Collections.unmodifiableList(new ArrayList(warehouseItems));
        this.excludedIds = Collections.unmodifiableList(new ArrayList(excludedIds));
        this.extraIds = Collections.unmodifiableList(new ArrayList(extraIds));
        this.labelNames = Collections.unmodifiableList(new ArrayList(labelNames));
        this.labelBoxes = Collections.unmodifiableList(new ArrayList(labelBoxes));
        this.labelPrices = Collections.unmodifiableList(new ArrayList(labelPrices));
    }
}
