// Stand-in for an obfuscated typeface helper (m.f_2): the typeface cache b with lookup a(key) (it
// holds nothing), the cache key d(...), and b(...)/c(...), which load no font file here (b reports failure to the callback).
package m;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

public final class f_2 {
    public static final f_2 b = new f_2();

    public Object a(Object key) {
        return null;
    }

    public static String d(Resources resources, int resourceId, String file, int assetCookie, int style) {
        return resources.getResourcePackageName(resourceId) + '-' + file + '-' + assetCookie + '-' + resourceId + '-' + style;
    }

    public static Typeface b(Context context, l.e_2 family, Resources resources, int resourceId, String file, int assetCookie, int style, e.t_2 callback) {
        callback.a();
        return null;
    }

    public static Typeface c(Resources resources, int resourceId, String file, int assetCookie, int style) {
        return null;
    }
}
