package app.core;

/**
 * Pairs a TaskIdentity with a display label. Both are fixed at construction.
 */
public final class ItemRef {
    public final TaskIdentity source;
    public final String label;
    public ItemRef(TaskIdentity source, String label) {
        this.source = source;
        this.label = label;
    }
}
