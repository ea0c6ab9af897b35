/*
 * Runs one of several UI actions on an activity, picked by the mode given to the constructor. Most
 * modes show a fixed message or toast. Mode 3 reconciles start state with login state, refreshes
 * the main screen and runs a pending recognition start. Mode 6 posts a mode 3 task to the
 * activity's main handler. Mode 7 refreshes the price status, sample preview and overlay. Any mode
 * outside 0 to 7 shows the default message.
 */
package app.core;

import com.cymetia.recognition.prototype.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                {
                    activity.showMessage("\u65e0\u6cd5\u5904\u7406\u6b64\u8bbe\u7f6e\u6587\u4ef6\uff0c\u8bf7\u68c0\u67e5\u6587\u4ef6\u5185\u5bb9\u4e0e\u4fdd\u5b58\u4f4d\u7f6e\u3002");
                    break;
                }
            case 1:
                {
                    // Modes 1 and 2 show toasts that differ in their text and in the second
                    // argument passed to showToast.
                    DialogShower.showToast(activity, 0, "\u8bca\u65ad\u4fe1\u606f\u5df2\u4fdd\u5b58");
                    break;
                }
            case 2:
                {
                    DialogShower.showToast(activity, 1, "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                    break;
                }
            case 3:
                {
                    MainActivity current = activity;
                    // When the user is not logged in, a start in progress or a completed capture
                    // flow is cancelled.
                    if (!AuthManager.getInstance(current).state.loggedIn
                            && (current.startInProgress || current.captureFlow.isComplete())) {
                        current.cancelStart();
                    }
                    MainScreen screen = current.view;
                    if (screen != null) {
                        screen.refresh();
                    }
                    if (current.resumed && AuthManager.getInstance(current).state.loggedIn) {
                        // A pending start runs only while the activity is resumed and the user is
                        // logged in; otherwise it stays queued for a later mode 3 run.
                        int startOrigin = current.pendingStartOrigin;
                        // 0 means no start is pending
                        if (startOrigin != 0) {
                            // Clearing the pending origin before starting keeps a later mode 3 run
                            // from starting the same request again.
                            current.pendingStartOrigin = 0;
                            current.startRecognition(startOrigin);
                        }
                    }
                    break;
                }
            case 4:
                {
                    MainActivity mainActivity = activity;
                    // Switches the screen to page 2 before showing the message.
                    mainActivity.view.setPage(2);
                    mainActivity.showMessage("\u663e\u793a\u8bbe\u7f6e\u5df2\u5bfc\u5165\u3002");
                    break;
                }
            case 5:
                {
                    activity.showMessage("\u8bbe\u7f6e\u4fdd\u5b58\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u5f53\u524d\u663e\u793a\u8bbe\u7f6e\u3002");
                    break;
                }
            case 6:
                {
                    MainActivity source = activity;
                    // Defers the mode 3 work to a later turn of the main handler instead of
                    // running it inline.
                    source.mainHandler.post(new MainActivityTask(source, 3));
                    break;
                }
            case 7:
                {
                    MainScreen screen = activity.view;
                    // An absent or disposed screen is skipped. The status label and preview may be
                    // null, but the overlay controller is always refreshed.
                    if (screen != null && !screen.disposed) {
                        if (screen.priceStatus != null) {
                            screen.priceStatus.setText(
                                    PriceSyncManager.getInstance(screen.activity).getStatusText());
                        }
                        if (screen.samplePreview != null) {
                            screen.samplePreview.invalidate();
                        }
                        screen.overlayController.refreshView();
                    }
                    break;
                }
            default:
                activity.showMessage("\u663e\u793a\u8bbe\u7f6e\u5df2\u5bfc\u51fa\u3002\u6b63\u5f0f\u7248\u4e2d\u53ef\u9009\u62e9\u6b64\u6587\u4ef6\u5bfc\u5165\u3002");
                break;
        }
    }
}
