package app.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Screens;

/** Page titles: the warehouse templates and the "personal supplies" anchor, on synthetic screens. */
@RunWith(RobolectricTestRunner.class)
public class TemplateMatcherTest {
    static final int BACKGROUND = 0xFF202428;

    final Context context = RuntimeEnvironment.getApplication();

    /** A screen with the warehouse title at (100,50), drawn at twice its template size. */
    Bitmap warehouseScreen(int width, int height) throws Exception {
        int[] screen = Screens.blank(width, height, BACKGROUND);
        Screens.paste(screen, width, Screens.template(context, "pc-page-templates.json"), 100, 50, 2);
        return Screens.bitmap(screen, width, height);
    }

    Bitmap anchorScreen(int left, int top, boolean flat) throws Exception {
        int[] screen = Screens.blank(1280, 720, BACKGROUND);
        Object[] anchor = Screens.template(context, "personal-supplies-anchor.json");
        if (flat) {
            // The same title with its contrast cut to a sixteenth: too little texture to count.
            byte[] gray = ((byte[]) anchor[2]).clone();
            for (int i = 0; i < gray.length; i++) gray[i] = (byte) (120 + ((gray[i] & 0xFF) - 128) / 16);
            anchor = new Object[] {anchor[0], anchor[1], gray};
        }
        Screens.paste(screen, 1280, anchor, left, top, 1);
        return Screens.bitmap(screen, 1280, 720);
    }

    @Test
    public void recognisesWarehousePageAndKeepsIt() throws Exception {
        try (TemplateMatcher matcher = new TemplateMatcher(context)) {
            Bitmap screen = warehouseScreen(1536, 864);
            Hint page = matcher.detect(screen, null);
            assertNotNull(page);
            assertEquals("warehouse", page.scene);
            assertEquals("仓库", page.candidate);
            assertEquals(100, page.x, 2);
            assertEquals(50, page.y, 2);
            assertEquals(24, page.height, 2);
            // The unchanged frame is known by its fingerprint; the probe sees the same title.
            assertSame(page, matcher.detect(screen, null));
            assertTrue(matcher.matchesCurrent(screen));
            assertTrue(matcher.isLikelyPage(screen));
            // Another page of the same size, or a frame of another size, is not the current title.
            assertFalse(matcher.matchesCurrent(Screens.bitmap(Screens.blank(1536, 864, BACKGROUND), 1536, 864)));
            assertFalse(matcher.matchesCurrent(warehouseScreen(1280, 720)));
            assertNull(matcher.detect(Screens.bitmap(Screens.blank(1536, 864, BACKGROUND), 1536, 864), null));
            assertFalse(matcher.matchesCurrent(screen));
        }
    }

    @Test
    public void anchorCountsOnlyTexturedInsideTitleBand() throws Exception {
        try (TemplateMatcher matcher = new TemplateMatcher(context)) {
            Bitmap inBand = anchorScreen(40, 60, false);
            Hint anchor = matcher.detect(inBand, null);
            assertNotNull(anchor);
            assertEquals("in_match", anchor.scene);
            assertEquals("个人物资", anchor.candidate);
            assertTrue(matcher.matchesCurrent(inBand));
            // Right of 42% of the width, or below 30% of the height, is not the title band.
            assertNull(matcher.detect(anchorScreen(700, 60, false), null));
            assertNull(matcher.detect(anchorScreen(40, 400, false), null));
            // A faint copy in the band scores on shape but has no texture.
            assertNull(matcher.detect(anchorScreen(40, 60, true), null));
            // Portrait frames are never pages.
            assertFalse(matcher.isLikelyPage(Screens.bitmap(Screens.blank(720, 1280, BACKGROUND), 720, 1280)));
        }
    }

    @Test
    public void anchorOnHighResolutionScreenInScreenPixels() throws Exception {
        try (TemplateMatcher matcher = new TemplateMatcher(context)) {
            // 2560x1440 is searched at half size; the hit is given back in screen pixels.
            int[] screen = Screens.blank(2560, 1440, BACKGROUND);
            Screens.paste(screen, 2560, Screens.template(context, "personal-supplies-anchor.json"), 80, 120, 2);
            Hint anchor = matcher.detect(Screens.bitmap(screen, 2560, 1440), null);
            assertNotNull(anchor);
            assertEquals("in_match", anchor.scene);
            assertEquals(80, anchor.x, 2);
            assertEquals(120, anchor.y, 2);
            assertEquals(160, anchor.width, 3);
            assertEquals(40, anchor.height, 3);
            // Items changing below the title keep the page: the anchor is found again.
            Screens.fill(screen, 2560, 800, 600, 300, 300, 0xFFB42828);
            Hint again = matcher.detect(Screens.bitmap(screen, 2560, 1440), null);
            assertNotNull(again);
            assertEquals(80, again.x, 2);
        }
    }
}
