/*
 * Handles a floating-control switch: kind 0 pauses or resumes recognition on the CaptureService
 * held by the ApiClient, and any other kind saves the label_names preference and then refreshes
 * the overlay labels. Both branches do nothing while the panel's syncingSwitches flag is set, so
 * code that sets that flag can change switch states without triggering these actions. After
 * acting, each branch calls syncSwitches so every switch matches the new state.
 */
package app.core;

import android.widget.CompoundButton;

import com.cymetia.recognition.prototype.CaptureService;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final ApiClient holder;

    public final int kind;

    public final FloatingControls panel;

    public CheckChangeListener(FloatingControls panel, ApiClient holder, int kind) {

        super();

        this.kind = kind;

        this.panel = panel;

        this.holder = holder;

    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean enabled) {

        switch (this.kind) {

            default:

                FloatingControls panel = this.panel;

                if (!panel.syncingSwitches) {

                    new AssistantPreferences((CaptureService) (
                            this.holder.host)).prefs
                            .edit().putBoolean("label_names", enabled).apply();

                    ((CaptureService) (this.holder.host))
                            .overlay.refreshLabels();

                    panel.syncSwitches();

                }

                return;

            case 0:

                panel = this.panel;

                if (!panel.syncingSwitches) {

                    Object host = this.holder.host;


                    ((CaptureService)host).setRecognitionPaused (enabled);

                    panel.syncSwitches();

                }

                return;

        }

    }

}
