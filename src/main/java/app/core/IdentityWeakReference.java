/*
 * Weak reference to a CachedBitmap that compares and hashes by the referent's identity, so it can
 * act as a key. The hash is fixed at construction and stays usable after the referent is
 * collected.
 */
package app.core;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public final class IdentityWeakReference extends WeakReference<CachedBitmap> {

    public final int identityHash;

    public IdentityWeakReference(CachedBitmap frame, ReferenceQueue<Object> queue) {
        super(frame, queue);
        this.identityHash = System.identityHashCode(frame);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof IdentityWeakReference)) return false;
        var referent = get();
        // Once cleared, a reference equals only itself, since a null referent never matches.
        return referent != null && referent == ((IdentityWeakReference) other).get();
    }

    @Override
    public final int hashCode() {
        return identityHash;
    }
}
