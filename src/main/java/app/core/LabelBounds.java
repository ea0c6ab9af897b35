/*
 * Pairs a label with a float copy of an integer Rect.
 */
package app.core;

import android.graphics.Rect;
import android.graphics.RectF;

public final class LabelBounds { public final String label; public final RectF bounds; public LabelBounds(String label, Rect bounds) { this.label = label; this.bounds = new RectF(bounds); } }
