package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;

import com.cymetia.recognition.prototype.CaptureService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Screens;

/** A running title search is aborted when a newer captured frame still shows the current title. */
@RunWith(RobolectricTestRunner.class)
public class TitleSearchProbeTaskTest {
    static final int W = 1536, H = 864;

    @After
    public void stopCapture() {
        CaptureService.running = false;
    }

    /** A captured frame; the pool recycles its bitmap once a newer frame replaces it. */
    static CachedBitmap frame(Bitmap bitmap, long stamp) {
        FrameInfo source = new FrameInfo();
        source.stamp = stamp;
        return new CachedBitmap(bitmap, null, stamp, source);
    }

    @Test
    public void newerFrameWithCurrentTitleAbortsSearch() throws Exception {
        CaptureService service = Robolectric.buildService(CaptureService.class).get();
        CaptureService.running = true;
        int[] pixels = Screens.blank(W, H, 0xFF202428);
        Screens.paste(pixels, W, Screens.template(service, "pc-page-templates.json"), 100, 50, 2);
        int[] blank = Screens.blank(W, H, 0xFF202428);
        Handler main = new Handler(Looper.getMainLooper());
        try (RecognitionEngine engine = new RecognitionEngine(service)) {
            ProjectionCapture capture = new ProjectionCapture(1L, 0, new Rect(0, 0, W, H),
                    ImageReader.newInstance(W, H, PixelFormat.RGBA_8888, 2), engine, new FrameSource(service), main, main,
                    new ScreenFlowTracker(service, service.epoch.get()));
            try {
                assertEquals("warehouse", capture.recognizeFrame(frame(Screens.bitmap(pixels, W, H), 1)).scene);
                // Frame 2 shows another page, but frame 3, captured meanwhile, still has the title.
                capture.frameBuffer.insertFrame(3, frame(Screens.bitmap(pixels, W, H), 3));
                assertThrows(CacheConflictException.class, () -> capture.recognizeFrame(frame(Screens.bitmap(blank, W, H), 2)));
                // With the newer frame on another page too, the search runs to its end.
                capture.frameBuffer.insertFrame(5, frame(Screens.bitmap(blank, W, H), 5));
                assertNull(capture.recognizeFrame(frame(Screens.bitmap(blank, W, H), 4)));
                // Once capture stops, a running search ends quietly.
                CaptureService.running = false;
                assertThrows(QuietException.class, () -> capture.recognizeFrame(frame(Screens.bitmap(pixels, W, H), 6)));
            } finally {
                capture.close();
            }
        }
    }
}
