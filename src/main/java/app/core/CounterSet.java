/*
 * Plain mutable holder of five integer tallies, with no behaviour of its own.
 */
package app.core;

public final class CounterSet {
    public int successCount;
    public int retryCount;
    public int skipCount;
    public int failCount;
    public int sampleCount;
}
