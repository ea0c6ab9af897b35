/*
 * Immutable region and label for a frame; the bounds are copied on construction, and scale and
 * source name are fixed.
 */
package app.core;

import android.graphics.RectF;

public final class CaptureFrame {
    public final RectF bounds;
    public final String label;
    public final float scale = 1f;
    public final String sourceName = "OPENCV_CURRENT_FRAME";

    public CaptureFrame(RectF bounds, String label) {
        this.bounds = new RectF(bounds);
        this.label = label;
    }
}
