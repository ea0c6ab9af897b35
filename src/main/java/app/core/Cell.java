package app.core;

/**
 * A grid cell's edges in screen pixels.
 */
public final class Cell {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public Cell(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
