package app.core;

import android.content.DialogInterface;

/**
 * The positive button of the "更新已就绪" dialog: builds the install intent off the UI thread
 * (UpdateInstallTask mode 0), which then starts the installer or asks for the install permission.
 */
public final class InstallListener implements DialogInterface.OnClickListener {
    public final MainScreen host;
    public final UpdateManifest2 update;
    public final boolean canInstall;

    public InstallListener(MainScreen host, UpdateManifest2 update, boolean canInstall) {
        this.host = host;
        this.update = update;
        this.canInstall = canInstall;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.executor.execute(new UpdateInstallTask(host, update, canInstall));
    }
}
