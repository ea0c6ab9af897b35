package app.core;

public final class PixelRect {
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    /**
     * Width and height come from right and bottom, e.g. left 10 and right 50 give width 40. values
     * is not stored.
     */
    public PixelRect(int left, int top, int right, int bottom, int[] values) {
        this.left = left;
        this.top = top;
        this.width = right - left;
        this.height = bottom - top;
    }
}
