package app.core;

/**
 * One queued season-progress change: a goal key set to completed, sent with the revision it was
 * based on. Changes queued together share operationId, which the server echoes.
 */
public final class ProgressOperation {
    public final long expectedRevision;
    public final String operationId;
    public final String key;
    public final String catalogRevision;
    public final boolean completed;

    public ProgressOperation(long expectedRevision, String operationId, String key, String catalogRevision, boolean completed) {
        this.expectedRevision = expectedRevision;
        this.operationId = operationId;
        this.key = key;
        this.catalogRevision = catalogRevision;
        this.completed = completed;
    }
}
