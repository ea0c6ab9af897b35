/*
 * Immutable integer rectangle with value equality, so equal boxes collapse to one entry in the
 * HashSets and HashMap keys used by HypothesisCollector and RegionRecovery.
 */
package app.match;

import java.util.Objects;

public final class Box {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Box(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final double area() {
        // Multiplies in double so large sides cannot overflow int: a 50000 by 50000 box gives
        // 2.5e9 instead of a wrapped value.
        return width * (double) height;
    }
    /**
     * Edges are exclusive: x 10 with width 5 gives right 15.
     */
    public final int bottom() { return y + height; }
    public final int right() { return x + width; }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Box box)) return false;
        return x == box.x && y == box.y && width == box.width && height == box.height;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(x, y, width, height);
    }
}
