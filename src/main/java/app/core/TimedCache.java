package app.core;

public final class TimedCache {
    public UpdateManifest2 value;
    public long storedAt;
    public long expiresAt;
    public long checkedAt;
    public long firstSeen;
    public long lastSeen;

    // Drops the value when it is too small, expired, or the clock went back more than five minutes.
    public final UpdateManifest2 getValid(long now) {
        UpdateManifest2 value = this.value;
        // A count of 183 or less is also dropped. A clock up to 300000 ms behind storedAt or
        // checkedAt is still accepted.
        if (value != null && (value.versionCode <= 183L || now >= expiresAt || now < storedAt - 300000L || now < checkedAt - 300000L)) {
            this.value = null;
            // firstSeen and lastSeen survive the reset.
            checkedAt = 0L;
            expiresAt = 0L;
            storedAt = 0L;
        }
        return this.value;
    }
}
