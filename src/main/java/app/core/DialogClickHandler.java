/*
 * Dialog button listener whose kind selects both the target type and the call. Kinds 0 and 1
 * request a sync on a SeasonTaskPanel's task store, passing true or false. Any other kind releases
 * a DocumentSession, and a target of the wrong type throws ClassCastException.
 */
package app.core;

import android.content.DialogInterface;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(Object owner, int kind) {
        this.kind = kind;
        this.target = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object self = target;
        switch (this.kind) {
            case 0:
                ((SeasonTaskPanel) self).taskStore.requestSync(true);
                return;
            case 1:
                ((SeasonTaskPanel) self).taskStore.requestSync(false);
                return;
            default:
                ((DocumentSession) self).release();
        }
    }
}
