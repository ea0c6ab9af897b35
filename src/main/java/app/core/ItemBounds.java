/*
 * Immutable rectangle with finite coordinates and a strictly positive width and height, compared
 * by value over all four fields.
 */
package app.core;

import java.util.Objects;

public final class ItemBounds {
    public final double x;
    public final double y;
    public final double width;
    public final double height;
    public ItemBounds(double x, double y, double width, double height) {
        // NaN is rejected along with infinities. A NaN field would make equals return false even
        // against the same object, because NaN == NaN is false.
        if (!Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(width) || !Double.isFinite(height)
                || width <= 0 || height <= 0)
            throw new IllegalArgumentException("Invalid current item bounds");
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    @Override public final boolean equals(Object object) {
        if (!(object instanceof ItemBounds)) return false;
        ItemBounds other = (ItemBounds) object;
        return x == other.x && y == other.y && width == other.width && height == other.height;
    }
    @Override public final int hashCode() {
        // equals uses ==, so 0.0 and -0.0 compare equal, but Double hashes them differently.
        // Mapping a zero x or y to 0d keeps equal objects on one hash. Width and height are always
        // positive, so they need no such mapping.
        return Objects.hash(x == 0 ? 0d : x, y == 0 ? 0d : y, width, height);
    }
}
