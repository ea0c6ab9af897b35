/*
 * Maps the volatile capture speed to a delay: 1800 ms for SLOW, 700 ms for FAST, and 1100 ms for
 * anything else, including null.
 */
package app.core;

public final class SpeedHolder {
    public volatile CaptureSpeed speed;

    public final long delayMillis() {
        // The volatile field is read once, so both comparisons see the same value.
        CaptureSpeed current = speed;
        CaptureSpeed fast = CaptureSpeed.FAST;
        if (current == CaptureSpeed.SLOW) return 1800L;
        if (current == fast) return 700L;
        return 1100L;
    }
}
