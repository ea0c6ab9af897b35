package app.core;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A usage batch waiting to be sent: the segments of one run flushed together. batchId is fixed at
 * creation, so every retry of the batch carries the same id.
 */
public final class PendingSync {
    public final String batchId = UUID.randomUUID().toString();
    public final String runId;
    public final long segmentStartMs;
    /** Wall time the run ended; null while the run goes on. */
    public final Long finalEndMs;
    public final long segmentEndMs;
    /** Elapsed-realtime when the batch was queued. */
    public final long observedAtMs;
    public final VersionedKey target;
    public final ArrayList<SessionInfo> segments;

    public PendingSync(String runId, long segmentStartMs, Long finalEndMs, long segmentEndMs, long observedAtMs,
            VersionedKey target, ArrayList<SessionInfo> segments) {
        this.runId = runId;
        this.segmentStartMs = segmentStartMs;
        this.finalEndMs = finalEndMs;
        this.segmentEndMs = segmentEndMs;
        this.observedAtMs = observedAtMs;
        this.target = target;
        this.segments = segments;
    }
}
