/*
 * Back-gesture callback whose payload type depends on kind: kind 0 treats it as the MainActivity,
 * and any other kind runs it as a Runnable.
 */
package app.core;

import android.window.OnBackInvokedCallback;

import com.cymetia.recognition.prototype.MainActivity;

public final class BackNavigationCallback implements OnBackInvokedCallback {
    public final Object payload;

    public final int kind;

    public BackNavigationCallback(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onBackInvoked() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity)this.payload;
                MainScreen current = activity.view;
                // The activity finishes when no screen is shown or the current screen does not
                // consume the back event.
                if (current == null || !current.handleBack()) {
                    activity.finish();
                }
            }
            break;
            default:
                ((Runnable)this.payload).run();
        }
    }
}
