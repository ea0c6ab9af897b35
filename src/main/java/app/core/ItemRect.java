package app.core;

import java.util.Objects;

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

    /** Equal when rectangle, name, stack count and score are all equal. */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ItemRect)) return false;
        ItemRect r = (ItemRect) other;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom
                && Objects.equals(name, r.name) && quantity == r.quantity && score == r.score;
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, top, right, bottom, name, quantity, score);
    }
}
