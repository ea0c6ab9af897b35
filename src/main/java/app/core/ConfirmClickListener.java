/*
 * Dialog button listener that queues its item as a goal in the panel's task store; action 0 passes
 * true, every other action passes false, and the clicked button index is ignored.
 */
package app.core;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final SeasonTaskPanel owner;
    public final ItemRef item;

    public ConfirmClickListener(SeasonTaskPanel owner, ItemRef item, int action) {
        this.action = action;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            default: owner.taskStore.enqueueGoal(this.item, false); return;
            case 0: owner.taskStore.enqueueGoal(this.item, true); return;
        }
    }
}
