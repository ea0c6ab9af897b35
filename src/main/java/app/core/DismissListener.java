/*
 * Reacts to a dialog's dismissal according to kind, and the constructor's target must have the
 * type that kind casts to. Kind 0 advances a panel's request sequence, cancels its pending token
 * and drops its references. Kind 1 cancels a single token. Any other kind cancels a profile
 * dialog's load task if one is set.
 */
package app.core;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final Object target;
    public final int kind;

    /**
     * A target whose type does not match kind makes onDismiss throw ClassCastException.
     */
    public DismissListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
        case 0: {
    RecipeState panel = (RecipeState) target;
            panel.requestSeq++;
            RequestCanceller token = panel.pendingToken;
            if (token != null) token.cancel();
            // Clearing the token and dialog after cancelling leaves the panel with no live request
            // or dialog, so a later dismiss finds nothing to cancel.
            panel.pendingToken = null;
            panel.dialog = null;
            return;
        }
        case 1: {
    RequestCanceller token = (RequestCanceller) target;
            token.cancel();
            return;
        }
        default: {
    ProfileDialogController dialogController = (ProfileDialogController) target;
            RequestCanceller token = dialogController.loadTask;
            if (token != null) token.cancel();
            return;
        }
    }
    }
}
