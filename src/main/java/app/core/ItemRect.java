package app.core;

/** An item's rectangle with its name, stack count and score, as compared between two results. */
public final class ItemRect {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final String name;
    public final int quantity;
    public final double score;

    public ItemRect(float left, float top, float right, float bottom, String name, int quantity,
            double score) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.name = name;
        this.quantity = quantity;
        this.score = score;
    }
}
