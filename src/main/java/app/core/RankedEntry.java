package app.core;

/**
 * A classifier class index with its rank among the outputs and its score.
 */
public final class RankedEntry {
    public final int index;
    public final int rank;
    public final double score;

    public RankedEntry(int index, int rank, double score) {
        this.index = index;
        this.rank = rank;
        this.score = score;
    }
}
