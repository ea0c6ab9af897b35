package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cymetia.recognition.prototype.CaptureService;
import device.ShadowScreenImageReader;
import device.ShadowScreenPowerManager;
import device.ShadowScreenProjection;
import device.ShadowScreenProjectionManager;
import device.ShadowScreenVirtualDisplay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import support.Host;

import java.util.Arrays;
import java.util.Collections;

/** The rules the capture loop rests on: the frame pool's leases and the overlay's publish checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowScreenImageReader.class, ShadowScreenPowerManager.class, ShadowScreenProjection.class,
        ShadowScreenProjectionManager.class, ShadowScreenVirtualDisplay.class})
public class CaptureRulesTest {
    private static CachedBitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        return new CachedBitmap(bitmap, new PlayerProfileHelper(bitmap, null), 0L, new FrameInfo());
    }

    @Test
    public void framePoolHandsOutNewerFramesAndRecyclesOnlyUnheldUnusedOnes() {
        FramePool pool = new FramePool(0L, new BitmapRecycler());
        CachedBitmap first = frame();
        CachedBitmap second = frame();
        CachedBitmap third = frame();
        CachedBitmap late = frame();
        pool.insertFrame(1L, first);
        assertNull(pool.acquire(1L));
        FrameLease lease = pool.acquire(0L);
        assertSame(first, lease.getFrame());
        // Replaced while leased: the frame stays until its last lease closes.
        pool.insertFrame(2L, second);
        assertFalse(first.bitmap.isRecycled());
        lease.close();
        assertTrue(first.bitmap.isRecycled());
        // A frame a recognised page was built from stays readable for its result's commit.
        second.used = true;
        pool.insertFrame(3L, third);
        assertFalse(second.bitmap.isRecycled());
        // A frame not newer than the last is released at once.
        pool.insertFrame(3L, late);
        assertTrue(late.bitmap.isRecycled());
        pool.close();
        assertTrue(third.bitmap.isRecycled());
        assertNull(pool.acquire(0L));
    }

    @Test
    public void overlayPublishesOnlyValidNonEmptyResultsAndTracksTheShownFrame() throws Exception {
        Host.backend();
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<CaptureService> controller = Robolectric.buildService(CaptureService.class).create();
        FrameSource overlay = controller.get().overlay;
        DetectedItem item = new DetectedItem(new RectF(10, 10, 50, 50), "绿色物品", 0.9, 1, 0);
        InventorySnapshot page = page(true, 100, 100, item);

        overlay.showResult(page, new Rect(), 1L, android.os.SystemClock.elapsedRealtime());
        assertEquals("invalid_window_geometry", overlay.lastReason);
        overlay.showResult(page(false, 100, 100, item), new Rect(0, 0, 200, 200), 1L, android.os.SystemClock.elapsedRealtime());
        assertEquals("cleared", overlay.lastReason);
        assertFalse(overlay.visible);
        // A result from a frame captured a minute ago is not shown.
        overlay.showResult(page, new Rect(0, 0, 200, 200), 5L, android.os.SystemClock.elapsedRealtime() - 60_000L);
        assertFalse(overlay.visible);

        overlay.showResult(page, new Rect(0, 0, 200, 200), 7L, android.os.SystemClock.elapsedRealtime());
        assertTrue(overlay.visible);
        assertTrue(overlay.overlayAdded);
        assertEquals(7L, overlay.frameId);
        // Result coordinates map onto the screen region: 100 wide onto 200 is a scale of 2.
        assertEquals(2f, overlay.overlayView.snapshot.scaleX, 1e-6f);
        // A shown overlay hands the loop no snapshot until one is built for this frame and revision.
        assertNull(overlay.getFrameResult());
        overlay.clearOverlay("screen_item_changed");
        assertFalse(overlay.visible);
        assertEquals(-1L, overlay.frameId);
        assertEquals(0, overlay.getFrameResult().items.size());
        controller.destroy();
    }

    private static InventorySnapshot page(boolean enabled, int width, int height, DetectedItem... items) {
        return new InventorySnapshot(enabled, "pc_warehouse", "仓库", 0L, width, height, Arrays.asList(items),
                Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST,
                Collections.EMPTY_LIST, Collections.EMPTY_LIST, 0L, 0L, 0L, 0L, 0, 0, 0L, 0L, Collections.EMPTY_LIST);
    }
}
