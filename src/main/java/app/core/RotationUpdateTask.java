/*
 * Applies a new capture size and rotation to a CaptureService's virtual display, replacing its
 * ImageReader and restarting the capture loop. It does nothing when the service is destroyed or
 * has no display. It also does nothing when the task belongs to another session or the values
 * already match.
 */
package app.core;

import android.media.ImageReader;

import com.cymetia.recognition.prototype.CaptureService;

public final class RotationUpdateTask implements Runnable {
    public final CaptureService captureService;
    public final Triplet callback;
    public final int width;
    public final int height;
    public final int rotation;

    public RotationUpdateTask(CaptureService captureService, Triplet callback, int width, int height, int rotation) {
        this.captureService = captureService;
        this.callback = callback;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    @Override
    public final void run() {
        final CaptureService captureService = this.captureService;
        final Triplet callback = this.callback;
        final int width = this.width;
        final int height = this.height;
        final int rotation = this.rotation;
        if (captureService.destroyed || captureService.virtualDisplay == null) return;
        // Skip the request when the capture session it was posted for is no longer the current one.
        synchronized (captureService.sizePolicy) {
            if (callback == null
                || !callback.equalsValues((Triplet) captureService.sizePolicy.secondary)) return;
        }
        // Equal width, height and rotation mean the display already matches, so no reader is
        // replaced.
        if (width == captureService.screenWidth && height == captureService.screenHeight
            && rotation == captureService.rotation) {
            return;
        }
        try {
            // The old reader stays open until the display points at the new one, so the display
            // never writes into a closed surface.
            final ImageReader oldReader = captureService.imageReader;
            captureService.screenWidth = width;
            captureService.screenHeight = height;
            captureService.rotation = rotation;
            captureService.updateDisplaySize();
            captureService.imageReader = captureService.createImageReader(width, height);
            // The surface is detached during resize, and the new reader, built at the new size, is
            // attached afterwards. This keeps frames of the new size out of the old reader.
            captureService.virtualDisplay.setSurface(null);
            captureService.virtualDisplay.resize(captureService.screenWidth, captureService.screenHeight,
                captureService.getResources().getConfiguration().densityDpi);
            captureService.virtualDisplay.setSurface(captureService.imageReader.getSurface());
            if (oldReader != null) oldReader.close();
            CaptureService.statusText = "屏幕方向已更新，等待新画面。";
            // Removing pending captures first leaves a single captureTask queued, 250 ms after the
            // change.
            captureService.handler.removeCallbacks(captureService.captureTask);
            captureService.handler.postDelayed(captureService.captureTask, 250L);
        } catch (RuntimeException problem) {
            captureService.reportFailure("屏幕方向更新失败", problem);
        }
    }
}
