/*
 * Records which page identity the latest captured payload belongs to, where an identity is a room
 * key, a user key and a sequence number. It also keeps a source frame and a ready flag. update
 * stores a new identity and payload, and isStale tells a caller whether a given identity is no
 * longer the current ready one. reset sets sequence and frame back to -1. The synchronized methods
 * share this object's lock, but matches takes no lock and reads the fields as they are.
 */
package app.core;

import java.util.Objects;


public final class PageIdentityState {
    public String roomKey;
    public String userKey;
    public long sequence;
    public long sourceFrame;
    public boolean ready;
    public CaptureResult payload;

    public static void checkIdentity(long sequence, String roomKey, String userKey) {
        // A null key or a negative sequence is rejected. Sequence 0 is allowed, while the reset
        // value -1 is not.
        if (roomKey == null || userKey == null || sequence < 0) {
            throw new IllegalArgumentException("complete page identity required");
        }
    }

    public final synchronized void reset() {
        roomKey = null;
        userKey = null;
        sequence = -1L;
        sourceFrame = -1L;
        payload = null;
        ready = false;
    }

    public final synchronized void update(String roomKey, long sequence, String userKey,
                             long sourceFrame, CaptureResult payload) {
        checkIdentity(sequence, roomKey, userKey);
        // The frame must be at least 1, so both 0 and the reset value -1 are refused.
        if (sourceFrame <= 0) {
            throw new IllegalArgumentException("positive source frame required");
        }
        // Repeating the current ready identity does nothing, so the first frame and payload stored
        // for it are kept. A different sequence or key replaces them.
        if (matches(sequence, roomKey, userKey) && ready) {
            return;
        }
        this.roomKey = roomKey;
        this.sequence = sequence;
        this.userKey = userKey;
        this.sourceFrame = sourceFrame;
        this.payload = payload;
        ready = true;
    }

    public final boolean matches(long sequence, String roomKey, String userKey) {
        return this.sequence == sequence
                && Objects.equals(this.roomKey, roomKey)
                && Objects.equals(this.userKey, userKey);
    }

    public final synchronized boolean isStale(long sequence, String roomKey, String userKey) {
        checkIdentity(sequence, roomKey, userKey);
        // After reset the stored sequence is -1, which checkIdentity never lets a caller pass. So
        // every identity is stale until update runs.
        return !matches(sequence, roomKey, userKey) || !ready;
    }
}
