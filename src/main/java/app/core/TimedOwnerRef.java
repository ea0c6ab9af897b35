/*
 * Mutable state paired with an owner, either a CachedBitmap or a URL, and a timeout; the
 * CachedBitmap constructor always starts state at 1.
 */
package app.core;

import java.net.URL;

public final class TimedOwnerRef {

    public int state;
    public final Object owner; public final long timeout;

    public TimedOwnerRef(long timeout, CachedBitmap owner) {
        this.state = 1;
        this.timeout = timeout; this.owner = owner;
    }

    public TimedOwnerRef(int state, URL owner, long timeout) {
        this.state = state;
        this.owner = owner; this.timeout = timeout;
    }

}
