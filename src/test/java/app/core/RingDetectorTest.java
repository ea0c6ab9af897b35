package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import app.match.Box;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Screens;

/** Grid lines moved onto the lines drawn on screen, and the green ring markers found. */
@RunWith(RobolectricTestRunner.class)
public class RingDetectorTest {
    static {
        System.loadLibrary("opencv_java4");
    }

    static final int W = 1280, H = 720;

    @Test
    public void refinesGridLinesAndFindsRings() {
        int[] screen = Screens.blank(W, H, 0xFF1E1E1E);
        // A 3x3 grid of 100 px cells from (300,200), lines 2 px wide at x 299-300, 399-400, ...
        // Textured cell contents and surroundings, so that only the lines themselves are uniform.
        for (int y = 150; y < 550; y++) {
            for (int x = 250; x < 650; x++) {
                int v = 40 + (int) (((x * 7919L + y * 104729L) * 2654435761L >>> 8) % 120);
                screen[y * W + x] = 0xFF000000 | v << 16 | v << 8 | v;
            }
        }
        for (int line = 0; line <= 3; line++) {
            Screens.fill(screen, W, 299 + 100 * line, 199, 2, 302, 0xFFDCDCDC);
            Screens.fill(screen, W, 299, 199 + 100 * line, 302, 2, 0xFFDCDCDC);
        }
        // A green ring marker in the middle cell: a 10 px dot with a 2 px ring of radius 16 around it.
        int cx = 450, cy = 350;
        Screens.fill(screen, W, cx - 5, cy - 5, 10, 10, 0xFF30E060);
        for (int y = cy - 20; y <= cy + 20; y++) {
            for (int x = cx - 20; x <= cx + 20; x++) {
                double r = Math.hypot(x + 0.5 - cx, y + 0.5 - cy);
                if (r >= 15 && r <= 17) screen[y * W + x] = 0xFF30E060;
            }
        }
        // The guessed lines are 6 px off; three agreeing segments move each onto the drawn line
        // (of its two pixels, the one nearer the guess).
        int[] columns = {306, 406, 506, 606};
        int[] rows = {194, 294, 394, 494};
        RingDetector grid = new RingDetector(screen, W, H, columns, rows, 100, new Box(306, 194, 300, 300),
                new RectF(306, 194, 606, 494));
        assertArrayEquals(new int[] {300, 400, 500, 600}, columns);
        assertArrayEquals(new int[] {199, 299, 399, 499}, rows);
        assertArrayEquals(new boolean[] {true, true, true}, grid.validRows);
        assertEquals(1, grid.circles.size());
        Box ring = (Box) grid.circles.get(0);
        assertEquals(cx, ring.x + ring.width / 2.0, 1.5);
        assertEquals(cy, ring.y + ring.height / 2.0, 1.5);

        // Two cells only: too few segments agree, so the guesses stay; a dot without a ring is no marker.
        int[] few = {306, 406, 506};
        int[] fewRows = {194, 294};
        Screens.fill(screen, W, cx - 20, cy - 20, 41, 41, 0xFF3C3C46);
        Screens.fill(screen, W, cx - 5, cy - 5, 10, 10, 0xFF30E060);
        RingDetector two = new RingDetector(screen, W, H, few, fewRows, 100, new Box(306, 194, 200, 100), new RectF(306, 194, 506, 294));
        assertArrayEquals(new int[] {306, 406, 506}, few);
        assertArrayEquals(new int[] {194, 294}, fewRows);
        assertEquals(0, two.circles.size());
    }
}
