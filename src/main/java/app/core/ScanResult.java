package app.core;

/**
 * A grid line found by RingDetector.scanEdge: its position and the share of matching pixels.
 */
public final class ScanResult {
    public final int index;
    public final double value;

    public ScanResult(int index, double value) {
        this.index = index;
        this.value = value;
    }
}
