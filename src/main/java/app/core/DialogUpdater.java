package app.core;

import android.app.AlertDialog;
import android.widget.TextView;

/**
 * Reports an account request back to its dialog on the UI thread. A null message means success:
 * the dialog closes and the screen is rebuilt; after a password change (kind 1) the user is asked
 * to sign in again. Otherwise the message is shown and the confirm button is enabled again.
 * kind: 0 login, 1 password change, 2 register.
 */
public final class DialogUpdater implements Runnable {
    public final MainScreen owner;
    public final AlertDialog dialog;
    public final String message;
    public final TextView status;
    public final int kind;

    public DialogUpdater(MainScreen owner, AlertDialog dialog, String message, TextView status, int kind) {
        this.owner = owner;
        this.dialog = dialog;
        this.message = message;
        this.status = status;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (owner.disposed) return;
        if (message == null) {
            dialog.dismiss();
            owner.refresh();
            if (kind == 1) owner.showLoginDialog();
            return;
        }
        status.setText(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }
}
