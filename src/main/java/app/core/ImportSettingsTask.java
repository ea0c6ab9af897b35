/*
 * Two-step runnable for importing display preferences, chosen by action: any non-zero action shows
 * a confirmation dialog whose import button leads to ChatClickListener, and action 0 performs the
 * import itself. The import checks the DocumentSession for cancellation before and after applying
 * preferences, nudges a running CaptureService to reload them, and posts the result only while the
 * session is still current.
 */
package app.core;

import android.content.Intent;

import com.cymetia.recognition.prototype.CaptureService;
import com.cymetia.recognition.prototype.MainActivity;

public final class ImportSettingsTask implements Runnable {

    public final MainActivity activity;

    public final String target;

    public final DocumentSession session;

    public final int action;

    public ImportSettingsTask(MainActivity activity, DocumentSession session, String target, int action) {
        this.action = action;
        this.activity = activity;
        this.session = session;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                MainActivity activity = this.activity;
                DocumentSession session = this.session;
                String source = this.target;
                try {
                    session.checkCancelled();
                    ApiUtil.importPreferences(activity.getApplicationContext(), source);
                    session.checkCancelled();
                    // A running capture service is sent an intent with the preferences action; a
                    // RuntimeException from startService is swallowed so the import still reports
                    // success.
                    if (CaptureService.running) {
                        try {
                            activity.getApplicationContext().startService(new Intent(activity.getApplicationContext(), CaptureService.class).setAction("com.cymetia.recognition.prototype.PREFERENCES"));
                        } catch (RuntimeException ignored) {}
                    }
                    activity.postIfCurrent(session, new MainActivityTask(activity, 4));
                } catch (Exception error) {
                    // Any exception posts task 5 in place of the success task 4, again only when
                    // the session is still current.
                    activity.postIfCurrent(session, new MainActivityTask(activity, 5));
                }
                break;
            }
            default: {
                MainActivity activity = this.activity;
                new AlertDialogBuilder(activity)
                        .setTitle("导入显示设置")
                        .setMessage("将更新文件中的显示偏好。账号、系统权限和使用统计选择保持当前设置。")
                        .setNegativeButton("取消", new DialogClickHandler(this.session, 2))
                        .setPositiveButton("导入", new ChatClickListener(activity, this.session, this.target, 0)).show();
            }
        }
    }
}
