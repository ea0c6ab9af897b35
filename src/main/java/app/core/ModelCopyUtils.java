/*
 * Static helpers that build new model objects from existing ones.
 */
package app.core;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

public abstract class ModelCopyUtils implements AutoCloseable {
    /**
     * Each edge is cast to int, which truncates toward zero: 2.7 becomes 2 and -1.5 becomes -1.
     */
    public static Rect toRect(RectF area) {
        return new Rect((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
    }

    /**
     * Returns a new snapshot that equals source in every field except results.
     */
    public static InventorySnapshot withResults(InventorySnapshot source, List results) {
        return new InventorySnapshot(source.enabled, source.mode, source.title, source.timestamp, source.version,
                source.flags, results, source.warehouseItems, source.excludedIds, source.extraIds,
                source.labelNames, source.labelBoxes, source.labelPrices, source.createdAt, source.lastSeen,
                source.lastUpdate, source.expiresAt, source.pageSize, source.pageIndex, source.cacheUntil,
                source.refreshedAt, source.frozenIds);
    }

}
