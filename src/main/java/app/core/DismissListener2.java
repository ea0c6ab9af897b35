/*
 * Clears MainScreen.currentDialog when a dialog closes. Mode 0 also posts UiAction 11 onto the
 * root layout, so that follow-up runs on the UI thread after the dismissal completes.
 */
package app.core;

import android.content.DialogInterface;

public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainScreen owner;

    public DismissListener2(MainScreen host, int type) {
        this.mode = type;
        this.owner = host;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
            case 0:
                MainScreen host = this.owner;
                host.currentDialog = null;
                host.rootLayout.post(new UiAction(host, 11));
                break;
            default:
                this.owner.currentDialog = null;
        }
    }
}
