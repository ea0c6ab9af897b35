// Stand-in for an obfuscated appcompat/emoji2 helper (k0.e_2): the resource lookups p and r that
// MultiPurposeHelper calls, and x(Throwable), the load-failure call BackgroundTask2 makes on it
// (nothing waits on that load here).
package k0;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public class e_2 {
    public static ColorStateList p(Context context, int resourceId) {
        return context.getColorStateList(resourceId);
    }

    public static Drawable r(Context context, int resourceId) {
        return context.getDrawable(resourceId);
    }

    public void x(Throwable throwable) {
    }
}
