package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import app.match.Hint;

import com.cymetia.recognition.prototype.CaptureService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Screens;
import support.TinyOnnx;

/** The recogniser: refused without a licensed model; behind that check, page, items and counts. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionEngineTest {
    static final int W = 1280, H = 720;

    /**
     * A 1280x720 inventory screen: the "personal supplies" anchor at (40,60), and two 128x128
     * item cells (red, blue) at (400,300) and (528,300) with light grid lines; the red one shows
     * the stack count 5 in its bottom-right corner.
     */
    static Bitmap inventoryScreen(Context context) throws Exception {
        int[] screen = Screens.blank(W, H, 0xFF1E1E1E);
        Screens.paste(screen, W, Screens.template(context, "personal-supplies-anchor.json"), 40, 60, 1);
        Screens.fill(screen, W, 400, 300, 128, 128, 0xFFB42828);
        Screens.fill(screen, W, 528, 300, 128, 128, 0xFF2828B4);
        for (int x = 400; x <= 656; x += 128) Screens.fill(screen, W, x - 1, 299, 2, 131, 0xFFDCDCDC);
        Screens.fill(screen, W, 399, 299, 258, 2, 0xFFDCDCDC);
        Screens.fill(screen, W, 399, 427, 258, 2, 0xFFDCDCDC);
        drawFive(screen, 509, 404, 16);
        return Screens.bitmap(screen, W, H);
    }

    /**
     * Draws a white anti-aliased digit 5 of the given height (a bar, a stem and a bowl, as stroked
     * segments, 4x4 samples a pixel), the way a font would show a stack count.
     */
    static void drawFive(int[] screen, int left, int top, double height) {
        double width = 0.62 * height, stroke = 0.19 * height, half = stroke / 2;
        ArrayList<double[]> segments = new ArrayList<>();
        segments.add(new double[] {width, half, half + 0.05 * height, half});
        segments.add(new double[] {half + 0.05 * height, half, half, 0.45 * height});
        double cx = width * 0.48, cy = 0.66 * height, r = 0.31 * height, start = Math.toRadians(-150);
        segments.add(new double[] {half, 0.45 * height, cx + r * Math.cos(start), cy + r * Math.sin(start)});
        for (int i = 0; i < 40; i++) {
            double a = start + Math.toRadians(300) * i / 40, b = start + Math.toRadians(300) * (i + 1) / 40;
            segments.add(new double[] {cx + r * Math.cos(a), cy + r * Math.sin(a), cx + r * Math.cos(b), cy + r * Math.sin(b)});
        }
        for (int y = 0; y < height + 1; y++) {
            for (int x = 0; x < width + 1; x++) {
                int covered = 0;
                for (int sample = 0; sample < 16; sample++) {
                    double px = x + (sample % 4 + 0.5) / 4, py = y + (sample / 4 + 0.5) / 4;
                    for (double[] s : segments) {
                        double dx = s[2] - s[0], dy = s[3] - s[1], length = dx * dx + dy * dy;
                        double u = length == 0 ? 0 : Math.max(0, Math.min(1, ((px - s[0]) * dx + (py - s[1]) * dy) / length));
                        if (Math.hypot(px - s[0] - u * dx, py - s[1] - u * dy) <= half) {
                            covered++;
                            break;
                        }
                    }
                }
                int index = (top + y) * W + left + x, pixel = screen[index];
                int red = (pixel >> 16 & 0xFF) + (255 - (pixel >> 16 & 0xFF)) * covered / 16;
                int green = (pixel >> 8 & 0xFF) + (255 - (pixel >> 8 & 0xFF)) * covered / 16;
                int blue = (pixel & 0xFF) + (255 - (pixel & 0xFF)) * covered / 16;
                screen[index] = 0xFF000000 | red << 16 | green << 8 | blue;
            }
        }
    }

    /** Sessions as a verified licence leaves them: a detector finding both cells and a colour classifier. */
    static ModelSessions sessions(Context context) throws Exception {
        // The cells in the 960x960 detector input (frame scale 0.75).
        float[] boxes = {300, 225, 396, 321, 0.9f, 396, 225, 492, 321, 0.8f};
        ModelSessions sessions = RecognitionEngine.createSessions(context,
                TinyOnnx.constantDetector(RecognitionEngine.DETECTOR_SIZE, boxes), TinyOnnx.channelMeanClassifier(), 3);
        sessions.labels = Arrays.asList("红", "绿", "蓝");
        return sessions;
    }

    static CaptureService service() {
        return Robolectric.buildService(CaptureService.class).get();
    }

    @Test
    public void refusesWithoutLicensedModel() throws Exception {
        CaptureService service = service();
        try (RecognitionEngine engine = new RecognitionEngine(service)) {
            IllegalStateException refused = assertThrows(IllegalStateException.class, engine::checkAuthorized);
            assertEquals("model_not_installed", refused.getMessage());
            Bitmap screen = inventoryScreen(service);
            Hint page = engine.detectRegion(screen, null);
            assertThrows("model_not_installed", IllegalStateException.class,
                    () -> engine.recognizeWithRegion(screen, page, FetchProfile.DEFAULT));
            assertEquals(false, engine.diagnostics().getBoolean("authorized"));
        }
    }

    @Test
    public void recognisesPageItemsAndStackCount() throws Exception {
        CaptureService service = service();
        new AssistantPreferences(service).prefs.edit().putBoolean("price_ammo_group", true).commit();
        try (RecognitionEngine engine = new RecognitionEngine(service)) {
            engine.sessions = sessions(service);
            Bitmap screen = inventoryScreen(service);
            Hint page = engine.detectRegion(screen, null);
            assertNotNull(page);
            assertEquals("in_match", page.scene);
            assertEquals(40, page.x, 1.0);
            assertEquals(60, page.y, 1.0);

            InventorySnapshot snapshot = engine.recognizeWithRegion(screen, page, FetchProfile.DEFAULT);
            assertEquals("pc_in_match", snapshot.mode);
            assertEquals("个人物资", snapshot.title);
            assertEquals(2, snapshot.items.size());
            DetectedItem red = (DetectedItem) snapshot.items.get(0);
            DetectedItem blue = (DetectedItem) snapshot.items.get(1);
            assertEquals("红", red.name);
            assertEquals("蓝", blue.name);
            assertEquals(400, red.bounds.left, 2);
            assertEquals(528, blue.bounds.left, 2);
            assertEquals(428, red.bounds.bottom, 2);
            assertEquals(5, red.stackQuantity);
            assertEquals(0, blue.stackQuantity);
            assertEquals(1, red.occupiedCells);
            assertEquals(2, engine.diagnostics().getInt("fresh_classifications"));
            // The user's inference mode (CPU by default) chose the classifier's backend.
            assertEquals("manual_cpu", engine.diagnostics().getJSONObject("backend_reason").getString("classifier"));

            // The same frame again: crops and counts come from the caches.
            engine.recognizeWithRegion(screen, page, FetchProfile.DEFAULT);
            assertEquals(2, engine.cacheHits);
            assertEquals(0, engine.freshClassifications);
        }
    }
}
