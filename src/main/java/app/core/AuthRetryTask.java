/*
 * Runs off the main thread: refreshes the entitlement session, loads the installed protected model
 * or updates it when loading fails, then posts the outcome to the activity's main handler.
 */
package app.core;

import com.cymetia.recognition.prototype.MainActivity;

public final class AuthRetryTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final long requestId;

    public AuthRetryTask(MainActivity activity, long requestId, int mode) {
        this.activity = activity;
        this.requestId = requestId;
        this.mode = mode;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String authorizationError = "未能取得有效识别授权，请检查账号授权和网络后重试。";
        try {
            EntitlementManager.getInstance(activity).refreshSession();
            if (!ProtectedModelManager.getInstance(activity).loadInstalledModel()) {
                ProtectedModelManager.getInstance(activity).updateModel();
            }
            // Reached only when the refresh and the load or update all succeed; a null error tells
            // ActivityUpdateTask the attempt worked.
            authorizationError = null;
        } catch (Exception ignored) {
            // the default error message is reported
        }
        // Posting keeps UI work on the main thread; requestId and mode pass through unchanged so
        // the result can be matched to its request.
        activity.mainHandler.post(new ActivityUpdateTask(activity, this.requestId, authorizationError, this.mode));
    }
}
