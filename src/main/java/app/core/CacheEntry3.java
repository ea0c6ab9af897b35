package app.core;

/**
 * One stack-count reading: the item it belongs to, when it started and completed, and the count
 * read (0 when unknown).
 */
public final class CacheEntry3 {
    public final String key;
    public final long startedAt;
    public long completedAt;
    public int quantity;

    public CacheEntry3(String key, long startedAt) {
        this.key = key;
        this.startedAt = startedAt;
    }
}
