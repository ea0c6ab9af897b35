/*
 * Keeps the newest frame passed to insertFrame and shares it through counted leases. A
 * weak-reference cache, purged through a reference queue, makes insertFrame ignore a frame it has
 * already seen. A frame with a newer timestamp becomes current, and the pool gives up its own
 * count on the old frame. acquire hands out FrameLease objects that add to the count; whichever
 * side brings it to zero passes the frame to the releaser, outside the lock. close gives up the
 * pool's count and stops further acquires.
 */
package app.core;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;

public final class FramePool implements AutoCloseable {
    public TimedOwnerRef currentFrame;
    public boolean closed;
    public final ReferenceQueue referenceQueue = new ReferenceQueue();
    // Frames seen so far, keyed by references that are dropped once collected
    public final HashMap cache = new HashMap();
    public long lastTimestamp;
    public final BitmapRecycler releaser;

    public FramePool(long clockRef, BitmapRecycler releaser) {
        // Starting at the minimum long lets the first frame with any larger timestamp become
        // current.
        lastTimestamp = Long.MIN_VALUE;
        this.releaser = releaser;
    }

    public final synchronized FrameLease acquire(long requiredTimestamp) {
        return acquireFrame(requiredTimestamp, true);
    }

    /**
     * Takes no lock of its own; acquire calls it while holding the pool's lock. With requireNewer
     * set, a current frame whose timeout is not above minTimestamp is refused. For example,
     * timeout 500 and minTimestamp 500 give null.
     */
    public final FrameLease acquireFrame(long minTimestamp, boolean requireNewer) {
        if (closed) {
            return null;
        }
        TimedOwnerRef entry = currentFrame;
        if (entry == null || (requireNewer && entry.timeout <= minTimestamp)) {
            return null;
        }
        entry.state++;
        return new FrameLease(this, entry);
    }

    public final void insertFrame(long timestamp, CachedBitmap frame) {
        CachedBitmap frame2;
        synchronized (this) {
            while (true) {
                // Entries whose frames have been collected are removed before the new frame is
                // looked up.
                Reference reference = referenceQueue.poll();
                if (reference == null) {
                    break;
                }
                cache.remove(reference);
            }
            IdentityWeakReference other = new IdentityWeakReference(frame, referenceQueue);
            // A frame already in the cache returns at once, without changing the current frame or
            // calling the releaser.
            if (cache.putIfAbsent(other, Boolean.TRUE) != null) {
                return;
            }
            // A closed pool, or a timestamp not above the last accepted one, sends the incoming
            // frame straight to the releaser. For example, last 200 and new 200.
            if (closed || timestamp <= lastTimestamp) {
                frame2 = frame;
            } else {
                TimedOwnerRef entry = currentFrame;
                // Lowers the pool's own count on the old frame. That frame is released now only if
                // no lease still holds it.
                CachedBitmap frame3 =
                        entry == null || (--entry.state) != 0 ? null : (CachedBitmap) entry.owner;
                currentFrame = new TimedOwnerRef(timestamp, frame);
                lastTimestamp = timestamp;
                frame2 = frame3;
            }
        }
        if (frame2 != null) {
            releaser.accept(frame2);
        }
    }

    @Override
    public final void close() {
        CachedBitmap frame;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            TimedOwnerRef entry = currentFrame;
            // The pool's count is dropped once here. Open leases keep the frame until they close.
            if (entry != null && (--entry.state) == 0) {
                frame = (CachedBitmap) entry.owner;
            } else {
                frame = null;
            }
            currentFrame =
                    null;
            while (true) {
                Reference reference = referenceQueue.poll();
                if (reference == null) {
                    break;
                }
                cache.remove(reference);
            }
        }
        // Releasing outside the synchronized block keeps releaser work from running under the
        // pool's lock.
        if (frame != null) {
            releaser.accept(frame);
        }
    }
}
