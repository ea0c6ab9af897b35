/*
 * Closable handle counted by a SettingsRepository. Closing the last open handle, under the
 * repository's lock, shuts monitoring down: it cancels the future without interrupting it, removes
 * the monitor task from AuthManager listeners, cancels any pending cancel, resets the tracker,
 * stops the scheduler and sets a status message.
 */
package app.core;

import java.util.concurrent.Future;

public final class MonitorHandle implements AutoCloseable {
    public final SettingsRepository owner;
    public boolean closed;

    public MonitorHandle(SettingsRepository owner) {
        this.owner = owner;
    }

    @Override
    public final void close() {
        synchronized (owner.lock) {
            // The closed flag makes a second close on the same handle do nothing, so each handle
            // decrements the count only once.
            if (!closed) {
                closed = true;
                // Teardown runs only when the count drops to zero; while other handles stay open,
                // monitoring continues.
                if (--owner.handleCount == 0) {
                    Future future = owner.future;
                    if (future != null) future.cancel(false);
                    owner.future = null;
                    AuthManager.getInstance(owner.context).listeners.remove(owner.monitorTask);
                    if (owner.pendingCancel != null) {
                        owner.pendingCancel.cancel();
                        owner.pendingCancel = null;
                    }
                    owner.tracker.reset();
                    owner.tracker.lastState = null;
                    owner.scheduler.stop();
                    owner.statusMessage = "\u76d1\u63a7\u5df2\u505c\u6b62";
                }
            }
        }
    }
}
