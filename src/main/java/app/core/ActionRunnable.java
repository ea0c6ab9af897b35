/*
 * Runs one numbered main-screen action against the host's activity: picking a document in one of
 * two modes, showing a capture guide dialog, opening overlay settings, launching another app by
 * package name, exporting a diagnostic text file, or toggling recognition capture. Each listed
 * case returns right after its work, so the default branch runs only for indices other than 0
 * through 6, negative ones included. Case 5 reads the capture service's static running and paused
 * flags and the activity's capture flow, then asks the view to redraw from those same sources.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.cymetia.recognition.prototype.CaptureService;
import com.cymetia.recognition.prototype.MainActivity;

// Runs one of the main screen actions chosen by index.
public final class ActionRunnable implements Runnable {
    /**
     * Index chosen in run(); 0 through 6 each have a branch, and any other value restarts the
     * capture service.
     */
    public final int action;
    public final ViewFactory host;

    public ActionRunnable(ViewFactory host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Actions 0 and 1 differ only in this boolean: true for 0, false for 1.
                MainActivity.launchDocumentPicker(host.activity, true);
                return;
            case 1:
                MainActivity.launchDocumentPicker(host.activity, false);
                return;
            case 2:
                // screen-capture authorization guide.
                MainActivity owner = host.activity;
                // The dialog only informs; its positive button has a null listener, so tapping it
                // just dismisses the dialog.
                new AlertDialogBuilder(owner).setTitle("\u5c4f\u5e55\u91c7\u96c6")
                        .setMessage("\u70b9\u51fb\u9996\u9875\u201c\u5f00\u59cb\u8bc6\u522b\u201d\uff0c\u6309\u7cfb\u7edf\u63d0\u793a\u5141\u8bb8\u5171\u4eab\u5c4f\u5e55\uff1b\u82e5\u63d0\u4f9b\u5355\u4e2a\u5e94\u7528\u9009\u9879\uff0c\u53ef\u9009\u62e9\u4e09\u89d2\u6d32\u884c\u52a8\u3002\u7136\u540e\u8fdb\u5165\u6e38\u620f\uff0c\u6253\u5f00\u80cc\u5305\u67e5\u770b\u6807\u6ce8\u3002\n\n\u7ed3\u675f\u91c7\u96c6\u3001\u9501\u5c4f\u6216\u7cfb\u7edf\u7ec8\u6b62\u5171\u4eab\u540e\uff0c\u518d\u6b21\u5f00\u59cb\u9700\u8981\u91cd\u65b0\u786e\u8ba4\u3002\u65e0\u9700\u5f00\u542f\u65e0\u969c\u788d\uff0c\u4e5f\u65e0\u9700\u5b89\u88c5\u91c7\u96c6\u7ec4\u4ef6\u3002\u622a\u56fe\u4ec5\u5728\u672c\u673a\u5904\u7406\u3002")
                        .setPositiveButton("\u77e5\u9053\u4e86", null).show();
                return;
            case 3:
                host.openOverlaySettings();
                return;
            case 6:
                // Launch the game.
                Context context = host.activity;
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher entry, and the next branch handles that case with a toast.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.tencent.tmgp.dfm");
                if (launch == null) {
                    DialogShower.showToast(context, 1, "\u672a\u627e\u5230\u4e09\u89d2\u6d32\u884c\u52a8\uff0c\u8bf7\u5148\u5b89\u88c5\u6e38\u620f\u3002");
                } else {
                    try {
                        context.startActivity(launch);
                    } catch (ActivityNotFoundException | SecurityException exception) {
                        DialogShower.showToast(context, 1, "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u4e09\u89d2\u6d32\u884c\u52a8\uff0c\u8bf7\u4ece\u624b\u673a\u684c\u9762\u542f\u52a8\u3002");
                    }
                }
                return;
            case 4:
                // diagnostic export.
                MainActivity owner2 = host.activity;
                try {
                    // Opens the system save-file screen for a plain-text document with a suggested
                    // title; the chosen location comes back to the activity's result callback
                    // under request code 105.
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").setType("text/plain")
                            .addCategory("android.intent.category.OPENABLE")
                            .putExtra("android.intent.extra.TITLE", "\u6e38\u620f\u8bc6\u522b\u52a9\u624b-\u8bca\u65ad.txt");
                    owner2.startActivityForResult(intent, 105);
                } catch (ActivityNotFoundException exception) {
                    owner2.showMessage("\u6b64\u8bbe\u5907\u65e0\u6cd5\u6253\u5f00\u6587\u4ef6\u4fdd\u5b58\u754c\u9762\u3002");
                }
                return;
            case 5:
                // capture toggle: resume when paused, start when idle, otherwise cancel.
                if (CaptureService.running && CaptureService.paused) {
                    host.activity.startService(new Intent(host.activity, CaptureService.class).setAction("com.cymetia.recognition.prototype.RESUME"));
                } else if (CaptureService.running || host.activity.captureFlow.isActive()
                        || host.activity.startInProgress) {
                    host.activity.cancelStart();
                } else {
                    host.activity.startRecognition(2);
                }

                // The flags are read again after the branch rather than reusing the values tested
                // above, so the view is refreshed with whatever state they hold now.
                host.activity.view.refreshState(CaptureService.running, host.activity.captureFlow.isActive());
                return;
            default:
                // Reached for any action index outside 0 through 6.
                host.restartCaptureService();
        }
    }
}
