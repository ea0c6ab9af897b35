/*
 * Immutable scored box with a source label. The three-argument constructor sets extraScore to 0.
 */
package app.match;

public final class ScoredRegion {
    public final Box region;
    public final double score;
    public final String source;
    public final double extraScore;

    public ScoredRegion(Box region, double score, String source) {
        this(region, score, source, 0);
    }

    public ScoredRegion(Box region, double score, String source, double extraScore) {
        this.region = region;
        this.score = score;
        this.source = source;
        this.extraScore = extraScore;
    }
}
