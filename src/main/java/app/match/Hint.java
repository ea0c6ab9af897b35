package app.match;

/**
 * A matched page title or anchor in full-frame screen pixels: the template's title (candidate),
 * the scene it stands for ("in_match" or "warehouse"), the match score and the box.
 */
public final class Hint {
    public final String candidate;
    public final String scene;
    public final double score;
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Hint(String candidate, String scene, double score, int x, int y, int width, int height) {
        this.candidate = candidate;
        this.scene = scene;
        this.score = score;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
