/*
 * Describes one observation to send, either a heartbeat (no parent) or a usage batch tied to a
 * PendingSync parent. The request id is fixed at construction and must come back in the server
 * receipt.
 */
package app.core;

import java.util.UUID;

public final class ObservationPayload {
    public final long startMs;
    public final String deviceId;
    public final long durationMs;
    public final String source;
    public final VersionedKey window;
    public final ConsentPolicy options;
    public final boolean flagged;
    public final String requestId;
    public final PendingSync parent;

    public ObservationPayload(long startMs, String deviceId, long durationMs, String source,
            VersionedKey window, ConsentPolicy options, boolean flagged, PendingSync parent) {
        this.startMs = startMs;
        this.deviceId = deviceId;
        this.durationMs = durationMs;
        this.source = source;
        this.window = window;
        this.options = options;
        this.flagged = flagged;
        this.parent = parent;
        // Root payloads get a fresh random UUID per instance; child payloads reuse the parent's
        // batchId.
        requestId = parent == null ? java.util.UUID.randomUUID().toString() : parent.batchId;
    }

    public final boolean isRoot() { return parent == null; }
}
