/*
 * Holds two millisecond times together with read-only copies of a list and a set. The copies are
 * taken before wrapping, so later changes to the caller's collections do not show through, as they
 * would with a wrapper alone.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Immutable copy of a list and a set together with two times. */
public final class FrozenSnapshot {
    public final long firstTimeMs;
    public final long lastTimeMs;
    public final List items;
    public final Set keys;

    public FrozenSnapshot(long firstTimeMs, long lastTimeMs, List items,
                          Set keys) {
        this.firstTimeMs = firstTimeMs;
        this.lastTimeMs = lastTimeMs;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.keys = Collections.unmodifiableSet(new HashSet<>(keys));
    }
}
