package app.core;

/** A region of a frame in pixels; (-1, -1, 0, 0) marks a missing search rect. */
public final class PixelRegion {
    public final double x;
    public final double y;
    public final double width;
    public final double height;

    public PixelRegion(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
