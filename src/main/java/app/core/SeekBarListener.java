/*
 * Seek bar listener with two modes chosen by the constructor. Mode 0 stores the label font size,
 * refreshes the title and preview, and restarts the capture service when the drag ends. Mode 1
 * writes the colour of three RGB bars as hex into a text field.
 */
package app.core;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final Object data;
    public final Object flags;
    public final View view;
    public SeekBarListener(MainScreen host, TextView title, OverlayPreviewView preview) {
        this.mode = 0;
        this.data = host;
        this.flags = title;
        this.view = preview;
    }
    public SeekBarListener(boolean[] updating, EditText source, SeekBar[] bars) {
        this.mode = 1;
        this.flags = updating;
        this.view = source;
        this.data = bars;
    }
    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        switch (mode) {
            case 0: {
                if (fromUser) {
                    final MainScreen owner = (MainScreen) data;
                    // Progress is offset by 10 and clamped to 10 to 16. For example, progress 3
                    // stores 13 and progress 9 stores 16.
                    owner.settings.prefs.edit().putInt("label_font", Math.max(10, Math.min(16, 10 + progress))).apply();
                    ((TextView) flags).setText("标注字号  ·  " + owner.settings.getLabelFontSize());
                    ((OverlayPreviewView) view).invalidate();
                }
                return;
            }
            default:
                // Skipped while updating[0] is true or the change did not come from the user, so
                // bar moves made in code do not rewrite the field.
                if (!((boolean[]) flags)[0] && fromUser) {
                    // The bars are read in red, green, blue order, and their progress values go
                    // straight into Color.rgb as 0 to 255 channels.
                    final SeekBar[] rgb = (SeekBar[]) data;
                    ((EditText) view).setText(ColorScheme.toHex(Color.rgb(rgb[0].getProgress(), rgb[1].getProgress(), rgb[2].getProgress())));
                }
                return;
        }
    }
    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
        switch (mode) {
            case 0: return;
            default: return;
        }
    }
    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        switch (mode) {
            // The capture service restarts once on release, not on every progress step during a
            // drag.
            case 0:
                ((MainScreen) data).controller.restartCaptureService();
                return;
            default:
                return;
        }
    }
}
