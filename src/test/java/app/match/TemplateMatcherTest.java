package app.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Page titles: the warehouse templates and the "personal supplies" anchor, on screens showing words. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateMatcherTest {
    static final int BACKGROUND = 0xFF202428, TEXT = 0xFFE6E6E6;

    final Context context = RuntimeEnvironment.getApplication();

    /** A dark screen showing a word in Debian's Noto Sans CJK SC Bold, its em box size high at left, top. */
    static Bitmap screen(int width, int height, String word, float size, int left, int top, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        // Face 2 of the collection is the simplified Chinese one.
        paint.setTypeface(new Typeface.Builder(new File("/usr/share/fonts/opentype/noto/NotoSansCJK-Bold.ttc")).setTtcIndex(2).build());
        // Ideographs stand 0.88 em above the baseline.
        canvas.drawText(word, left, top + 0.88f * size, paint);
        return bitmap;
    }

    @Test
    public void recognisesWarehousePageAndKeepsIt() throws Exception {
        try (TemplateMatcher matcher = new TemplateMatcher(context)) {
            // Searched at half size, the 30 px word is the 18-row template; the hit is centred on it.
            Bitmap screen = screen(1536, 864, "仓库", 30, 200, 80, TEXT);
            Hint page = matcher.detect(screen, null);
            assertNotNull(page);
            assertEquals("warehouse", page.scene);
            assertEquals("仓库", page.candidate);
            assertEquals(230, page.x + page.width / 2, 2);
            assertEquals(95, page.y + page.height / 2, 2);
            assertEquals(36, page.height, 2);
            // The unchanged frame is known by its fingerprint; the probe sees the same title.
            assertSame(page, matcher.detect(screen, null));
            assertTrue(matcher.matchesCurrent(screen));
            assertTrue(matcher.isLikelyPage(screen));
            // Another page of the same size, or a frame of another size, is not the current title.
            Bitmap other = screen(1536, 864, "背包", 30, 200, 80, TEXT);
            assertFalse(matcher.matchesCurrent(other));
            assertFalse(matcher.matchesCurrent(screen(1280, 720, "仓库", 30, 200, 80, TEXT)));
            assertNull(matcher.detect(other, null));
            assertFalse(matcher.matchesCurrent(screen));
        }
    }

    @Test
    public void anchorCountsOnlyTexturedInsideTitleBand() throws Exception {
        try (TemplateMatcher matcher = new TemplateMatcher(context)) {
            Bitmap inBand = screen(1280, 720, "个人物资", 16, 40, 60, TEXT);
            Hint anchor = matcher.detect(inBand, null);
            assertNotNull(anchor);
            assertEquals("in_match", anchor.scene);
            assertEquals("个人物资", anchor.candidate);
            assertTrue(matcher.matchesCurrent(inBand));
            // Other words in the band are not the anchor.
            assertNull(matcher.detect(screen(1280, 720, "队伍物资", 16, 40, 60, TEXT), null));
            // Right of 42% of the width, or below 30% of the height, is not the title band.
            assertNull(matcher.detect(screen(1280, 720, "个人物资", 16, 700, 60, TEXT), null));
            assertNull(matcher.detect(screen(1280, 720, "个人物资", 16, 40, 400, TEXT), null));
            // A faint copy in the band (a sixteenth of the contrast) scores on shape but has no texture.
            assertNull(matcher.detect(screen(1280, 720, "个人物资", 16, 40, 60, 0xFF2C3033), null));
            // Portrait frames are never pages.
            assertFalse(matcher.isLikelyPage(screen(720, 1280, "个人物资", 16, 40, 60, TEXT)));
        }
    }

    @Test
    public void anchorOnHighResolutionScreenInScreenPixels() throws Exception {
        try (TemplateMatcher matcher = new TemplateMatcher(context)) {
            // 2560x1440 is searched at half size; the hit is given back in screen pixels.
            Bitmap screen = screen(2560, 1440, "个人物资", 32, 80, 120, TEXT);
            Hint anchor = matcher.detect(screen, null);
            assertNotNull(anchor);
            assertEquals("in_match", anchor.scene);
            assertEquals(144, anchor.x + anchor.width / 2, 2);
            assertEquals(136, anchor.y + anchor.height / 2, 2);
            assertEquals(160, anchor.width, 3);
            assertEquals(40, anchor.height, 3);
            // Items changing below the title keep the page: the anchor is found again.
            new Canvas(screen).drawRect(800, 600, 1100, 900, new Paint());
            Hint again = matcher.detect(screen, null);
            assertNotNull(again);
            assertEquals(anchor.x, again.x, 2);
        }
    }
}
