/*
 * Checks the hex text of a color dialog and, only when it is valid, moves the preview, the three
 * RGB sliders and their labels to that color. The positive button and hint label follow validity
 * on every run. changing[0] is true only while the sliders are being set, so other holders of the
 * shared array can tell these updates from user input.
 */
package app.core;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public final class ColorInputUpdater implements Runnable {
  public final EditText hexInput;
  public final AlertDialog dialog;
  public final TextView hintLabel;
  public final boolean[] changing;
  public final View preview;
  public final SeekBar[] sliders;
  public final TextView[] labels;

  public ColorInputUpdater(
      EditText hexInput,
      AlertDialog dialog,
      TextView hintLabel,
      boolean[] changing,
      View preview,
      SeekBar[] sliders,
      TextView[] labels) {
    this.hexInput = hexInput;
    this.dialog = dialog;
    this.hintLabel = hintLabel;
    this.changing = changing;
    this.preview = preview;
    this.sliders = sliders;
    this.labels = labels;
  }

  @Override
  public final void run() {
    String text = hexInput.getText().toString();
    // Only # followed by exactly six hex digits is accepted: "#4EA1FF" passes, while "4EA1FF" or
    // "#FFF" give null.
    Integer color =
        text != null && text.matches("#[0-9a-fA-F]{6}") ? Color.parseColor(text) : null;
    if (dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE) != null) {
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(color != null);
    }
    hintLabel.setText(color == null ? "请填写 #RRGGBB，例如 #4EA1FF。" : "");
    if (color == null) return;
    changing[0] = true;
    preview.setBackgroundColor(color);
    var displayedChannels =
        new int[] {
          Color.red(color), Color.green(color), Color.blue(color)
        };
    // For #4EA1FF the sliders move to 78, 161 and 255, and the labels read "R 78", "G 161" and "B
    // 255".
    for (int i = 0; i < 3; i++) {
      sliders[i].setProgress(displayedChannels[i]);
      labels[i].setText(
          new String[] {"R ", "G ", "B "}[i] + displayedChannels[i]);
    }
    changing[0] = false;
  }
}
