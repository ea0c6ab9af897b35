/*
 * Pads the MainScreen root layout by the window insets so content stays clear of the system bars
 * and, on API 30 and later, display cutouts and the on-screen keyboard. The insets are returned
 * unconsumed, so child views still receive them.
 */
package app.core;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final MainScreen owner;
    public InsetsPaddingListener(MainScreen owner) { this.owner = owner; }
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            int mask = WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime();
            Insets i = insets.getInsets(mask);
            owner.rootLayout.setPadding(i.left, i.top, i.right, i.bottom);
            return insets;
        }
        // Below API 30 the typed-inset API does not exist, so the deprecated system-window insets
        // supply the padding.
        @SuppressWarnings("deprecation")
        int left = insets.getSystemWindowInsetLeft();
        @SuppressWarnings("deprecation")
        int top = insets.getSystemWindowInsetTop();
        @SuppressWarnings("deprecation")
        int right = insets.getSystemWindowInsetRight();
        @SuppressWarnings("deprecation")
        int bottom = insets.getSystemWindowInsetBottom();
        owner.rootLayout.setPadding(left, top, right, bottom);
        return insets;
    }
}
