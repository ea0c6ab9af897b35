package app.core;

import android.graphics.Bitmap;

/**
 * Pairs a bitmap with its metadata. After BitmapRecycler runs, the bitmap is recycled and cannot
 * be drawn.
 */
public final class CachedBitmap {
    public final Bitmap bitmap;
    public final PlayerProfileHelper meta;
    public final long timestamp;
    public final FrameInfo source;

    public CachedBitmap(Bitmap bitmap, PlayerProfileHelper meta, long timestamp, FrameInfo source) {
        this.bitmap = bitmap;
        this.meta = meta;
        this.timestamp = timestamp;
        this.source = source;
    }

    /** Set once a recognised page with items has been built from this frame. */
    public volatile boolean used;
}
