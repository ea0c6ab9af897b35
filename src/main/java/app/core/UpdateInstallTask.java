/*
 * Runnable for the two steps of installing a downloaded update; which constructor is used, told
 * apart only by argument order, sets the mode.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;

/**
 * Mode 0 builds the install intent on the running thread, leaves it null if building throws, and
 * posts an UpdateTask to the UI thread. Mode 1 clears installingUpdate before the disposed check,
 * so the flag resets even on a closed screen, then shows a message when unverified or the ready
 * prompt otherwise.
 */
public final class UpdateInstallTask implements Runnable { public final MainScreen host; public final UpdateManifest2 request; public final boolean verified; public final int mode; public UpdateInstallTask(MainScreen host, UpdateManifest2 request, boolean verified) { mode = 0; this.host = host; this.request = request; this.verified = verified; } public UpdateInstallTask(MainScreen host, boolean verified, UpdateManifest2 request) { mode = 1; this.host = host; this.verified = verified; this.request = request; } public void run() { switch(mode){case 0: { UpdateManifest2 r = this.request; MainScreen host = this.host; Activity a = host.activity; Intent intent = null; try { intent = new ApiClient(a).buildInstallIntent(r); } catch (Exception ignored) {} a.runOnUiThread(new UpdateTask(host, intent, verified, r)); return; } default: {host.installingUpdate = false; if (host.disposed) return; if (!verified) { host.showMessage("\u4e0b\u8f7d\u672a\u5b8c\u6210", "\u5b89\u88c5\u5305\u672a\u901a\u8fc7\u5b8c\u6574\u6821\u9a8c\u6216\u7f51\u7edc\u4e2d\u65ad\uff0c\u5f53\u524d\u7248\u672c\u4fdd\u6301\u53ef\u7528\u3002"); } else host.showUpdateReady(request);}}}
}
