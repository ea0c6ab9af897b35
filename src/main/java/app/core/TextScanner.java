/*
 * Reads the small stack-count numbers in icon corners from ML Kit text results. toSearchRect
 * narrows an icon's clip rectangle to its lower-right corner. groupDigitElements gives each
 * confident text element to the first icon containing it, and keeps a one- or two-digit number
 * only when it is that icon's sole element, nearly upright, and near the bottom-right edge.
 * pickNumber then reduces each icon's readings to one agreed value. close() clears the cache and
 * last result and closes the recognizer if one was set.
 */
package app.core;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import app.frame.FrameBuffer;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 文字扫描器，基于 ML Kit 文字识别读取图标角落的数量数字。
 */
public final class TextScanner implements AutoCloseable {
    public final OcrEngine ocrEngine;
    public final ElapsedClock tracker;
    public TextRecognizer recognizer;
    public boolean closed;
    public FrameBuffer frameBuffer;
    public CacheEntry3 lastResult;
    public final LinkedHashMap<String, CacheEntry3> cache = new LinkedHashMap<>();

    /**
     * @param context 应用上下文
     */
    public TextScanner(Context context) {
        OcrEngine engine = null;
        // A failure to build the OCR engine is swallowed, leaving ocrEngine null.
        try { engine = new OcrEngine(context); } catch (Exception ignored) {}
        ocrEngine = engine;
        tracker = new ElapsedClock();
    }

    /**
     * 取裁剪矩形的右下角区域作为搜索矩形。
     *
     * @param clipRect    裁剪矩形
     * @param imageWidth   图片宽度
     * @param imageHeight  图片高度
     * @return 搜索矩形；输入无效、越界或过小时返回 null
     */
    public static Rect toSearchRect(RectF clipRect, int imageWidth, int imageHeight) {
        // Rejects rectangles with non-finite edges, edges outside the image, or a side under 20
        // px.
        if (clipRect == null || !Float.isFinite(clipRect.left) || !Float.isFinite(clipRect.top)
                || !Float.isFinite(clipRect.right) || !Float.isFinite(clipRect.bottom)
                || clipRect.left < 0f || clipRect.top < 0f
                || clipRect.right > imageWidth || clipRect.bottom > imageHeight
                || clipRect.width() < 20f || clipRect.height() < 20f) return null;
        // Clip (100,100)-(140,140) gives left 100+40×0.55=122, top 100+40×0.7=128, right and
        // bottom 140−2=138, so a 16×10 rectangle.
        Rect result = new Rect(
                (int) Math.floor(clipRect.left + clipRect.width() * 0.55f),
                (int) Math.floor(clipRect.top + clipRect.height() * 0.7f),
                (int) Math.ceil(clipRect.right) - 2,
                (int) Math.ceil(clipRect.bottom) - 2);
        // A 20×20 clip at the origin gives left 11 and right 18, only 7 px wide, so it returns
        // null.
        return result.width() < 8 || result.height() < 8 ? null : result;
    }

    /** 将文字元素按图标分组，匹配 ML Kit 文字元素到对应图标。 */
    public static ArrayList<List<TextScale>> groupDigitElements(
            Text text, ArrayList<RectResult> iconRects, int maxCount) {
        ArrayList<List<TextScale>> groups = new ArrayList<>();
        // Groups are indexed by rectResult.index, not by position in iconRects, so every index
        // must be below maxCount.
        for (int i = 0; i < maxCount; i++) groups.add(new ArrayList<>());
        ArrayList<List<Text.Element>> candidates = new ArrayList<>();
        for (RectResult rect : iconRects) candidates.add(new ArrayList<>());
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                for (Text.Element element : line.getElements()) {
                    Rect box = element.getBoundingBox();
                    // Elements without a box or below 0.5 confidence are ignored; each remaining
                    // element goes only to the first icon that contains it.
                    if (box == null || element.getConfidence() < 0.5f) continue;
                    for (int i = 0; i < iconRects.size(); i++) {
                        if (iconRects.get(i).bounds.contains(box)) {
                            candidates.get(i).add(element);
                            break;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < iconRects.size(); i++) {
            // Icons with no element, or with more than one, produce no reading.
            if (candidates.get(i).size() != 1) continue;
            RectResult rectResult = iconRects.get(i);
            Text.Element element = candidates.get(i).get(0);
            Rect box = element.getBoundingBox();
            // Written as a negated ≤ so that a NaN angle is skipped too, not just tilts over 8
            // degrees.
            if (!(Math.abs(element.getAngle()) <= 8f)) continue;
            String digits = element.getText() == null ? "" : element.getText().trim();
            // The pattern accepts 1–99 without a leading zero, so "07" fails; values over 60
            // become 0 and are dropped.
            int number = digits.matches("[1-9][0-9]?") ? Integer.parseInt(digits) : 0;
            if (number > 60) number = 0;
            // The box's right edge must fall within max(12, 25% of width) of the icon's right
            // edge; for an 80 px icon that margin is 20 px.
            boolean withinHorizontal = box.right >= rectResult.bounds.right
                    - Math.max(12f, rectResult.bounds.width() * 0.25f);
            boolean withinVertical = box.bottom >= rectResult.bounds.bottom
                    - Math.max(8f, rectResult.bounds.height() * 0.3f);
            if (number > 0 && withinHorizontal && withinVertical)
                groups.get(rectResult.index).add(new TextScale(element.getText(), element.getConfidence()));
        }
        return groups;
    }

    /** 从文字元素列表中提取唯一有效的持有数量。 */
    public static int pickNumber(List<TextScale> elements) {
        int result = 0;
        boolean strongRead = false;
        int readCount = 0;
        for (TextScale element : elements) {
            // Here size holds the recognition confidence; readings below 0.75 or non-finite are
            // skipped.
            if (!Float.isFinite(element.size) || element.size < 0.75f) continue;
            String text = element.name == null ? "" : element.name.trim();
            int number = text.matches("[1-9][0-9]?")
                    ? Integer.parseInt(text) : 0;
            if (number > 60) number = 0;
            if (number == 0) continue;
            // Two different valid numbers make the result ambiguous, so it returns 0.
            if (result != 0 && result != number) return 0;
            result = number;
            readCount++;
            strongRead |= element.size >= 0.9f;
        }
        // A single reading counts only at confidence 0.9 or higher; two 0.8 readings of "5" give
        // 5, while one gives 0.
        return strongRead || readCount >= 2 ? result : 0;
    }

    @Override
    public final void close() { closed = true; cache.clear(); lastResult = null; if (recognizer != null) recognizer.close(); }
}
