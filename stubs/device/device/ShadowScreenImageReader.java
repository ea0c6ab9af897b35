/*
 * Robolectric shadow standing in for ImageReader's native side: the reader's surface receives the
 * virtual display's frames (ScreenFrame), acquireLatestImage hands out the newest one and the
 * image-available listener is told on its handler.
 */
package device;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ImageReader.class)
public class ShadowScreenImageReader {
    private static final Map<Surface, ShadowScreenImageReader> BY_SURFACE =
            Collections.synchronizedMap(new IdentityHashMap<>());

    @RealObject
    private ImageReader realReader;
    private Surface surface;
    private final ArrayDeque<Image> queue = new ArrayDeque<>();
    private ImageReader.OnImageAvailableListener listener;
    private Handler listenerHandler;
    private boolean closed;

    /** The reader whose surface this is, or null. */
    public static ShadowScreenImageReader forSurface(Surface surface) {
        return surface == null ? null : BY_SURFACE.get(surface);
    }

    @Implementation
    protected synchronized Surface getSurface() {
        if (surface == null && !closed) {
            surface = new Surface();
            BY_SURFACE.put(surface, this);
        }
        return surface;
    }

    @Implementation
    protected synchronized void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler handler) {
        listener = l;
        listenerHandler = l == null ? null
                : handler != null ? handler : new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        Image latest = null;
        while (!queue.isEmpty()) {
            if (latest != null) latest.close();
            latest = queue.pollFirst();
        }
        return latest;
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        return queue.pollFirst();
    }

    @Implementation
    protected synchronized void close() {
        closed = true;
        queue.clear();
        listener = null;
        if (surface != null) BY_SURFACE.remove(surface);
    }

    /** A frame from the display; at most getMaxImages frames wait, the oldest is dropped first. */
    public void deliver(byte[] rgba, int width, int height, long timestampNanos) {
        final ImageReader.OnImageAvailableListener l;
        final Handler h;
        synchronized (this) {
            if (closed) return;
            int max = Math.max(1, realReader.getMaxImages());
            while (queue.size() >= max) queue.pollFirst();
            queue.addLast(new ScreenFrame(rgba, width, height, timestampNanos));
            l = listener;
            h = listenerHandler;
        }
        if (l != null && h != null) h.post(() -> l.onImageAvailable(realReader));
    }

    public int width() {
        return realReader.getWidth();
    }

    public int height() {
        return realReader.getHeight();
    }
}
