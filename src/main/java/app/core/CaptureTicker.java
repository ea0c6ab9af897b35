/*
 * A self-rescheduling Runnable whose kind picks the owner. For kind 0 it ticks every second in
 * CaptureService until the service is destroyed, and while capture runs it may start a session
 * refresh close to expiry. For other kinds it ticks in MainActivity while a view exists, advancing
 * the start flow and refreshing the view. Each loop stops simply by returning without reposting.
 */
package app.core;

import android.content.ContextWrapper;
import android.os.SystemClock;

import com.cymetia.recognition.prototype.CaptureService;
import com.cymetia.recognition.prototype.MainActivity;

public final class CaptureTicker implements Runnable {
    public final int kind;
    public final ContextWrapper owner;

    public CaptureTicker(ContextWrapper contextWrapper, int kind) {
        this.kind = kind;
        this.owner = contextWrapper;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                if (!((CaptureService) this.owner).destroyed && (!CaptureService.running || CaptureService.running)) {
                    if (CaptureService.running) {
                        EntitlementManager entitlementManager = EntitlementManager.getInstance((CaptureService) this.owner);
                        PlayerState playerState = entitlementManager.session;
                        // Uses elapsedRealtime, which keeps counting during deep sleep. For
                        // example, with stepMs 300000 a refresh becomes due once elapsed time
                        // minus endMs reaches 240000.
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        // Refresh shortly before the session runs out, at most once at a time.
                        if (playerState != null && elapsedRealtime - playerState.endMs >= playerState.stepMs - 60000 && elapsedRealtime >= entitlementManager.lastCheckMillis && entitlementManager.refreshing.compareAndSet(false, true)) {
                            // compareAndSet claims the refreshing flag, so no second refresh task
                            // is queued while the flag stays true.
                            entitlementManager.executor.execute(new UiTaskRunner(entitlementManager, 2));
                        }
                    }
                    ((CaptureService) this.owner).handler.postDelayed(this, 1000);
                    return;
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.owner;
                // A null view ends this loop, because nothing is reposted.
                if (mainActivity.view != null) {
                    mainActivity.advanceStartFlow();
                    boolean flowRunning = ((MainActivity) this.owner).captureFlow.isRunning();
                    // busy is true when the capture flow is running or a start is in progress, and
                    // it decides the next delay.
                    boolean busy = true;
                    if (!flowRunning && !((MainActivity) this.owner).startInProgress) {
                        busy = false;
                    }
                    ((MainActivity) this.owner).view.refreshState(CaptureService.running, busy);
                    ((MainActivity) this.owner).mainHandler.postDelayed(this, busy ? 250L : 1000L);
                    return;
                }
                return;
        }
    }
}
