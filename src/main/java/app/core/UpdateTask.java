/*
 * Runnable with two jobs chosen by the constructor. Kind 0 launches a prepared update install
 * intent for the main screen. Kind 1 moves settings through a document URI and posts every outcome
 * back through postIfCurrent with the same session.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;

import com.cymetia.recognition.prototype.CaptureService;
import com.cymetia.recognition.prototype.MainActivity;

import java.util.Set;

import org.json.JSONObject;

public final class UpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final boolean flag;
    public final Object extra;
    public UpdateTask(MainScreen owner, Intent installIntent, boolean granted, UpdateManifest2 release) {
        this.kind = 0;
        this.target = owner;
        this.payload = installIntent;
        this.flag = granted;
        this.extra = release;
    }
    public UpdateTask(MainActivity owner, boolean importRequested, DocumentSession session, Uri uri) {
        this.kind = 1;
        this.target = owner;
        this.flag = importRequested;
        this.payload = session;
        this.extra = uri;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final MainScreen host = (MainScreen) target;
                final Intent install = (Intent) payload;
                final boolean granted = flag;
                final UpdateManifest2 release = (UpdateManifest2) extra;
                // Nothing is shown once the screen is disposed or while the capture service is
                // running.
                if (host.disposed) return;
                Set shownDialogs = DialogShower.shownDialogs;
                if (CaptureService.running) return;
                // A null intent stands for an update that expired, was superseded or failed the
                // package check, and the message says so.
                if (install == null) {
                    host.showMessage("无法启动安装", "更新信息已过期、已被新版替代或安装包校验失败，请重新检查更新。");
                } else {
                    try {
                        host.activity.startActivity(install);
                        // When permission was not yet granted, the system screen is opened and an
                        // Install prompt follows, which calls DialogConfirmListener mode 1 with
                        // the same release.
                        if (!granted) new AlertDialogBuilder(host.activity)
                                .setTitle("安装更新")
                                .setMessage("完成系统授权后，点击安装继续。")
                                .setPositiveButton("安装", new DialogConfirmListener(host, release, 1))
                                .setNegativeButton("稍后", null)
                                .show();
                    } catch (RuntimeException ignored) {
                        host.showMessage("无法启动安装", "请检查系统安装权限。");
                    }
                }
                break;
            }
            default: {
                final MainActivity owner = (MainActivity) target;
                final DocumentSession session = (DocumentSession) payload;
                final boolean importRequested = flag;
                final Uri uri = (Uri) extra;
                try {
                    // When importRequested is true, the exported settings are written to the uri
                    // and MainActivityTask 8 is posted.
                    if (importRequested) {
                        owner.writeSettingsFile(session, uri, AccountCheck.exportSettings(owner.getApplicationContext()));
                        owner.postIfCurrent(session, new MainActivityTask(owner, 8));
                        return;
                    }
                    final String raw = owner.readSettingsFile(session, uri);
                    final JSONObject json = new JSONObject(raw);
                    SettingsCodec.importSettings(json);
                    // Checked after the import and before posting, so a cancelled session does not
                    // post ImportSettingsTask.
                    session.checkCancelled();
                    owner.postIfCurrent(session, new ImportSettingsTask(owner, session, raw, 1));
                } catch (Exception ignored) {
                    owner.postIfCurrent(session, new MainActivityTask(owner, 0));
                }
                break;
            }
        }
    }
}
