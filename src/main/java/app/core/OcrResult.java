/*
 * Packages a filtered snapshot of detected items with per-axis scale and offset and a source tag.
 * UNKNOWN is the shared empty result, with scale 1, offset 0 and source "unknown".
 */
package app.core;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable recognition result with its scale and offset. */
public final class OcrResult {
    public static final OcrResult UNKNOWN = new OcrResult(
            Collections.<DetectedItem>emptyList(), 1F, 1F, 0F, 0F, "unknown");

    public final List<DetectedItem> items;
    public final float scaleX;
    public final float scaleY;
    public final float offsetX;
    public final float offsetY;
    public final String source;

    public OcrResult(List<DetectedItem> source, float scaleX, float scaleY,
            float offsetX, float offsetY, String resultSource) {
        this.source = resultSource;
        // Builds a new list of fresh DetectedItem objects, skipping null items and items without
        // bounds. The list is then made unmodifiable, so later additions to or removals from the
        // caller's list do not change this result.
        ArrayList<DetectedItem> copy = new ArrayList<DetectedItem>();
        for (DetectedItem item : source) {
            if (item == null || item.bounds == null) continue;
            copy.add(new DetectedItem(item.bounds, item.name, item.score,
                    item.occupiedCells, item.stackQuantity));
        }
        this.items = Collections.unmodifiableList(copy);
        this.scaleX = scaleX; this.scaleY = scaleY;
        this.offsetX = offsetX; this.offsetY = offsetY;
    }
}
