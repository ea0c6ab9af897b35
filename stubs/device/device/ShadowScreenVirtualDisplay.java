/*
 * Robolectric shadow standing in for a virtual display mirroring the device's screen: while it has
 * a surface it draws the named screenshot (ScreenDevice) into it every frame interval.
 */
package device;

import android.hardware.display.VirtualDisplay;
import android.os.SystemClock;
import android.view.Surface;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VirtualDisplay.class)
public class ShadowScreenVirtualDisplay {
    private static final ScheduledExecutorService PUMP = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ScreenDevicePump");
        t.setDaemon(true);
        return t;
    });

    @RealObject
    private VirtualDisplay realDisplay;
    private volatile Surface surface;
    private volatile int width;
    private volatile int height;
    private volatile int densityDpi;
    private ScheduledFuture<?> pump;
    public volatile long framesDelivered;
    public volatile String lastError;

    /** Called once the display exists: starts delivering frames into the surface. */
    public synchronized void start(Surface surface, int width, int height, int densityDpi) {
        this.surface = surface;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        if (pump == null) {
            long interval = Math.max(1L, ScreenDevice.getFrameIntervalMs());
            pump = PUMP.scheduleWithFixedDelay(this::deliverFrame, 0L, interval, TimeUnit.MILLISECONDS);
        }
    }

    private void deliverFrame() {
        try {
            ShadowScreenImageReader reader = ShadowScreenImageReader.forSurface(surface);
            if (reader == null) return;
            // The reader's size is the size of the buffers the display renders into.
            int w = reader.width();
            int h = reader.height();
            byte[] rgba = ScreenDevice.frame(w, h);
            if (rgba == null) return;
            reader.deliver(rgba, w, h, SystemClock.elapsedRealtimeNanos());
            framesDelivered++;
        } catch (Throwable e) {
            lastError = e.toString();
        }
    }

    @Implementation
    protected void setSurface(Surface surface) {
        this.surface = surface;
        ReflectionHelpers.setField(realDisplay, "mSurface", surface);
    }

    @Implementation
    protected void resize(int width, int height, int densityDpi) {
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
    }

    @Implementation
    protected synchronized void release() {
        if (pump != null) {
            pump.cancel(false);
            pump = null;
        }
        surface = null;
        ReflectionHelpers.setField(realDisplay, "mSurface", null);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int densityDpi() {
        return densityDpi;
    }
}
