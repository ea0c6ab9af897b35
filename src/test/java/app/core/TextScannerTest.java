package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.text.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stack-count rules: where the count is read, which readings count, and which number wins. */
@RunWith(RobolectricTestRunner.class)
public class TextScannerTest {
    static Text.Element element(String text, int left, int top, int right, int bottom, float confidence, float angle) {
        return new Text.Element(text, new Rect(left, top, right, bottom), confidence, angle);
    }

    static List<TextScale> group(Text.Element... elements) {
        Text text = new Text("", Collections.singletonList(new Text.TextBlock("", new Rect(0, 0, 100, 100),
                Collections.singletonList(new Text.Line("", new Rect(0, 0, 100, 100), Arrays.asList(elements))))));
        ArrayList<RectResult> icons = new ArrayList<>();
        icons.add(new RectResult(0, new Rect(0, 0, 100, 100)));
        return TextScanner.groupDigitElements(text, icons, 1).get(0);
    }

    @Test
    public void countCornerOfItemBox() {
        assertEquals(new Rect(155, 170, 198, 198), TextScanner.toSearchRect(new RectF(100, 100, 200, 200), 1280, 720));
        assertNull(TextScanner.toSearchRect(new RectF(100, 100, 119, 200), 1280, 720));
        assertNull(TextScanner.toSearchRect(new RectF(1200, 100, 1300, 200), 1280, 720));
        assertNull(TextScanner.toSearchRect(new RectF(Float.NaN, 100, 200, 200), 1280, 720));
        assertNull(TextScanner.toSearchRect(null, 1280, 720));
    }

    @Test
    public void digitReadingsInTheCorner() {
        assertEquals("5", group(element("5", 80, 80, 95, 98, 0.9f, 0f)).get(0).name);
        // Weak, tilted, out of range, leading zero, away from the corner, or two readings: none.
        assertTrue(group(element("5", 80, 80, 95, 98, 0.4f, 0f)).isEmpty());
        assertTrue(group(element("5", 80, 80, 95, 98, 0.9f, 12f)).isEmpty());
        assertTrue(group(element("61", 80, 80, 95, 98, 0.9f, 0f)).isEmpty());
        assertTrue(group(element("05", 80, 80, 95, 98, 0.9f, 0f)).isEmpty());
        assertTrue(group(element("5", 10, 80, 25, 98, 0.9f, 0f)).isEmpty());
        assertTrue(group(element("5", 10, 10, 25, 28, 0.9f, 0f)).isEmpty());
        assertTrue(group(element("5", 80, 80, 95, 98, 0.9f, 0f), element("6", 60, 80, 75, 98, 0.9f, 0f)).isEmpty());
    }

    @Test
    public void pickNumberNeedsOneStrongOrTwoAgreeingReads() {
        assertEquals(5, TextScanner.pickNumber(Arrays.asList(new TextScale("5", 0.95f))));
        assertEquals(0, TextScanner.pickNumber(Arrays.asList(new TextScale("5", 0.8f))));
        assertEquals(5, TextScanner.pickNumber(Arrays.asList(new TextScale("5", 0.8f), new TextScale("5", 0.8f))));
        assertEquals(0, TextScanner.pickNumber(Arrays.asList(new TextScale("5", 0.95f), new TextScale("6", 0.95f))));
        assertEquals(0, TextScanner.pickNumber(Arrays.asList(new TextScale("5", 0.7f), new TextScale("5", 0.7f))));
        assertEquals(12, TextScanner.pickNumber(Arrays.asList(new TextScale(" 12 ", 0.9f), new TextScale("x", 0.99f))));
    }
}
