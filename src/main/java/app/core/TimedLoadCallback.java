/*
 * Completion callback run when a frame buffer job finishes. It stamps the scanner's cache entry
 * with the elapsed-realtime clock and then recycles the bitmap it holds; the result argument is
 * not read.
 */
package app.core;

import android.graphics.Bitmap;
import android.os.SystemClock;

import tasks.CompletionListener;
import tasks.FrameBuffer;

public final class TimedLoadCallback implements CompletionListener {
    public final Object owner;
    public final Object entry;
    public final Object bitmap;

    public TimedLoadCallback(Object owner, Object entry, Object bitmap) {
        this.owner = owner;
        this.entry = entry;
        this.bitmap = bitmap;
    }

    @Override
    public void onComplete(FrameBuffer result) {
        TextScanner scanner = (TextScanner) owner;
        CacheEntry3 entry = (CacheEntry3) this.entry;
        Bitmap bitmap = (Bitmap) this.bitmap;
        // getClass is called only for its NullPointerException when tracker is null, which happens
        // before the stamp or the recycle.
        scanner.tracker.getClass();
        entry.completedAt = SystemClock.elapsedRealtime();
        bitmap.recycle();
    }
}
