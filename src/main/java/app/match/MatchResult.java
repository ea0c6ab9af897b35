package app.match;

/**
 * One detection: its box, its score and its distance to the reference it was matched with.
 */
public final class MatchResult {
    public final Box box;
    public final double score;
    public final double distance;

    public MatchResult(Box box, double score, double distance) {
        this.box = box;
        this.score = score;
        this.distance = distance;
    }
}
