/*
 * Watches display changes for CaptureService and reacts only when the size or rotation differs
 * from what the service last recorded. In that case the new values pass through
 * sizePolicy.updateDisplaySize and the result is applied to the service.
 */
package app.core;

import android.graphics.Point;
import android.hardware.display.DisplayManager;

import com.cymetia.recognition.prototype.CaptureService;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final CaptureService service;

    public DisplayChangeListener(CaptureService svc) {
        this.service = svc;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        // Only display 0, the default display, is handled, and nothing runs once the service has
        // been destroyed.
        if (displayId == 0 && !this.service.destroyed) {
            Point size = this.service.getScreenSize();
            int rotation = this.service.displayRotation();
            if (size.x != this.service.screenWidth || size.y != this.service.screenHeight
                || rotation != this.service.rotation) {
                CaptureService svc = this.service;
                // The rotation is read again here for updateDisplaySize.
                svc.applyDisplaySize(svc.sizePolicy.updateDisplaySize(size.x, size.y, svc.displayRotation()));
            }
        }
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
