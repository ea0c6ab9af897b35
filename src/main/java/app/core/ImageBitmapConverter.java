/*
 * Converts a single-plane RGBA_8888 capture Image into an ARGB_8888 Bitmap and records the route
 * taken in lastPath. The fast route bulk-copies rows through a reused byte array and keeps the
 * result only if its alpha mask matches a cached all-opaque mask. Other cases repack each pixel in
 * convertBuffer. rowBuffer and alphaCache persist across calls until close.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class ImageBitmapConverter implements AutoCloseable {

    public byte[] rowBuffer;
    public Bitmap alphaCache;
    /**
     * Set on every successful conversion; volatile for readers on other threads.
     */
    public volatile String lastPath = "not_copied";
    public boolean closed;

    public final Bitmap toBitmap(Image image) {
        if (image.getFormat() != PixelFormat.RGBA_8888) {
            throw new IllegalArgumentException("Expected an RGBA_8888 capture image");
        }
        var planes = image.getPlanes();
        if (planes.length != 1) throw new IllegalArgumentException("Expected one RGBA plane");
        var plane = planes[0];
        var buffer = plane.getBuffer();
        int width = image.getWidth(), height = image.getHeight();
        int pixelStride = plane.getPixelStride(), rowStride = plane.getRowStride();
        if (closed) throw new IllegalStateException("Capture pixel buffer is closed");
        // Bytes one row truly needs: the start of its last pixel plus four bytes, e.g. width 3
        // with pixelStride 4 gives 2*4+4=12.
        long minimumBytes = (long) (width - 1) * pixelStride + 4;
        if (buffer == null || width <= 0 || height <= 0 || pixelStride < 4 || rowStride <= 0) {
            throw new IllegalArgumentException("Invalid RGBA plane geometry");
        }
        // The last row starts at (height-1)*rowStride, so height 2 and rowStride 16 need a limit
        // of 16+12=28. The pixel cap keeps width*height*4 within int range.
        if (rowStride < minimumBytes
                || (long) (height - 1) * rowStride + minimumBytes > buffer.limit()
                || (long) width * height > Integer.MAX_VALUE / 4L) {
            throw new IllegalArgumentException("RGBA plane does not contain all valid pixels");
        }
        // The bulk copy assumes tightly packed four-byte pixels and little-endian native order;
        // padded pixels or big-endian devices go straight to the per-pixel repack.
        if (pixelStride != 4 || ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN) {
            lastPath = "argb_stride_fallback";
            return convertBuffer(buffer, width, height, pixelStride, rowStride);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            int bitmapRowBytes = bitmap.getRowBytes();
            int minimumRowBytes = width << 2;
            long requiredBytes = (long) bitmapRowBytes * height;
            // Bitmap rows may be padded beyond width*4, and the staging array only lines up if the
            // byte count equals rowBytes times height.
            if (bitmapRowBytes < minimumRowBytes || requiredBytes > Integer.MAX_VALUE
                    || bitmap.getByteCount() != requiredBytes) {
                lastPath = "argb_bitmap_layout_fallback";
            } else {
                int size = (int) requiredBytes;
                // Reallocated only on a size change, so equal-size frames reuse it.
                if (rowBuffer == null || rowBuffer.length != size) rowBuffer = new byte[size];
                // Duplicate leaves the caller's buffer position alone; the bounds check above
                // keeps each row*rowStride within the limit.
                ByteBuffer source = buffer.duplicate();
                for (int row = 0; row < height; row++) {
                    ((Buffer) source).position(row * rowStride);
                    int destination = row * bitmapRowBytes;
                    source.get(rowBuffer, destination, minimumRowBytes);
                    if (bitmapRowBytes > minimumRowBytes) {
                        // Row padding is zeroed because the reused array may still hold bytes from
                        // an earlier frame.
                        Arrays.fill(rowBuffer, destination + minimumRowBytes, destination + bitmapRowBytes, (byte) 0);
                    }
                }
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rowBuffer));
                // The bulk copy is only kept when every pixel is fully opaque.
                boolean opaque;
                Bitmap alphaMask = bitmap.extractAlpha();
                try {
                    if (alphaCache == null || alphaCache.getWidth() != width || alphaCache.getHeight() != height) {
                        if (alphaCache != null) alphaCache.recycle();
                        alphaCache = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
                        // Every alpha value is set to 255, so sameAs succeeds only if each pixel
                        // of the mask is fully opaque.
                        alphaCache.eraseColor(0xffffffff);
                    }
                    opaque = alphaMask.getConfig() == Bitmap.Config.ALPHA_8
                            && alphaMask.getWidth() == width && alphaMask.getHeight() == height
                            && alphaMask.sameAs(alphaCache);
                } finally {
                    alphaMask.recycle();
                }
                if (opaque) {
                    lastPath = "rgba_bulk_opaque_native";
                    return bitmap;
                }
                lastPath = "argb_alpha_fallback";
            }
        } catch (Throwable failure) {
            bitmap.recycle();
            throw failure;
        }
        // Layout and alpha fallbacks drop the bulk-copied bitmap and rebuild it from the plane
        // pixel by pixel.
        bitmap.recycle();
        return convertBuffer(buffer, width, height, pixelStride, rowStride);
    }

    /**
     * Absolute reads ignore the buffer position and depend on the caller's bounds check; any
     * pixelStride of four or more works.
     */
    public static Bitmap convertBuffer(
            ByteBuffer buffer, int width, int height, int pixelStride, int rowStride) {
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            int rowBase = row * rowStride;
            for (int column = 0; column < width; column++) {
                int pixelBase = rowBase + column * pixelStride;
                int red = Byte.toUnsignedInt(buffer.get(pixelBase));
                int green = Byte.toUnsignedInt(buffer.get(pixelBase + 1));
                int blue = Byte.toUnsignedInt(buffer.get(pixelBase + 2));
                int alpha = Byte.toUnsignedInt(buffer.get(pixelBase + 3));
                // Moves alpha to the top byte: bytes 10 20 30 ff (hex) become 0xff102030.
                pixels[row * width + column] = (alpha << 24) | (red << 16)
                        | (green << 8) | blue;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public final void close() {
        this.closed = true;
        this.rowBuffer = null;
        if (alphaCache != null) {
            alphaCache.recycle();
            alphaCache = null;
        }
    }
}
