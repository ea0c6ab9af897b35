// Stand-in for the obfuscated emoji2 default config factory (i0.a_2): f(Context) finds no emoji font
// provider here and returns null, as on a device without one.
package i0;

import android.content.Context;

import androidx.emoji2.text.n_2;

public final class a_2 {
    public static n_2 f(Context context) {
        return null;
    }
}
