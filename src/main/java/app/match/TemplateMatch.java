package app.match;

/**
 * A template's best score at one location.
 */
public final class TemplateMatch {
    public final String name;
    public final double score;
    public final int x;
    public final int y;

    public TemplateMatch(String name, double score, int x, int y) {
        this.name = name;
        this.score = score;
        this.x = x;
        this.y = y;
    }
}
