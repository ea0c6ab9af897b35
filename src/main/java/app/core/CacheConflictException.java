/*
 * Unchecked exception that captures, at construction, the source stamps and timestamps of a local
 * and a remote CachedBitmap together with a lower and an upper bound.
 */
package app.core;

public final class CacheConflictException extends RuntimeException {

    public final long localSequence; public final long remoteSequence;
    public final long localVersion; public final long remoteVersion;
    public final long lowerBound; public final long upperBound;

    public CacheConflictException(CachedBitmap local, CachedBitmap remote,
                                   long lowerBound, long upperBound) {
        // No message or cause, and suppression and stack-trace capture are both turned off, so the
        // public fields carry all of its detail.
        super(null, null, false, false);
        this.localSequence = local.source.stamp;
        this.remoteSequence = remote.source.stamp; this.localVersion = local.timestamp;
        this.remoteVersion = remote.timestamp;
        this.lowerBound = lowerBound; this.upperBound = upperBound;
    }

}
