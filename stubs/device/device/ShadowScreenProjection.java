/*
 * Robolectric shadow standing in for a MediaProjection of the device's screen: it makes virtual
 * displays that deliver the named screenshot (ShadowScreenVirtualDisplay) and tells its callbacks
 * when it stops.
 */
package device;

import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaProjection.class)
public class ShadowScreenProjection {
    @RealObject
    private MediaProjection realProjection;
    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();
    private final List<VirtualDisplay> displays = new ArrayList<>();
    public boolean stopped;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl) {
    }

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
    }

    @Implementation
    protected synchronized void registerCallback(MediaProjection.Callback callback, Handler handler) {
        if (callback == null) throw new NullPointerException("callback should not be null");
        callbacks.put(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected synchronized void unregisterCallback(MediaProjection.Callback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        synchronized (this) {
            if (stopped) throw new SecurityException("media projection has stopped");
            if (callbacks.isEmpty()) {
                throw new IllegalStateException("Must register a callback before starting capture");
            }
        }
        VirtualDisplay display = ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ClassParameter.from(DisplayManagerGlobal.class, null),
                ClassParameter.from(Display.class, null),
                ClassParameter.from(IVirtualDisplayCallback.class, null),
                ClassParameter.from(Surface.class, surface));
        ShadowScreenVirtualDisplay shadow = Shadow.extract(display);
        shadow.start(surface, width, height, dpi);
        synchronized (this) {
            displays.add(display);
        }
        return display;
    }

    @Implementation
    protected void stop() {
        List<Map.Entry<MediaProjection.Callback, Handler>> toTell;
        List<VirtualDisplay> toRelease;
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            toTell = new ArrayList<>(callbacks.entrySet());
            toRelease = new ArrayList<>(displays);
            displays.clear();
        }
        for (VirtualDisplay display : toRelease) display.release();
        for (Map.Entry<MediaProjection.Callback, Handler> e : toTell) {
            MediaProjection.Callback cb = e.getKey();
            e.getValue().post(cb::onStop);
        }
    }

    /** The first display that is still open, or null. */
    public synchronized VirtualDisplay display() {
        return displays.isEmpty() ? null : displays.get(0);
    }
}
