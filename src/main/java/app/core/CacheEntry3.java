package app.core;

/** One quantity-reading request of the TextScanner; completedAt is set when recognition finishes. */
public final class CacheEntry3 {
    public long completedAt = -1L;
}
