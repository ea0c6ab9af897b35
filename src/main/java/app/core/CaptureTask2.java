/*
 * Runs one capture-service action chosen by taskId. Case 0 sets up capture: it validates and
 * records the display geometry, creates an ImageReader and a VirtualDisplay fed by the media
 * projection, builds the recognition engine and starts capture. Case 2 releases those resources
 * again. Other cases refresh overlay labels, check whether recognition is allowed, stop the
 * service, or clear pending state and restart capture. Several cases recheck service.destroyed,
 * because the service can be torn down between posting the task and running it.
 */
package app.core;

import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;

import com.cymetia.recognition.prototype.CaptureService;
import core.CaptureStats;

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
                try {
                    if (!service.destroyed) {
                    MediaProjection projection = service.mediaProjection;
                    if (projection != null) {
                    Point point = service.getScreenSize();
                    MultiPurposeHelper buffers = service.sizePolicy;
                    int width = point.x;
                    int height = point.y;
                    int factor = service.displayRotation();
                    Triplet triplet;
                    // Validation, the size update and the read of secondary happen under one lock
                    // on sizePolicy, so the triplet read back matches the size just written.
                    synchronized (buffers) {
                    if (!MultiPurposeHelper.isValidSize(width, height, factor)) {
                    // This exception reaches the catch below and is reported as an initialization
                    // failure.
                    throw new IllegalArgumentException("capture_dimensions");
                }
                    buffers.updateDisplaySize(width, height, factor);
                    triplet = (Triplet) buffers.secondary;
                }
                    // Width, height and rotation come from the policy's triplet, not straight from
                    // the screen point, so the reader and the display share that size.
                    service.screenWidth = triplet.first;
                    service.screenHeight = triplet.second;
                    service.rotation = triplet.third;
                    CaptureStats diagnostics = CaptureService.stats;
                    String geometry = service.sizePolicy.describeState();
                    // The stats object is static and shared, so the geometry string is written
                    // under its lock.
                    synchronized (diagnostics) {
                    diagnostics.captureGeometry = geometry;
                }
                    // The reader must exist before the display, because the display renders into
                    // the reader's surface; display callbacks go to service.handler.
                    service.imageReader = service.createImageReader(service.screenWidth, service.screenHeight);
                    service.virtualDisplay = projection.createVirtualDisplay(
                        "DeltaLootLocalCapture",
                        service.screenWidth,
                        service.screenHeight,
                        service.getResources().getConfiguration().densityDpi,
                        16,
                        service.imageReader.getSurface(),
                        null,
                        service.handler
                    );
                    service.engine = new RecognitionEngine(service);
                    // Destroyed is checked again after setup. The start timeout is cancelled and
                    // capture started only on this path, so a failed setup leaves the timeout in
                    // place.
                    if (!service.destroyed) {
                    CaptureService.statusText = "\u8bc6\u522b\u5df2\u5f00\u542f\uff0c\u8bf7\u6253\u5f00\u5c40\u5185\u80cc\u5305\u6216\u4ed3\u5e93\u7269\u54c1\u533a\u3002";
                    service.handler.removeCallbacks(service.startTimeout);
                    service.startCaptureIfReady();
                }
                }
                }
                } catch (Exception exc) {
                    // Failures that arrive after the service is destroyed are dropped without a
                    // report.
                    if (!service.destroyed) service.reportFailure("\u672c\u673a\u8bc6\u522b\u521d\u59cb\u5316\u5931\u8d25", exc);
                }
                return;
            }
            case 1: {
                CaptureService service = this.service;
                if (!service.destroyed) {
                FrameSource controller = service.overlay;
                // Labels are refreshed only when the overlay is visible and attached and its
                // current price signature differs from the stored one.
                if (controller != null && controller.visible && controller.overlayAdded && !controller.overlayView.buildPriceSignature().equals(controller.overlayView.signature)) {
                controller.refreshLabels();
            }
            }
                return;
            }
            // Teardown clears pending state, then releases the display, the reader and the engine.
            // Each reference is nulled after release, so running this case again skips them.
            case 2: {
                CaptureService service = this.service;
                service.clearPendingState();
                service.frameUnpacker.close();
                VirtualDisplay display = service.virtualDisplay;
                if (display != null) { display.release(); service.virtualDisplay = null; }
                ImageReader reader = service.imageReader;
                if (reader != null) { reader.close(); service.imageReader = null; }
                if (service.engine != null) { service.engine.close(); service.engine = null; }
                // quitSafely lets messages already due on the capture thread finish before the
                // looper stops.
                service.handlerThread.quitSafely();
                return;
            }
            case 3: {
                CaptureService service = this.service;
                // The permission check runs only while the service is alive and capture is
                // running.
                if (!service.destroyed && CaptureService.running) service.checkRecognitionAllowed();
                return;
            }
            case 4: {
                CaptureService service = this.service;
                FrameSource controller = service.overlay;
                // Clears the overlay with a revoked-access reason and removes the floating
                // controls before stopping the service.
                if (controller != null) controller.clearOverlay("production_access_revoked");
                FloatingControls controls = service.floatingControls;
                if (controls != null) controls.destroy();
                service.stopSelf();
                return;
            }
            case 5: {
                this.service.stopSelf();
                return;
            }
            case 6: {
                this.service.startCaptureIfReady();
                return;
            }
            case 7: {
                CaptureService service = this.service;
                // Reposts case 3 onto mainHandler, so the recognition check runs on that handler's
                // thread, not the current one.
                service.mainHandler.post(new CaptureTask2(service, 3));
                return;
            }
            case 8: {
                CaptureService service = this.service;
                // Pending state is always cleared, but capture restarts only when the service is
                // neither destroyed nor paused.
                service.clearPendingState();
                if (!service.destroyed && !CaptureService.paused) {
                service.startCaptureIfReady();
            }
                return;
            }
            default: {
                CaptureService service = this.service;
                service.clearPendingState();
                // Any other taskId also cancels the start timeout before restarting capture.
                service.handler.removeCallbacks(service.startTimeout);
                if (!service.destroyed) service.startCaptureIfReady();
                return;
            }
        }
    }
}
