// Stand-in for the obfuscated appcompat drawable tinter (widget.DrawableTinter): tint() has nothing to
// apply, since a TintSpec carries no tint here.
package widget;

import android.graphics.drawable.Drawable;

public final class DrawableTinter {
    public static void tint(Drawable drawable, TintSpec tint, int[] state) {
    }
}
