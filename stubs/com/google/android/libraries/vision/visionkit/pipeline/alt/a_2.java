// Stand-in for the obfuscated ML Kit vision pipeline interface
// (com.google.android.libraries.vision.visionkit.pipeline.alt.a_2) that PriceFeedVerifier implements.
package com.google.android.libraries.vision.visionkit.pipeline.alt;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public interface a_2 {
    long initialize(byte[] config, long a, long b, long c, long d, long e);

    long initializeIsolationCallback();

    long initializeResultsCallback();

    long initializeFrameBufferReleaseCallback(long finalizer);

    long initializeFrameManager();

    byte[] process(long a, long b, long c, byte[] frame, int width, int height, int format, int rotation);

    void close(long a, long b, long c, long d, long e);

    byte[] processYuvFrame(long a, long b, ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height,
            int yStride, int uvStride, int uvPixelStride, int rotation);

    byte[] processBitmap(long a, long b, Bitmap bitmap, int width, int height, int format, int rotation);

    void zba();

    boolean stop(long pipeline);

    void waitUntilIdle(long pipeline);

    void start(long pipeline);
}
