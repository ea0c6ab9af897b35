/*
 * An immutable rectangle given by its four edges, with width and height derived once at
 * construction.
 */
package app.core;

public final class PixelRect {
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final int right;
    public final int bottom;

    public PixelRect(int left, int top, int right, int bottom, int[] values) {
        this.left = left;
        this.top = top;
        // There is no ordering check: left 10 and right 30 give width 20, but right below left
        // gives a negative width.
        this.width = right - left;
        this.height = bottom - top;
        this.right = right;
        this.bottom = bottom;
    }

    public PixelRect(int left, int top, int right, int bottom) {
        this(left, top, right, bottom, null);
    }
}
