/*
 * Static wrappers over newer platform calls. One reads the projection_result_data extra as an
 * Intent through the typed getParcelableExtra. The other registers a back callback at default
 * priority.
 */
package app.core;

import android.content.Intent;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class ResultCompat {
    public static Object getProjectionResultData(Intent intent) {
        return intent.getParcelableExtra("projection_result_data", Intent.class);
    }

    public static void registerBackCallback(
            OnBackInvokedDispatcher dispatcher,
            OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
