/*
 * Runs a step of the QQ login screen, resetting exchangeStarted and then either opening an
 * authorization URL in a browser (mode 0) or showing a status message (any other mode). The
 * urlOrMessage field holds the URL or the message text depending on the mode. Both paths skip UI
 * work when the activity is finishing.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.cymetia.recognition.prototype.QqLoginActivity;

public final class QqLoginBrowserTask implements Runnable {
    public final int mode;
    public final QqLoginActivity activity;
    public final String urlOrMessage;

    public QqLoginBrowserTask(QqLoginActivity activity, String urlOrMessage, int type) {
        this.mode = type;
        this.activity = activity;
        this.urlOrMessage = urlOrMessage;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                String url = this.urlOrMessage;
                QqLoginActivity act = this.activity;
                // exchangeStarted is cleared before the finishing check, so it is reset even if
                // the activity is closing.
                act.exchangeStarted = false;
                if (!act.isFinishing()) {
                    act.statusView.setText("请在浏览器中完成 QQ 授权。");
                    try {
                        // CATEGORY_BROWSABLE limits the match to activities that can be opened
                        // from a link. If none exists, startActivity throws
                        // ActivityNotFoundException, which is caught below to show an error text
                        // instead.
                        Intent browserIntent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse(url))
                            .addCategory(Intent.CATEGORY_BROWSABLE);
                        act.startActivity(browserIntent);
                    } catch (ActivityNotFoundException ex) {
                        act.statusView.setText("未找到可打开登录页面的浏览器。");
                    }
                }
                return;
            default:
                QqLoginActivity target = this.activity;
                target.exchangeStarted = false;
                if (!target.isFinishing()) {
                    target.statusView.setText(this.urlOrMessage);
                }
        }
    }
}
