package app.core;

public final class CacheEntry2 {
    public final String key;
    public final String title;
    public final String source;
    public final long version;
    public final long loadedAt;
    public final long expiresAt;

    public CacheEntry2(PriceInfo p) {
        this.key = p.name;
        this.title = p.code;
        this.source = p.symbol;
        this.version = p.baseValue;
        this.loadedAt = p.startTime;
        this.expiresAt = p.endTime;
    }

    public final boolean isFreshAt(long now) {
        // Fresh from 300000 ms before loadedAt until just before expiresAt; loadedAt 1000000 gives
        // 700000 up to expiresAt.
        return now >= loadedAt - 300000L && now < expiresAt;
    }
}
