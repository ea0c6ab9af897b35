/*
 * Shows dialogs and toasts unless CaptureService.running is set, in which case it only logs. Shown
 * dialogs go into a weak set, and the last toast is kept so a new one cancels it.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.cymetia.recognition.prototype.CaptureService;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class DialogShower {

    /**
     * Backed by a WeakHashMap, so an entry disappears once nothing else references that dialog.
     */
    public static final Set shownDialogs = Collections.newSetFromMap(new WeakHashMap<>());
    public static Toast lastToast;

    public static void showDialog(Dialog dialog) {

        // A suppressed dialog is neither recorded nor shown.
        if (CaptureService.running) {
            Log.i("RecognitionPrompts", "Dialog suppressed during recognition");
            return;
        }

        shownDialogs.add(dialog);
        dialog.show();
    }

    public static void showToast(Context context, final int duration, String message) {

        if (CaptureService.running) {
            Log.i("RecognitionPrompts", "Toast suppressed during recognition");
            return;
        }

        final Toast toast = lastToast;
        if (toast != null) {
            toast.cancel();
        }

        Toast toast2 = Toast.makeText(context, message, duration);
        lastToast = toast2;
        toast2.show();
    }
}
