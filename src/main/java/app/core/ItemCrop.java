/*
 * Holds one cropped item image: its id, the bounds it came from, and a pixel array sized exactly
 * width times height.
 */
package app.core;

import java.util.Objects;

public final class ItemCrop {
    public final String cropId;
    public final ItemBounds source;
    public final int width;
    public final int height;
    public final int[] pixels;

    public ItemCrop(String cropId, ItemBounds source, int width, int height, int[] pixels) {
        this.cropId = Objects.requireNonNull(cropId);
        this.source = Objects.requireNonNull(source);
        // The product is taken as a long so it cannot overflow an int; 50,000x50,000, for example,
        // would. The pixels array is stored as given, not copied.
        if (width <= 0 || height <= 0 || (long) width * height != pixels.length) throw new IllegalArgumentException("Invalid current item crop");
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
}
