/*
 * Holds one sampled frame as a value object: its pixels, id set, sample step, stale flag and frame
 * count.
 */
package app.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FrameSample {
    public final int[] pixels;
    public final Set<String> ids;
    public final int sampleStep;
    public final boolean stale;
    public final int frameCount;

    public FrameSample(int[] pixels, Set<String> ids, int sampleStep, boolean stale, int frameCount) {
        this.pixels = pixels;
        // The ids are copied into an unmodifiable set, so later changes to the caller's set do not
        // show here. The pixels array is stored as the same reference the caller passed.
        this.ids = Collections.unmodifiableSet(new HashSet<>(ids));
        this.sampleStep = sampleStep;
        this.stale = stale;
        this.frameCount = frameCount;
    }
}
