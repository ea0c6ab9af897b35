/*
 * An immutable holder for a name and start, end and step times in milliseconds.
 */
package app.core;

public final class PlayerState {
    public final String name;
    public final long startMs;
    public final long endMs;
    public final long stepMs;

    public PlayerState(String name, long startMs, long endMs, long stepMs) {
        this.name = name;
        this.startMs = startMs;
        this.endMs = endMs;
        this.stepMs = stepMs;
    }
}
