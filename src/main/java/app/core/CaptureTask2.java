package app.core;

import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;

import com.cymetia.recognition.prototype.CaptureService;

/**
 * One Runnable serves several service callbacks, chosen by taskId.
 */
public final class CaptureTask2 implements Runnable {
    public final int taskId;
    public final CaptureService service;

    public CaptureTask2(CaptureService service, int taskId) {
        this.taskId = taskId;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                CaptureService service = this.service;
                String tag = CaptureService.TAG;
                try {
                    // Setup is skipped if the service is already destroyed or has no projection.
                    if (!service.destroyed) {
                    MediaProjection projection = service.projection;
                    if (projection != null) {
                    Point point = service.captureSize();
                    MatBuffers buffers = service.buffers;
                    int width = point.x;
                    int height = point.y;
                    int factor = service.captureFactor();
                    Triplet triplet;
                    // Size validation, selection and reading the selected triplet happen under one
                    // buffers lock, so the three values are consistent.
                    synchronized (buffers) {
                    if (!MatBuffers.isValidSize(width, height, factor)) {
                    // Caught below and reported as an initialization error.
                    throw new IllegalArgumentException("capture_dimensions");
                }
                    buffers.selectSize(width, height, factor);
                    triplet = (Triplet) buffers.secondary;
                }
                    // Frame dimensions come from the selected buffer size, not the raw
                    // captureSize.
                    service.frameWidth = triplet.first;
                    service.frameHeight = triplet.second;
                    service.frameFactor = triplet.third;
                    CaptureDiagnostics diagnostics = CaptureService.diagnostics;
                    String geometry = service.buffers.describeState();
                    // diagnostics is static and shared, so the write is made under its lock.
                    synchronized (diagnostics) {
                    diagnostics.captureGeometry = geometry;
                }
                    // The reader must exist first, because its surface is the virtual display's
                    // output.
                    service.imageReader = service.createImageReader(service.frameWidth, service.frameHeight);
                    service.virtualDisplay = projection.createVirtualDisplay(
                        "DeltaLootLocalCapture",
                        service.displayWidth,
                        service.displayHeight,
                        service.getResources().getConfiguration().densityDpi,
                        16,
                        service.imageReader.getSurface(),
                        null,
                        service.backgroundHandler
                    );
                    service.recognitionEngine = new RecognitionEngine(service);
                    // Re-checked because teardown may have run during setup. Only then is the
                    // start timeout cancelled and status published.
                    if (!service.destroyed) {
                    CaptureService.statusText = "\u8bc6\u522b\u5df2\u5f00\u542f\uff0c\u8bf7\u6253\u5f00\u5c40\u5185\u80cc\u5305\u6216\u4ed3\u5e93\u7269\u54c1\u533a\u3002";
                    service.backgroundHandler.removeCallbacks(service.startTimeout);
                    service.refresh();
                }
                }
                }
                } catch (Exception exc) {
                    // Errors after destruction are not reported.
                    if (!service.destroyed) service.reportError("\u672c\u673a\u8bc6\u522b\u521d\u59cb\u5316\u5931\u8d25", exc);
                }
                return;
            }
            case 1: {
                CaptureService service = this.service;
                if (!service.destroyed) {
                OverlayController controller = service.overlay;
                // Relabels only when the overlay is visible and attached and its snapshot has
                // changed since the last one.
                if (controller != null && controller.visible && controller.overlayAdded && !controller.overlayView.snapshot().equals(controller.overlayView.lastSnapshot)) {
                controller.refreshLabels();
            }
            }
                return;
            }
            case 2: {
                CaptureService service = this.service;
                String tag = CaptureService.TAG;
                // Teardown order: the display is released before the reader whose surface it
                // feeds, and the background thread quits last.
                service.cancelPending();
                service.frameProcessor.close();
                VirtualDisplay display = service.virtualDisplay;
                if (display != null) { display.release(); service.virtualDisplay = null; }
                ImageReader reader = service.imageReader;
                if (reader != null) { reader.close(); service.imageReader = null; }
                if (service.recognitionEngine != null) { service.recognitionEngine.close(); service.recognitionEngine = null; }
                service.backgroundThread.quitSafely();
                return;
            }
            case 3: {
                CaptureService service = this.service;
                if (!service.destroyed && CaptureService.captureEnabled) service.captureNow();
                return;
            }
            case 4: {
                CaptureService service = this.service;
                OverlayController controller = service.overlay;
                if (controller != null) controller.clearOverlay("production_access_revoked");
                FloatingControls controls = service.floatingControls;
                if (controls != null) controls.destroy();
                service.stopSelf();
                return;
            }
            case 5: {
                String tag = CaptureService.TAG;
                this.service.stopSelf();
                return;
            }
            case 6: {
                String tag = CaptureService.TAG;
                this.service.refresh();
                return;
            }
            case 7: {
                CaptureService service = this.service;
                // Reposts task 3 to the main handler, so the capture itself runs on the main
                // thread.
                service.mainHandler.post(new CaptureTask2(service, 3));
                return;
            }
            case 8: {
                CaptureService service = this.service;
                String tag = CaptureService.TAG;
                service.cancelPending();
                // No refresh while paused or destroyed.
                if (!service.destroyed && !CaptureService.paused) {
                service.refresh();
            }
                return;
            }
            default: {
                CaptureService service = this.service;
                String tag = CaptureService.TAG;
                service.cancelPending();
                // Cancels the start timeout before the refresh.
                service.backgroundHandler.removeCallbacks(service.startTimeout);
                if (!service.destroyed) service.refresh();
                return;
            }
        }
    }
}
