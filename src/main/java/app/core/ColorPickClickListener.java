/*
 * Handles the positive button of a color dialog. It reads a hex color from the text field and, if
 * the color is valid, stores it under the price key at index. It then refreshes the settings
 * panel, runs the panel's reset callback and closes the dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

public final class ColorPickClickListener implements View.OnClickListener {
    public final PriceSettingsPanel session;
    public final EditText input;
    public final int index;
    public final AlertDialog dialog;

    public ColorPickClickListener(PriceSettingsPanel session, EditText input, int index, AlertDialog dialog) {
        this.session = session;
        this.input = input;
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View ignored) {
        PriceSettingsPanel session = this.session;
        Integer parsed = null;
        String rgb = input.getText().toString();
        // Only # followed by exactly six hex digits passes, such as #1A2B3C. Short forms,
        // eight-digit forms with alpha and color names are all rejected before Color.parseColor
        // sees them.
        if (rgb != null && rgb.matches("#[0-9a-fA-F]{6}")) {
            parsed = Color.parseColor(rgb);
        }
        if (parsed == null) {
            // The method returns without calling dismiss, so invalid text leaves the dialog open
            // for correction.
            return;
        }
        // Setting the top byte to 0xff keeps the stored color fully opaque. For example, #1A2B3C
        // is stored as 0xFF1A2B3C.
        session.settings.prefs.edit().putInt(AssistantPreferences.priceKeys[index], parsed | 0xff000000).apply();
        session.refresh();
        session.resetCallback.run();
        dialog.dismiss();
    }
}
