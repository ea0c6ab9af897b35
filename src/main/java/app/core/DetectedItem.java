package app.core;

import android.graphics.RectF;

/** One recognised item: its screen bounds, class name, score, occupied cells and stack count. */
public final class DetectedItem {
    public final RectF bounds;
    public final String name;
    public final double score;
    public final int occupiedCells;
    public final int stackQuantity;

    public DetectedItem(RectF bounds, String name, double score, int occupiedCells, int stackQuantity) {
        this.bounds = bounds;
        this.name = name;
        this.score = score;
        this.occupiedCells = occupiedCells;
        this.stackQuantity = stackQuantity;
    }
}
