/*
 * Hashable key for a labelled rectangle of a bitmap. The rectangle's pixels are copied at
 * construction, so two keys match only when the bounds, the label and every pixel are equal. The
 * hash is computed once, because hashing the pixel array on each lookup would take a pass over the
 * whole region.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Arrays;

public final class BitmapRegionKey {

    public final String label;
    public final Rect bounds;
    public final int[] pixels;
    public final int hash;

    public BitmapRegionKey(Bitmap source, Rect original, String label) {
        // Copies the rect so later changes to the caller's Rect cannot change this key's bounds or
        // hash.
        bounds = new Rect(original);
        this.label = label;
        // Holds width × height ints. The stride passed to getPixels equals the width, so rows are
        // packed with no gap. The rectangle must lie inside the bitmap.
        pixels = new int[original.width() * original.height()];
        source.getPixels(
                pixels,
                0,
                original.width(),
                original.left,
                original.top,
                original.width(),
                original.height());
        // Combines the hashes of the same three fields that equals compares, which keeps equal
        // keys' hashes equal.
        hash = 31 * (31 * original.hashCode() + label.hashCode()) + Arrays.hashCode(pixels);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof BitmapRegionKey)) {
            return false;
        }
        BitmapRegionKey that = (BitmapRegionKey) o;
        return bounds.equals(that.bounds)
                && label.equals(that.label)
                && Arrays.equals(pixels, that.pixels);
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
