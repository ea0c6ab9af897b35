package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import app.match.Hint;

import com.cymetia.recognition.prototype.CaptureService;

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
    /** Sessions as a verified licence leaves them: a detector finding both cells and a colour classifier. */
    static ModelSessions sessions(Context context) throws Exception {
        // The cells in the 960x960 detector input (frame scale 0.75), the blue one's top a pixel high:
        // the grid puts it back in the red one's row.
        float[] boxes = {300, 225, 396, 321, 0.9f, 396, 224.25f, 492, 321, 0.8f};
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
            Bitmap screen = Screens.inventoryScreen(service);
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
            Bitmap screen = Screens.inventoryScreen(service);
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
