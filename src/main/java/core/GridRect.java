package core;

/** An integer rectangle of the capture frame (left, top, right, bottom). */
public final class GridRect {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public GridRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
