/*
 * Holds recognized text with its bounds, an anchor rectangle and cell dimensions. Both rectangles
 * are copied, so later edits to the caller's RectF objects do not affect this region.
 */
package app.core;

import android.graphics.RectF;

public final class TextRegion {
    public final String text;
    public final RectF bounds;
    public final RectF anchor;
    public final float cellWidth;
    public final float cellHeight;

    public TextRegion(String text, RectF bounds, RectF anchor,
            float cellWidth, float cellHeight) {
        this.text = text;
        this.bounds = new RectF(bounds);
        this.anchor = new RectF(anchor);
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    /**
     * True only for nonempty text and two rectangles with positive width and height; RectF.isEmpty
     * is true when left ≥ right or top ≥ bottom.
     */
    public boolean isUsable() {
        return !text.isEmpty() && !bounds.isEmpty() && !anchor.isEmpty();
    }
}
