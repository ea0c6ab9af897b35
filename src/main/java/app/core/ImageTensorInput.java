/*
 * Holds one reusable 1x3x128x128 ONNX Runtime float tensor backed by a direct buffer this object
 * keeps, refilled from 128x128 bitmaps as planar RGB scaled to 0..1. The constructor allocates
 * everything and closes any partly built state on failure. fillFromBitmap writes into the same
 * buffer the tensor wraps. close can be called repeatedly and drops every reference.
 */
package app.core;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class ImageTensorInput implements AutoCloseable {
    public OnnxTensor tensor;
    public FloatBuffer floatBuffer;
    public int[] pixelBuffer;
    public boolean closed;
    public float[] floatValues;

    public ImageTensorInput(OrtEnvironment env) throws OrtException {
        if (env == null) {
            throw new IllegalArgumentException("Invalid tensor input dimensions or environment");
        }

        // multiplyExact: 128*128 = 16384 pixels, times 3 channels = 49152 floats, times 4 bytes =
        // 196608 bytes.
        int pixels = Math.multiplyExact(128, 128);
        int channelsSize = Math.multiplyExact(pixels, 3);
        int capacityBytes = Math.multiplyExact(channelsSize, Float.BYTES);
        try {
            pixelBuffer = new int[pixels];
            floatValues = new float[pixels];
            floatBuffer = ByteBuffer.allocateDirect(capacityBytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
            tensor = OnnxTensor.createTensor(
                env,
                floatBuffer,
                new long[]{1L, 3L, 128L, 128L}
            );
            // Refilling only works if ORT wraps this exact buffer. A tensor that owns its own
            // buffer, or exposes no buffer reference, is rejected.
            if (tensor.ownsBuffer() || !tensor.getBufferRef().isPresent()) {
                throw new IllegalStateException("ORT did not retain the caller-backed input");
            }
        } catch (OrtException | RuntimeException | Error error) {
            try {
                close();
            } catch (RuntimeException cleanupError) {
                error.addSuppressed(cleanupError);
            }
            throw error;
        }
    }

    public final void checkNotClosed() {
        if (closed) throw new IllegalStateException("Tensor input is closed");
    }

    public final void fillFromBitmap(Bitmap bitmap) {
        checkNotClosed();
        if (bitmap == null || bitmap.isRecycled()
            || bitmap.getWidth() != 128
            || bitmap.getHeight() != 128) {
            throw new IllegalArgumentException("Bitmap does not match the fixed input shape");
        }

        // getPixels writes packed ARGB ints; only the colour bytes are read below, so alpha is
        // ignored.
        bitmap.getPixels(pixelBuffer, 0, 128, 0, 0, 128, 128);

        ((Buffer) floatBuffer).clear();
        // clear resets the position to 0, so the three puts land back to back: red at 0..16383,
        // green from 16384, blue from 32768.
        int index = 0;

        for (int pixel : pixelBuffer) {
            int r = (pixel >> 16) & 0xFF;
            // Example: pixel 0xFF8040C0 gives r = 0x80 = 128, stored as 128/255 ≈ 0.502.
            floatValues[index++] = r / 255f;
        }
        floatBuffer.put(floatValues);

        index = 0;
        for (int pixel : pixelBuffer) {
            int g = (pixel >> 8) & 0xFF;
            floatValues[index++] = g / 255f;
        }
        floatBuffer.put(floatValues);

        index = 0;
        for (int pixel : pixelBuffer) {
            int b = pixel & 0xFF;
            floatValues[index++] = b / 255f;
        }
        floatBuffer.put(floatValues);

        ((Buffer) floatBuffer).rewind();
    }

    @Override
    public final void close() {
        if (closed) return;
        // The flag is set before the tensor is closed, so even if that close throws, the instance
        // stays closed and the finally block still drops every reference.
        closed = true;
        try {
            if (tensor != null) tensor.close();
        } finally {
            tensor = null;
            floatBuffer = null;
            pixelBuffer = null;
            floatValues = null;
        }
    }
}
