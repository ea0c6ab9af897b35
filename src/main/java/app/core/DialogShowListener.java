/*
 * Finishes setting up a color dialog once it appears. It first runs the ColorInputUpdater, then
 * puts a ColorPickClickListener on the positive button. AlertDialog creates its buttons only when
 * it is shown, which is why this happens in onShow. With this listener in place, the dialog closes
 * only when ColorPickClickListener dismisses it.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final PriceSettingsPanel session;
    public final ColorInputUpdater refresher;
    public final AlertDialog dialog;
    public final EditText input;
    public final int index;

    public DialogShowListener(PriceSettingsPanel session, ColorInputUpdater refresher,
                              AlertDialog dialog, EditText input, int index) {
        this.session = session;
        this.refresher = refresher;
        this.dialog = dialog;
        this.input = input;
        this.index = index;
    }

    @Override
    public final void onShow(DialogInterface ignored) {
        refresher.run();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new ColorPickClickListener(session, input, index, dialog));
    }
}
