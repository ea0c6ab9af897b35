package app.match;

/**
 * Key parts of a template search (kind, pyramid level, template index and scale, read by
 * MatchKey) and an index interval start..end (read by the grid getters).
 */
public final class Range {
    public final int kind;
    public final int level;
    public final int index;
    public final double scale;
    public final int start;
    public final int end;

    public Range(int kind, int level, int index, double scale, int start, int end) {
        this.kind = kind;
        this.level = level;
        this.index = index;
        this.scale = scale;
        this.start = start;
        this.end = end;
    }
}
