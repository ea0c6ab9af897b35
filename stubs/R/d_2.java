// Stand-in for an obfuscated datatransport type (job scheduler, R.d_2): its constructor and the
// schedule call a(context, attempt, force), which schedules nothing here.
package R;

import android.content.Context;

public final class d_2 {
    public d_2(Context context, S.c_2 eventStore, b config) {
    }

    public void a(M.c_2 transportContext, int attempt, boolean force) {
    }
}
