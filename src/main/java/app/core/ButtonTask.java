/*
 * Saves the QQ login consent and reports the result, with kind choosing the step: kind 0 writes an
 * encrypted record of the accepted version and the current time, then posts navigation on success
 * or a kind-1 copy of itself on failure.
 */
package app.core;

import android.widget.Button;

import com.cymetia.recognition.prototype.QqLoginActivity;

import org.json.JSONObject;

public final class ButtonTask implements Runnable {
    public final int kind;
    public final QqLoginActivity owner;
    public final Button button;

    public ButtonTask(QqLoginActivity qqLoginActivity, Button button, int kind) {
        this.kind = kind;
        this.owner = qqLoginActivity;
        this.button = button;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Button button = this.button;
        QqLoginActivity qqLoginActivity = this.owner;
        switch (this.kind) {
            case 0:
                try {
                    new MultiPurposeHelper(qqLoginActivity, "qq-consent").saveEncrypted(new JSONObject().put("version", "android-privacy-v1").put("accepted_at", System.currentTimeMillis()));
                    qqLoginActivity.runOnUiThread(new QqLoginNavigator(qqLoginActivity, 1));
                    return;
                } catch (Exception ignored) {
                    // Reposting as kind 1 through runOnUiThread makes the status text and button
                    // change run on the UI thread.
                    qqLoginActivity.runOnUiThread(new ButtonTask(qqLoginActivity, button, 1));
                    return;
                }
            default:
                qqLoginActivity.statusView.setText("无法保存授权选择，请重试。");
                // Re-enabling lets the user press the button again after the failed save.
                button.setEnabled(true);
                return;
        }
    }
}
