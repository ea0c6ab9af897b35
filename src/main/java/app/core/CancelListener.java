package app.core;

import android.content.DialogInterface;

/** 对话框取消时调用宿主 activity 的 cancelStart。 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final MainScreen owner;

    public CancelListener(
            MainScreen owner,
            int kind
    ) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        MainScreen controller = this.owner;
        // Both kinds make the same cancelStart call on the activity of the owner's controller, so
        // kind does not change the outcome.
        switch (this.kind) {
            case 0: {
                ViewFactory provider = controller.controller;
                provider.activity.cancelStart();
                break;
            }
            default: {
                ViewFactory provider = controller.controller;
                provider.activity.cancelStart();
                break;
            }
        }
    }
}
