/*
 * A mutable pair of width and height; the empty constructor leaves both at zero.
 */
package app.core;

public final class IntPair {
    public int width;
    public int height;

    public IntPair(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public IntPair() {}
}
