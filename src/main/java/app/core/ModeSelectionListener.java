/*
 * Handles selection changes in a mode radio group and saves the new choice. For kind 0 it reads
 * the checked button's String tag, accepts only cpu or gpu, stores it under inference_mode, stops
 * any running or starting capture and shows a message. For other kinds it reads a CaptureSpeed
 * tag, stores its level, and if capture is running sends a PERFORMANCE action to CaptureService.
 * Both branches restyle the group first and write nothing when the choice equals the stored value.
 */
package app.core;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cymetia.recognition.prototype.CaptureService;
import com.cymetia.recognition.prototype.MainActivity;

// Applies the choice made in one of the mode radio groups of {@link MainScreen}.
public final class ModeSelectionListener implements RadioGroup.OnCheckedChangeListener {
    // 0 = inference mode, anything else = recognition performance mode.
    public final int kind;
    /**
     * Gives access to the settings, the group styling and, through controller, the activity.
     */
    public final MainScreen owner;

    public ModeSelectionListener(MainScreen owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(RadioGroup container, int checkedId) {
        switch (kind) {
            case 0: {
                // A missing button, such as checkedId -1 after the group is cleared, returns
                // before any restyling.
                RadioButton button = container.findViewById(checkedId);
                if (button == null) {
                    return;
                }
                owner.styleRadioGroup(container);
                String mode = (String) button.getTag();
                // The tag must be a non-null String; re-selecting the stored mode skips saving,
                // the cancel and the message.
                if (!mode.equals(owner.settings.getInferenceMode())) {
                    if (!"cpu".equals(mode) && !"gpu".equals(mode)) {
                        throw new IllegalArgumentException("inference_mode_invalid");
                    }
                    owner.settings.prefs.edit().putString("inference_mode", mode).apply();
                    MainActivity activity = owner.controller.activity;
                    // A running or starting recognition is stopped; the new mode applies on the next start.
                    if (CaptureService.running
                            || activity.captureFlow.isActive()
                            || activity.startInProgress) {
                        activity.cancelStart();
                    }
                    activity.showMessage("推理方式已保存，下次开始识别时生效。");
                }
                return;
            }
            default: {
                RadioButton button = container.findViewById(checkedId);
                if (button == null) {
                    return;
                }
                owner.styleRadioGroup(container);
                CaptureSpeed mode = (CaptureSpeed) button.getTag();
                // Enum identity comparison; a null tag is rejected only when the stored mode
                // differs.
                if (mode != owner.settings.getRecognitionMode()) {
                    if (mode == null) {
                        throw new IllegalArgumentException("recognition_performance_mode_invalid");
                    }
                    // The numeric level is what gets saved, not the enum name.
                    owner.settings.prefs.edit()
                            .putInt("recognition_performance_mode", mode.level).apply();
                    // When capture is not running, no intent is sent and the saved level is all
                    // that changes.
                    if (CaptureService.running) {
                        MainActivity activity = owner.controller.activity;
                        activity.startService(new Intent(activity, CaptureService.class)
                                .setAction("com.cymetia.recognition.prototype.PERFORMANCE"));
                    }
                }
                return;
            }
        }
    }
}
