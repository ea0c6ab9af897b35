/*
 * Runs one of two repository jobs, chosen by kind. Kind 0 refreshes the status and turns any
 * exception into a status message. Any other kind cancels pending work, clears a tagged sync
 * tracker and reschedules under the repository lock, then notifies listeners.
 */
package app.core;

import android.os.SystemClock;

import java.util.Objects;

public final class MonitorTask implements Runnable {
    public final int kind;
    public final SettingsRepository owner;

    public MonitorTask(SettingsRepository repository, int kind) {
        this.kind = kind;
        this.owner = repository;
    }

    @Override
    public final void run() {
        int eventKind = kind;
        SettingsRepository repository = owner;
        switch (eventKind) {
            case 0:
                try {
                    repository.refreshStatus();
                } catch (Exception e) {
                    repository.statusMessage = "\u76d1\u63a7\u6682\u4e0d\u53ef\u7528";
                }
                break;
            default:
                synchronized (repository.lock) {
                    if (repository.pendingCancel != null) {
                        repository.pendingCancel.cancel();
                        repository.pendingCancel = null;
                    }
                    long elapsed = SystemClock.elapsedRealtime();
                    SyncTracker tracker = repository.tracker;
                    // This test is the same as tag != null. The tracker is reset only when a tag
                    // is set, but the cancel above and the reschedule below run either way.
                    if (!Objects.equals(tracker.tag, null)) {
                        tracker.reset();
                        tracker.tag = null;
                        tracker.closed = false;
                        tracker.finished = false;
                        tracker.retryCount = 0;
                        tracker.backoffCount = 0;
                        tracker.retryAt = elapsed;
                        tracker.nextCheckAt = elapsed;
                    }
                    repository.scheduler.reschedule();
                }
                // Runs after the lock is released; kind 0 never notifies.
                repository.notifyChanged();
        }
    }
}
