/*
 * Handles a new frame under the capture's lock. If capture is allowed and the listener is still
 * registered, it clears the listener, advances lastDeliveredTime and schedules work with zero
 * delay.
 */
package app.core;

import android.media.ImageReader;

public final class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {
    public final ProjectionCapture owner;

    public ImageAvailableHandler(ProjectionCapture capture) { owner = capture; }

    @Override
    public void onImageAvailable(ImageReader reader) {
        synchronized (owner.lock) {
            if (!owner.canCapture() || !owner.listenerRegistered) return;
            owner.clearListener();
            owner.lastDeliveredTime++;
            owner.scheduleDelayed(0);
        }
    }
}
