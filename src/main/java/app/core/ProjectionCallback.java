/*
 * MediaProjection callback that keeps a CaptureService in step with the captured content: resizes
 * update the shared size policy, visibility changes restart capture under a new epoch, and
 * stopping the projection stops the service.
 */
package app.core;

import android.media.projection.MediaProjection;
import android.util.Log;

import com.cymetia.recognition.prototype.CaptureService;

public final class ProjectionCallback extends MediaProjection.Callback {

    public final CaptureService service;

    public ProjectionCallback(CaptureService service) {
        this.service = service;
    }

    @Override
    public final void onCapturedContentResize(int width, int height) {
        CaptureService service = this.service;
        MultiPurposeHelper geometry = service.sizePolicy;
        int density = service.displayRotation();
        Triplet changed;
        synchronized (geometry) {
            boolean valid = MultiPurposeHelper.isValidSize(width, height, density);
            changed = null;
            if (valid) {
                Triplet size = new Triplet(width, height, density);
                geometry.primary = size;
                // primary takes every valid size, but secondary and the changed value move only
                // when the values differ, so a repeated size passes null to applyDisplaySize,
                // which runs outside the lock.
                if (!size.equalsValues((Triplet) geometry.secondary)) {
                    geometry.secondary = size;
                    changed = size;
                }
            }
        }
        service.applyDisplaySize(changed);
    }

    @Override
    public final void onCapturedContentVisibilityChanged(boolean visible) {
        if (this.service.captureContentVisible == visible) {
            return;
        }
        this.service.captureContentVisible = visible;
        // Bumping the epoch makes trackers created for the earlier epoch report inactive, since
        // ScreenFlowTracker.isActive compares their generation with it.
        this.service.epoch.incrementAndGet();
        this.service.releaseCapture();
        Log.i("DeltaRecognition", "Captured content visibility changed: " + visible);
        FrameSource overlay = this.service.overlay;
        if (overlay != null) {
            overlay.clearOverlay("cleared");
        }
        if (this.service.handler != null) {
            if (!this.service.destroyed) {
                this.service.handler.removeCallbacks(this.service.captureTask);
                // Capture restarts after 150 ms when content becomes visible and after 500 ms when
                // it is hidden; removing the pending task first leaves only one scheduled.
                this.service.handler.postDelayed(this.service.captureTask, visible ? 150L : 500L);
            }
        }
    }

    @Override
    public final void onStop() {
        CaptureService.statusText = "屏幕采集已结束，标注已清空。";
        this.service.stopSelf();
    }
}
