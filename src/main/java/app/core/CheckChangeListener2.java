/*
 * Handles a checkbox toggle in one of two ways, chosen by kind. Kind 0 treats target as a
 * MainScreen and switches usage-statistics consent, resetting the repository's sync tracker under
 * its lock. Any other kind treats target as a RecipeState and stores the favorites-only filter. A
 * target of the wrong type for its kind fails with ClassCastException.
 */
package app.core;

import android.os.SystemClock;
import android.widget.CompoundButton;

public final class CheckChangeListener2 implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public CheckChangeListener2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (kind) {
            case 0: {
                // 使用统计开关：记录新的同意状态并重置同步进度
                SettingsRepository repository = SettingsRepository.getInstance(((MainScreen) target).activity);
                synchronized (repository.lock) {
                    // The early return keeps a toggle to the current state from discarding sync
                    // progress. The return is inside the lock, so notifyChanged is skipped as
                    // well.
                    if (repository.tracker.config.allowsCollection() == checked) {
                        return;
                    }
                    long now = System.currentTimeMillis();
                    // Forces the new timestamp past the stored one even if the wall clock went
                    // back; for example, a stored 1000 and a current time of 900 give 1001.
                    long updatedAt = Math.max(now, repository.tracker.config.timestamp + 1L);
                    ConsentPolicy record = new ConsentPolicy(checked ? "user_opt_in" : "user_opt_out", updatedAt,
                            checked ? Long.valueOf(now) : null);
                    if (repository.pendingCancel != null) {
                        repository.pendingCancel.cancel();
                        repository.pendingCancel = null;
                    }
                    SyncTracker tracker = repository.tracker;
                    long elapsed = SystemClock.elapsedRealtime();
                    tracker.reset();
                    tracker.config = record;
                    tracker.closed = false;
                    tracker.finished = false;
                    // Setting both times to the current elapsed time makes a retry and a check due
                    // immediately.
                    tracker.retryAt = elapsed;
                    tracker.nextCheckAt = elapsed;
                    repository.scheduler.reschedule();
                    repository.saveConsent(record);
                    repository.statusMessage = checked ? "\u7b49\u5f85\u670d\u52a1\u5668\u786e\u8ba4\u7edf\u8ba1\u8bbe\u7f6e"
                            : "\u5df2\u5173\u95ed\u4f7f\u7528\u7edf\u8ba1\uff0c\u4fdd\u7559\u5728\u7ebf\u5fc3\u8df3";
                }
                repository.notifyChanged();
                return;
            }
            default: {
                // 仅显示收藏：写入偏好，回第一页重渲
                RecipeState state = (RecipeState) target;
                state.prefs.prefs.edit().putBoolean("favorites_only", checked).apply();
                // The page returns to 0 because the filtered list can be shorter than the current
                // page.
                state.listPage = 0;
                state.renderItemList();
                return;
            }
        }
    }
}
