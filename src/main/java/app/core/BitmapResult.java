package app.core;

/**
 * The classifier's answer for one item crop: the class name, its score and the gap to the second
 * best score.
 */
public final class BitmapResult {
    public final String name;
    public final double score;
    public final double margin;

    public BitmapResult(String name, double score, double margin) {
        this.name = name;
        this.score = score;
        this.margin = margin;
    }
}
