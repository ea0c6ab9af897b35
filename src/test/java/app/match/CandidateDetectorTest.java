package app.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Screens;

/** Item-card cells found by their edges and grid lines. */
@RunWith(RobolectricTestRunner.class)
public class CandidateDetectorTest {
    static {
        System.loadLibrary("opencv_java4");
    }

    static boolean found(List<Candidate> candidates, int x, int y, int width, int height) {
        for (Candidate c : candidates) {
            Box r = c.region;
            if (Math.abs(r.x - x) <= 4 && Math.abs(r.y - y) <= 4 && Math.abs(r.width - width) <= 4 && Math.abs(r.height - height) <= 4) return true;
        }
        return false;
    }

    @Test
    public void findsCellsOfTheGrid() throws Exception {
        Bitmap screen = Screens.inventoryScreen(RuntimeEnvironment.getApplication());
        try (CandidateDetector cards = new CandidateDetector(screen, null)) {
            assertTrue(found(cards.candidates, 400, 300, 128, 128));
            assertTrue(found(cards.candidates, 528, 300, 128, 128));
            assertTrue(found(cards.copyCandidates(), 400, 300, 256, 128));
            // A framed cell has grid lines and edge support; a patch of plain background has neither.
            ByteImage gx = cards.gradientXImage, gy = cards.gradientYImage;
            Candidate red = new Candidate(new Box(399, 299, 129, 129), 1.0, "edge", new double[] {1, 1, 1, 1});
            Candidate empty = new Candidate(new Box(800, 300, 128, 128), 1.0, "edge", new double[] {1, 1, 1, 1});
            assertTrue(new GridPairPredicate(gx, gy, gx, gy).test(red));
            assertFalse(new GridPairPredicate(gx, gy, gx, gy).test(empty));
            assertTrue(new GridMatchPredicate(new Box(528, 299, 128, 129), 128, 0, gx, gy).test(red));
            assertFalse(new GridMatchPredicate(new Box(528, 299, 128, 129), 128, 1, gx, gy).test(red));
        }
    }

    @Test
    public void shapesThatAreNoCells() {
        int[] screen = Screens.blank(1280, 720, 0xFF1E1E1E);
        // Too large (over 65% of the short side), too long (aspect over 7), too small (under 18 px).
        Screens.fill(screen, 1280, 20, 20, 500, 500, 0xFFB42828);
        Screens.fill(screen, 1280, 600, 100, 400, 40, 0xFF2828B4);
        Screens.fill(screen, 1280, 700, 400, 12, 12, 0xFFDCDCDC);
        try (CandidateDetector cards = new CandidateDetector(Screens.bitmap(screen, 1280, 720), null)) {
            assertEquals(0, cards.candidates.size());
        }
    }
}
