/*
 * Copies a rectangular pixel region into a new int array of width times height, row by row. It
 * reads from the source's raw pixel array when one is cached, and otherwise from its bitmap.
 */
package app.core;

import android.graphics.Bitmap;

public final class PixelReader {
    public final PlayerProfileHelper source;
    public final int stride;

    public PixelReader(PlayerProfileHelper source, int stride) {
        this.source = source;
        this.stride = stride;
    }

    public final int[] readPixels(PixelRegion region) {
        PlayerProfileHelper source = this.source;
        // The region's double coordinates and sizes are truncated to ints.
        int width = (int) region.width;
        int height = (int) region.height;
        int[] result = new int[width * height];
        int[] pixels = (int[]) source.cache;
        double top = region.y;
        double left = region.x;
        if (pixels == null) {
            ((Bitmap) source.source).getPixels(result, 0, width, (int) left, (int) top, width, height);
            return result;
        }
        // Copy the region row by row out of the raw pixel array
        for (int row = 0; row < height; row++) {
            // Row r starts at (top + r) * stride + left. For example, stride 100, top 2 and left 5
            // put row 0 at 205 and row 1 at 305.
            System.arraycopy((int[]) source.cache, ((int) top + row) * stride + (int) left, result, row * width, width);
        }
        return result;
    }
}
