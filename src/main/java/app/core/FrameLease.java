/*
 * Provides a closeable handle of one of two kinds, chosen by the constructor. A kind 0 lease
 * shares a counted entry with a FramePool. getFrame reads that entry under the pool's lock, and
 * close lowers the count and passes the frame to the pool's releaser once the count reaches zero.
 * A kind 1 holder keeps a JSON payload and named byte arrays. getArtifact looks the arrays up, and
 * close zeroes and drops them.
 */
package app.core;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class FrameLease implements AutoCloseable {
    // 0: lease on a pooled frame, 1: holder of artifact byte arrays
    public final int kind;
    public final Object owner;
    public Object payload;
    public final long timestamp;

    /**
     * FramePool.acquireFrame has already added this lease to entry.state before calling this
     * constructor. timestamp copies the entry's timeout.
     */
    public FrameLease(FramePool pool, TimedOwnerRef entry) {
        kind = 0;
        owner = pool;
        payload = entry;
        timestamp = entry.timeout;
    }

    public FrameLease(JSONObject payload, LinkedHashMap artifacts, long timestamp) {
        kind = 1;
        owner = payload;
        this.payload = artifacts;
        this.timestamp = timestamp;
    }

    public Object getFrame() {
        FramePool pool = (FramePool) owner;
        synchronized (pool) {
            TimedOwnerRef entry = (TimedOwnerRef) payload;
            // payload is set to null by close, so a closed lease can no longer reach the frame.
            if (entry == null) {
                throw new IllegalStateException("frame lease is closed");
            }
            return (CachedBitmap) entry.owner;
        }
    }

    public byte[] getArtifact(String name) throws IOException {
        LinkedHashMap map = (LinkedHashMap) payload;
        byte[] bytes = (byte[]) map.get(name);
        // A name with no stored array fails through the verifier's require call, labelled
        // artifact_missing.
        price.feed.PriceFeedVerifier.require("artifact_missing", bytes != null);
        return bytes;
    }

    @Override
    public void close() {
        if (kind == 0) {
            FramePool pool = (FramePool) owner;
            CachedBitmap entry;
            synchronized (pool) {
                TimedOwnerRef entryRef = (TimedOwnerRef) payload;
                if (entryRef == null) {
                    return;
                }
                // Clearing payload inside the lock makes a second close return early, so each
                // lease lowers the count at most once.
                payload = null;
                int remaining = entryRef.state - 1;
                entryRef.state = remaining;
                entry = remaining == 0 ? (CachedBitmap) entryRef.owner : null;
            }
            // The last lease returns the frame to the pool's releaser
            if (entry != null) {
                // The releaser runs after the pool's lock is released.
                pool.releaser.accept(entry);
            }
            return;
        }
        // Wipe artifact contents before dropping them
        LinkedHashMap map = (LinkedHashMap) payload;
        for (byte[] bytes : (Collection<byte[]>) map.values()) {
            Arrays.fill(bytes, (byte) 0);
        }
        map.clear();
    }
}
