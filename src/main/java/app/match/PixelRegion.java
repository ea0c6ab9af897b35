/*
 * Two factories return null instead of throwing. fromRegion validates a caller's rectangle and
 * caps the copy at 262144 pixels. defaultTitleRegion builds a fixed upper-left rectangle capped at
 * 1500000 pixels. matchesPixels rereads the same padded rectangle from another bitmap and compares
 * the pixel values exactly.
 */
package app.match;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Copy of the pixels of a bitmap region, padded by a few pixels, used to check whether that region
 * has changed in a later bitmap of the same size.
 */
public final class PixelRegion {
    public final int[] pixels;
    public final int width;
    public final int height;
    public final int left;
    public final int top;
    public final int regionWidth;
    public final int regionHeight;

    public PixelRegion(Bitmap source, Hint region, int maxPixels) {
        this.width = source.getWidth();
        this.height = source.getHeight();
        // Padding of 4 is clipped at the bitmap edges: region x 2 with width 10 in a 100-wide
        // bitmap gives left 0 and regionWidth 16.
        this.left = Math.max(0, region.x - 4);
        this.top = Math.max(0, region.y - 4);
        this.regionWidth = Math.min(width, region.x + region.width + 4) - left;
        this.regionHeight = Math.min(height, region.y + region.height + 4) - top;
        // The long product keeps the comparison with maxPixels from overflowing int.
        if (regionWidth <= 0 || regionHeight <= 0 || (long) regionWidth * regionHeight > maxPixels) {
            throw new IllegalArgumentException("title_region");
        }
        pixels = new int[regionWidth * regionHeight];
        // The stride equals regionWidth, so rows are packed with no gaps.
        source.getPixels(pixels, 0, regionWidth, left, top, regionWidth, regionHeight);
    }

    public static PixelRegion fromRegion(Bitmap bitmap, Hint region) {
        // The unpadded region must lie fully inside the bitmap; the padding then extends only
        // where room allows.
        if (bitmap == null || bitmap.isRecycled() || region == null || region.x < 0 || region.y < 0
                || region.width <= 0 || region.height <= 0
                || region.x + region.width > bitmap.getWidth()
                || region.y + region.height > bitmap.getHeight()) {
            return null;
        }
        try {
            // 256 * 1024 = 262144 pixels.
            return new PixelRegion(bitmap, region, 256 * 1024);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return null;
        }
    }

    public static PixelRegion defaultTitleRegion(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        // Spans 42% of the width, and from 3.5% to 30% of the height. A 1000x2000 bitmap gives y
        // 70, width 420 and height 600 - 70 = 530.
        int top = (int) Math.floor(bitmap.getHeight() * 0.035);
        Hint hint = new Hint("priority_region", "warehouse", 1.0,
                0, top, (int) Math.ceil(bitmap.getWidth() * 0.42),
                (int) Math.ceil(bitmap.getHeight() * 0.30) - top);
        try {
            return new PixelRegion(bitmap, hint, 1_500_000);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return null;
        }
    }

    public final boolean matchesPixels(Bitmap candidate) {
        if (candidate == null || candidate.isRecycled()
                || candidate.getWidth() != width || candidate.getHeight() != height) {
            return false;
        }
        try {
            int[] current = new int[pixels.length];
            candidate.getPixels(current, 0, regionWidth, left, top, regionWidth, regionHeight);
            // Exact match only: one changed pixel anywhere in the padded area gives false.
            return Arrays.equals(pixels, current);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return false;
        }
    }
}
