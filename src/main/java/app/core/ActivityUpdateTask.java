/*
 * Applies the result of a start request to the main activity, unless the activity is finishing,
 * destroyed, or has moved on to a newer request serial. An error is shown as a message; otherwise
 * the value is stored and the start flow resumes at once if the activity is resumed.
 */
package app.core;

import com.cymetia.recognition.prototype.MainActivity;

public final class ActivityUpdateTask implements Runnable {
    public final int value;
    public final long requestId;
    public final MainActivity activity;
    public final String error;

    public ActivityUpdateTask(MainActivity activity, long requestId, String error, int value) {
        this.activity = activity;
        this.requestId = requestId;
        this.error = error;
        this.value = value;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed() || requestId != activity.requestSerial) return;
        activity.startInProgress = false;
        if (error != null) { activity.showMessage(error); return; }
        activity.pendingAuthCheck = value;
        // The value is cleared before resuming so it is consumed once; when the activity is not
        // resumed, it stays in pendingAuthCheck.
        if (activity.resumed) { activity.pendingAuthCheck = 0; activity.resumeStartFlow(); }
    }
}
