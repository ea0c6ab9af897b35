package core;

/** One entry of an event queue: text, first and last time, and how often it repeated. */
public final class Tracked {
    public final String label;
    public final long initial;
    public long current;
    public int count = 1;

    public Tracked(long initial, String label) {
        this.initial = initial;
        this.current = initial;
        this.label = label;
    }
}
