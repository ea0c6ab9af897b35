/*
 * Plain data holder: five values fixed at construction, plus six mutable aggregate fields that all
 * start at -1L and are filled in elsewhere.
 */
package app.core;

public final class SampleRecord {
    public final long timestamp;
    public final long size;
    public final long offset;
    public final String label;
    public final String category;
    public long firstTimestamp = -1L;
    public long lastTimestamp = -1L;
    public long peakValue = -1L;
    public long minValue = -1L;
    public long totalValue = -1L;
    public long countValue = -1L;

    public SampleRecord(long timestamp, long size, long offset, String label, String category) {
        this.label = label;
        this.category = category;
        this.timestamp = timestamp;
        this.size = size;
        this.offset = offset;
    }
}
