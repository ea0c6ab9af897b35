/*
 * Runs a navigation step of the QQ login flow. Mode 0 ends the flow by returning to MainActivity
 * and finishing this activity. Any other mode passes a new explicit QqLoginActivity intent to
 * handleCallback with true. Neither mode does anything visible once the activity is finishing.
 */
package app.core;

import android.content.Intent;

import com.cymetia.recognition.prototype.MainActivity;
import com.cymetia.recognition.prototype.QqLoginActivity;

public final class QqLoginNavigator implements Runnable {
    public final int mode;
    public final QqLoginActivity activity;

    public QqLoginNavigator(QqLoginActivity activity, int type) {
        this.mode = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        QqLoginActivity act = this.activity;
        switch (this.mode) {
            case 0:
                act.exchangeStarted = false;
                if (!act.isFinishing()) {
                    Intent intent = new Intent(act, MainActivity.class);
                    // An existing MainActivity is reused and activities above it are finished.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    act.startActivity(intent);
                    // Calling finish after startActivity removes the login screen from the back
                    // stack, so Back does not return to it.
                    act.finish();
                }
                break;
            default:
                int requestCode = QqLoginActivity.NONE;
                if (!act.isFinishing()) {
                    Intent callbackIntent = new Intent(act, QqLoginActivity.class);
                    act.handleCallback(callbackIntent, true);
                }
        }
    }
}
