/*
 * Copies a rectangular crop of a bitmap's pixels into a reused int array and records the bitmap
 * size and crop. It then hands those pixels to a two-slot helper and swaps the helper's primary
 * and secondary Mat slots.
 */
package app.match;

import app.core.MultiPurposeHelper;

import android.graphics.Bitmap;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public final class FrameCropper {
    public int[] pixels;
    public final MultiPurposeHelper pixelBuffers = new MultiPurposeHelper(2);
    public Rect crop;
    public int bitmapWidth;
    public int bitmapHeight;

    public final void loadCrop(Bitmap bitmap, Rect crop) {
        int length = crop.width * crop.height;
        // The array is reallocated only when the crop area changes; for example, a 100x40 crop
        // needs 4000 ints.
        if (pixels == null || pixels.length != length) {
            pixels = new int[length];
        }

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        this.crop = crop;

        bitmap.getPixels(pixels, 0, crop.width, crop.x, crop.y, crop.width, crop.height);
        pixelBuffers.isSameMask(this.crop.width, this.crop.height, pixels);
        Mat first = (Mat) pixelBuffers.primary;
        // Swapping the slots puts the Mat that was primary into the secondary slot.
        pixelBuffers.primary = pixelBuffers.secondary;
        pixelBuffers.secondary = first;
    }
}
