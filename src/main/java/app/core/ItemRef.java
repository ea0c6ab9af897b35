package app.core;

/**
 * Pairs a TaskRef with a display label. Both are fixed at construction.
 */
public final class ItemRef {
    public final TaskRef source;
    public final String label;
    public ItemRef(TaskRef source, String label) {
        this.source = source;
        this.label = label;
    }
}
