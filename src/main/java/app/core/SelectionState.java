/*
 * Mutable holder for a position, a count, a ratio and an array of flags, without logic.
 */
package app.core;

public final class SelectionState {
    public int index;
    public int count;
    public double ratio;
    public boolean[] flags;
}
