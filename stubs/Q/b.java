// Stand-in for an obfuscated datatransport type (default scheduler, Q.b): its constructor and the
// event store (d) and work scheduler (a) MultiPurposeHelper.d() uses.
package Q;

import java.util.concurrent.Executor;

public final class b {
    public final S.c_2 d;
    public final R.d_2 a;

    public b(Executor executor, N.f_2 backends, R.d_2 workScheduler, S.c_2 eventStore, T.c_2 guard) {
        this.a = workScheduler;
        this.d = eventStore;
    }
}
