/*
 * Runs one of three reload steps on a SyncManager, chosen by mode. Mode 0 syncs only while the
 * loader runs and is open, mode 1 clears the scheduled flag and reports failure, and any other
 * mode syncs unconditionally.
 */
package app.core;

public final class ReloadTask implements Runnable {
    public final int mode;
    public final SyncManager loader;

    public ReloadTask(SyncManager loader, int mode) {
        this.mode = mode;
        this.loader = loader;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        SyncManager loader = this.loader;
        switch (mode) {
            case 0:
                if (loader.running && !loader.closed) {
                    loader.syncIfReady();
                }
                return;
            case 1:
                // syncScheduled is cleared even when the loader is closed. Only the status text
                // and the flush depend on closed.
                loader.syncScheduled = false;
                if (!loader.closed) {
                    loader.statusText = "任务资料读取失败，请重试。";
                    loader.callback.flushIfReady();
                }
                return;
            default:
                loader.syncIfReady();
                return;
        }
    }
}
