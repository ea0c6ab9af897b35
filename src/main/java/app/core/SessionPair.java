/*
 * Holder that pairs a TaskKey with an ItemCrop.
 */
package app.core;

public final class SessionPair {
    public final TaskKey first;
    public final ItemCrop second;

    public SessionPair(TaskKey first, ItemCrop second) {
        this.first = first;
        this.second = second;
    }
}
