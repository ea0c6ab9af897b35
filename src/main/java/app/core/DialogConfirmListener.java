package app.core;

import android.content.DialogInterface;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final AuthHost owner;
    public final UpdateRelease action;

    public DialogConfirmListener(AuthHost authHost, UpdateRelease updateRelease, final int mode) {
        this.mode = mode;
        owner = authHost;
        action = updateRelease;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        switch (mode) {
            // Any mode other than 0 shows the update-ready prompt.
            default -> owner.showUpdateReady(action);
            case 0 -> {
                final AuthHost authHost = owner;
                if (!authHost.disposed && !authHost.installingUpdate) {
                    // The flag is set before the download is queued, so repeated clicks queue it
                    // only once. A disposed host starts nothing.
                    authHost.installingUpdate = true;
                    authHost.setNewsStatus("正在下载更新，完成后会校验安装包。");
                    authHost.executor.execute(new MessageClickListener(0, authHost, action));
                }
            }
        }
    }
}
