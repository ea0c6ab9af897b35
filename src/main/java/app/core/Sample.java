/*
 * Pairs an integer index with a double value, both fixed at construction.
 */
package app.core;

public final class Sample {
    public final double value;
    public final int index;
    public Sample(int index, double value) { this.value = value; this.index = index; }
}
