/*
 * Holds an immutable pair: an integer index and a platform Rect as its bounds.
 */
package app.core;

import android.graphics.Rect;

public final class RectResult {
    public final int index;
    public final Rect bounds;

    public RectResult(int index, Rect bounds) {
        this.index = index;
        this.bounds = bounds;
    }
}
