// Stand-in for the obfuscated emoji2 load callback (androidx.emoji2.text.i_2) that BackgroundTask2's
// default kind hands to the loader: a failure goes to the init lock, and either way the loader
// executor is shut down.
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;

import compat.CompatHelper;

public final class i_2 extends CompatHelper {
    private final k0.e_2 lock;
    private final ThreadPoolExecutor executor;

    public i_2(k0.e_2 lock, ThreadPoolExecutor executor) {
        this.lock = lock;
        this.executor = executor;
    }

    @Override
    public void onLoaded(Object metadataRepo) {
        executor.shutdown();
    }

    @Override
    public void onFailed(Throwable throwable) {
        try {
            lock.x(throwable);
        } finally {
            executor.shutdown();
        }
    }
}
