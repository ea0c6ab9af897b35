/*
 * Handles switch toggles for three kinds of owner, chosen by kind: 0 is a main-screen preference,
 * 1 is a price-settings flag and any other value is a season-task item. The owner and payload are
 * cast to the type that kind implies, so a mismatched pair fails with a ClassCastException. The
 * main-screen branch saves the boolean preference, then either updates the floating ball or
 * restarts capture, and finally re-sets the current page while keeping the scroll position.
 */
package app.core;

import android.content.Intent;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.cymetia.recognition.prototype.CaptureService;

import java.util.Collections;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final Object owner;
    public final Object payload;

    public CheckedChangeListener(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.kind) {
            case 0: {
                var screen = (MainScreen) this.owner;
                var key = (String) this.payload;
                if (isChecked) {
                    // 没有悬浮窗权限时，开关保存为关闭。
                    if ("floating_window_enabled".equals(key) && !Settings.canDrawOverlays(screen.activity)) {
                        // False is stored instead of true when overlay permission is missing, and
                        // the user is sent to the overlay settings.
                        screen.settings.prefs.edit().putBoolean(key, false).apply();
                        screen.controller.openOverlaySettings();

                        // The scroll offset is read before the current page is set again, and a
                        // task given that offset is posted so that it runs after this callback
                        // returns.
                        var scrollY = screen.scrollView.getScrollY();
                        screen.setPage(screen.currentPage);

                        var task = new ScrollOrResetTask(screen, scrollY, 0);
                        screen.scrollView.post(task);
                        return;
                    }
                }

                var prefs = screen.settings.prefs;
                prefs.edit().putBoolean(key, isChecked).apply();
                if ("floating_window_enabled".equals(key)) {
                    var controller = screen.controller;
                    // The floating-ball action is sent only while the capture service is already
                    // running, so this toggle never starts the service by itself.
                    if (CaptureService.running) {
                        controller.activity.startService(new Intent(controller.activity, CaptureService.class)
                                .setAction("com.cymetia.recognition.prototype.FLOATING_BALL"));
                    }
                } else {
                    // Every main-screen key other than the floating-window one restarts the
                    // capture service.
                    screen.controller.restartCaptureService();
                }

                var scrollY = screen.scrollView.getScrollY();
                screen.setPage(screen.currentPage);

                var task = new ScrollOrResetTask(screen, scrollY, 0);
                screen.scrollView.post(task);
                return;
            }

            case 1: {
                var settings = (PriceSettingsPanel) this.owner;
                // Nothing is saved, redrawn or reset while updating is set.
                if (!settings.updating) {
                    var key = (String) this.payload;
                    settings.settings.prefs.edit().putBoolean(key, isChecked).apply();
                    settings.preview.invalidate();
                    settings.resetCallback.run();
                }

                return;
            }

            default: {
                // Any kind other than 0 or 1 lands here and queues or dequeues the single item,
                // depending on the checked state.
                var panel = (SeasonTaskPanel) this.owner;
                var item = (ItemRef) this.payload;
                panel.taskStore.enqueueGoals(Collections.singletonList(item), isChecked);
            }
        }
    }
}
