// Stand-in for an obfuscated emoji2 loader type (M.d_2): the Context BackgroundTask2's default kind reads.
package M;

import android.content.Context;

public final class d_2 {
    public Context a;
}
