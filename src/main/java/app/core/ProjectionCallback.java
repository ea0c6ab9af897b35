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
        CaptureGeometry geometry = service.geometry;
        int density = service.currentDensity();
        CaptureSize changed;
        // Under the geometry lock, latest always takes a valid size. applied changes only when the
        // size differs.
        synchronized (geometry) {
            boolean valid = CaptureGeometry.isValidSize(width, height, density);
            changed = null;
            if (valid) {
                CaptureSize size = new CaptureSize(width, height, density);
                geometry.latest = size;
                if (!size.sameAs((CaptureSize) geometry.applied)) {
                    geometry.applied = size;
                    changed = size;
                }
            }
        }
        // Called outside the lock; changed is null when the size was invalid or unchanged.
        service.applySize(changed);
    }

    @Override
    public final void onCapturedContentVisibilityChanged(boolean visible) {
        // A repeated visibility value is ignored, so the generation is not bumped twice.
        if (this.service.contentVisible == visible) {
            return;
        }
        this.service.contentVisible = visible;
        // Bumping the generation deactivates every ScreenFlowTracker built with the old value.
        this.service.generation.incrementAndGet();
        this.service.invalidateFrames();
        Log.i("DeltaRecognition", "Captured content visibility changed: " + visible);
        OverlayController overlay = this.service.overlay;
        if (overlay != null) {
            overlay.clearOverlay("cleared");
        }
        if (this.service.workHandler != null) {
            if (!this.service.stopping) {
                this.service.workHandler.removeCallbacks(this.service.captureRunnable);
                // Any pending capture is removed first so only one stays queued. It restarts 150
                // ms after becoming visible and 500 ms after being hidden.
                this.service.workHandler.postDelayed(this.service.captureRunnable, visible ? 150L : 500L);
            }
        }
    }

    @Override
    public final void onStop() {
        CaptureService.statusText = "屏幕采集已结束，标注已清空。";
        // When the projection ends, the whole service stops.
        this.service.stopSelf();
    }
}
