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
        // Only display 0, the default display, is watched, and nothing happens while the service
        // is stopping. The layout is reapplied only when size or rotation differs from the last
        // applied values, because this callback can fire repeatedly.
        if (displayId == 0 && !this.service.stopping) {
            Point size = this.service.getDisplaySize();
            int rotation = this.service.getDisplayRotation();
            if (size.x != this.service.displayWidth || size.y != this.service.displayHeight
                || rotation != this.service.displayRotation) {
                CaptureService svc = this.service;
                svc.applyLayout(svc.layoutPolicy.layoutFor(size.x, size.y, svc.getDisplayRotation()));
            }
        }
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
