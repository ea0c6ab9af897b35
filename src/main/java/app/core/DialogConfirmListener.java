/*
 * Handles a button press on an update dialog. Mode 0 starts the update download on the owner's
 * executor unless the screen is disposed or an install is already running. Any other mode passes
 * the update to showUpdateReady.
 */
package app.core;

import android.content.DialogInterface;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainScreen owner;
    public final UpdateManifest2 action;

    public DialogConfirmListener(MainScreen authHost, UpdateManifest2 updateRelease, final int mode) {
        this.mode = mode;
        owner = authHost;
        action = updateRelease;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        switch (mode) {
            default -> owner.showUpdateReady(action);
            case 0 -> {
                final MainScreen authHost = owner;
                // installingUpdate is set before the task is queued, so repeated clicks queue no
                // second download task.
                if (!authHost.disposed && !authHost.installingUpdate) {
                    authHost.installingUpdate = true;
                    authHost.setNewsStatus("正在下载更新，完成后会校验安装包。");
                    authHost.executor.execute(new TaskRunner(0, authHost, action));
                }
            }
        }
    }
}
