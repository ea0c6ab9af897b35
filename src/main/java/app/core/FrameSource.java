/*
 * Keeps a full-screen overlay window in step with recognition results and paints each item as a
 * box with an optional name and price label. showResult installs a result together with its frame
 * id and capture time. applyPartialUpdate and applyItemMask then trim or hide items of that same
 * frame, and clearOverlay resets everything. Each of these bumps revision and invalidates the
 * view, so revision and frameId together identify what is on screen; getFrameResult checks a
 * cached snapshot against both. The static layout helpers measure text against the item box and
 * return TextRegion results, which drawLabel combines into the drawn output.
 */
package app.core;

import core.CaptureStats;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.cymetia.recognition.prototype.CaptureService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Draws recognised item boxes and labels in a full-screen overlay window. It tracks which frame
 * and revision are shown, and reports each change to CaptureService.stats.
 */
public final class FrameSource {

    /**
     * Box colour for items with a known name; pending items use the gray below instead.
     */
    public static final int COLOR_MINT = Color.rgb(94, 238, 187);
    public static final int COLOR_GRAY = Color.rgb(151, 158, 164);
    public static final int COLOR_AMBER = Color.rgb(255, 218, 128);

    public final CaptureService service;
    public final WindowManager windowManager;
    public final OverlayView overlayView;
    /**
     * Set once the window has been added through WindowManager; overlayReady checks it so the view
     * is added only once.
     */
    public boolean overlayAdded;
    /**
     * Volatile because it is read and written from more than one entry point; applyItemMask and
     * getFrameResult use it to reject work for frames that are not shown.
     */
    public volatile boolean visible;

    /**
     * Source frame size taken from the last accepted result; the per-axis scale stored in the
     * snapshot is the on-screen region size divided by these values.
     */
    public int sourceWidth;
    public int sourceHeight;
    /**
     * Handed out by getFrameResult only while its firstTimeMs equals frameId and its lastTimeMs
     * equals revision.
     */
    public volatile FrozenSnapshot cachedResult;
    /**
     * Incremented on every change to what the overlay shows, so a reader can tell a redraw from a
     * stale cached value.
     */
    public volatile long revision;

    public volatile long sourceTimestamp;
    /**
     * -1 means no frame is shown; clearOverlay restores it, which makes later masks and partial
     * updates carrying an old id fail their id check.
     */
    public volatile long frameId = -1L;
    public volatile String lastReason = "not_started";
    /**
     * Items hidden for the current frame; replaced with an unmodifiable copy in applyItemMask and
     * emptied whenever a new result or a clear arrives.
     */
    public Set maskSet = Collections.emptySet();

    public FrameSource(CaptureService service) {
        this.service = service;
        windowManager = service.getSystemService(WindowManager.class);
        // The view is created here but only added to the window manager later, by overlayReady.
        overlayView = new OverlayView(this, service);
    }

    /** 绘制一个物品框及其名称与价格标签；返回位标志：1 名称已绘制，2 价格已绘制，4 待核对，8 无可绘制内容，16 无需文字。 */
    public static int drawLabel(Canvas canvas, String plainName, RectF itemRect, float scale, Paint itemPaint,
                                Paint stroke, Paint fill, Set pendingNames, Paint measurePaint,
                                boolean drawFill, boolean drawBox, String primaryLabel, Paint primaryPaint,
                                ColorScheme scheme, boolean drawPrice, ArrayList rects) {
        Paint textPaint = stroke;
        // Any unusable input returns 8 before anything is drawn, so callers can tell "nothing
        // drawn" apart from the text-only flags.
        if (canvas == null || plainName == null || !isValidRect(itemRect) || !Float.isFinite(scale) || scale <= 0f) return 8;
        if (itemPaint == null || stroke == null || fill == null) return 8;
        // Names equal to either pending marker get a gray box and, below, no text at all.
        final boolean pending = plainName.equals("物品待核对") || plainName.equals("弹药待核对");
        itemPaint.setColor(pending ? COLOR_GRAY : COLOR_MINT);
        if (drawBox) {
            canvas.drawRect(itemRect, itemPaint);
            if (rects != null) {
                // Records four thin strips along the box edges, each widened by half the stroke
                // plus 2 px; for a stroke width of 4, expanded is 4, so the top strip spans
                // left-4..right+4 and top-4..top+4.
                float halfStroke = itemPaint.getStrokeWidth() / 2f;
                float expanded = halfStroke + 2f;
                rects.add(new RectF(itemRect.left - expanded, itemRect.top - expanded,
                        itemRect.right + expanded, itemRect.top + expanded));
                rects.add(new RectF(itemRect.left - expanded, itemRect.bottom - expanded,
                        itemRect.right + expanded, itemRect.bottom + expanded));
                rects.add(new RectF(itemRect.left - expanded, itemRect.top - expanded,
                        itemRect.left + expanded, itemRect.bottom + expanded));
                rects.add(new RectF(itemRect.right - expanded, itemRect.top - expanded,
                        itemRect.right + expanded, itemRect.bottom + expanded));
            }
        }
        if (pending) {
            return 4; // 待核对的物品只画框，不画文字。
        }
        // Box-only mode: neither names nor prices are wanted, so the box is the whole output.
        if (!drawFill && !drawPrice) {
            return 16;
        }
        TextRegion nameRegion;
        List nameLines;
        float nameLineAdvance;
        // With names off, an empty name region anchored on the whole item box is used, so a price
        // can still be placed inside it further down.
        if (!drawFill) {
            nameRegion = emptyLayout(itemRect);
            nameLines = Collections.emptyList();
            nameLineAdvance = 0f;
        } else if (pendingNames != null && pendingNames.contains(plainName) && measurePaint != null) {
            // If the caller passed the shared stroke paint as measurePaint, a copy is made so that
            // the size changes below do not leak into stroke.
            Paint selectedPaint = measurePaint == stroke ? new Paint(stroke) : measurePaint;
            RectF contentRect = new RectF();
            ItemLayout itemLayout = null;
            if (!isValidRect(itemRect) || !Float.isFinite(scale) || scale <= 0f || plainName.isEmpty()) {
                itemLayout = new ItemLayout(emptyLayout(contentRect));
            } else {
                contentRect.set(itemRect);
                contentRect.inset(scale, scale);
                // The usable width after the inset and extra padding; for a 100 px wide box at
                // scale 2, the content is 96 px and maxWidth is 96 - 12 - 1 = 83.
                float maxWidth = contentRect.width() - 6f * scale - 1f;
                // The starting size is 10 px per scale unit but never below 12; at scale 2 that is
                // 20.
                float wrappedSize = Math.max(12f, 10f * scale);
                if (contentRect.isEmpty() || !Float.isFinite(maxWidth) || maxWidth <= 0f
                        || !Float.isFinite(wrappedSize)) {
                    itemLayout = new ItemLayout(emptyLayout(contentRect));
                } else {
                    selectedPaint.set(stroke);
                    float textSize = wrappedSize;
                    selectedPaint.setTextSize(textSize);
                    float singleLineWidth = selectedPaint.measureText(plainName);
                    if (!Float.isFinite(singleLineWidth) || singleLineWidth <= 0f) {
                        itemLayout = new ItemLayout(emptyLayout(contentRect));
                    } else {
                        // Shrinks in proportion to the overflow: a 166 px name at size 20 in 83 px
                        // gives 20*83/166 = 10, which the 12 floor raises to 12.
                        float initialWidthFit = Math.min(textSize, textSize * maxWidth / singleLineWidth);
                        textSize = Math.max(12f, initialWidthFit);
                        selectedPaint.setTextSize(textSize);
                        String lowerWrappedName;
                        String upperWrappedName;
                        // Up to three further proportional refits, because measured width is not
                        // exactly linear in text size; stops as soon as the name fits or the size
                        // reaches the 12 floor.
                        for (int attempt = 0; attempt < 3; attempt++) {
                            float measured = selectedPaint.measureText(plainName);
                            if (measured <= maxWidth || textSize <= 12f) break;
                            float widthFit = textSize * maxWidth / measured;
                            textSize = Math.max(12f, widthFit);
                            selectedPaint.setTextSize(textSize);
                        }
                        Paint.FontMetrics fontMetrics = selectedPaint.getFontMetrics();
                        // Height of one line from font top to bottom; also used below as the step
                        // between wrapped lines.
                        float lineAdvance = fontMetrics.bottom - fontMetrics.top;
                        boolean validSplitCandidate = false;
                        if (selectedPaint.measureText(plainName) > maxWidth) {
                            // 单行放不下时，尝试在最后一个空格处拆成两行。
                            int splitOffset = plainName.lastIndexOf(' ');
                            // A split needs a space that is neither the first nor the last
                            // character, so that both halves are non-empty.
                            if (splitOffset > 0 && splitOffset < plainName.length() - 1) {
                                lowerWrappedName = plainName.substring(0, splitOffset);
                                upperWrappedName = plainName.substring(splitOffset + 1);
                                float lowerMeasuredWidth = selectedPaint.measureText(lowerWrappedName);
                                float upperMeasuredWidth = selectedPaint.measureText(upperWrappedName);
                                float lineGap = 3f * scale;
                                // Two lines plus a gap above and below; with lineAdvance 14 at
                                // scale 2 that is 28 + 12 = 40, which must not exceed the content
                                // height.
                                float wrappedHeight = lineAdvance * 2f + 2f * lineGap;
                                if (Float.isFinite(lowerMeasuredWidth) && Float.isFinite(upperMeasuredWidth)
                                        && lowerMeasuredWidth <= maxWidth && upperMeasuredWidth <= maxWidth) {
                                    if (Float.isFinite(lineAdvance) && lineAdvance > 0f && Float.isFinite(wrappedHeight)
                                            && wrappedHeight <= contentRect.height()) {
                                        // The label background is only as wide as the longer half
                                        // plus padding, capped at the content's right edge.
                                        RectF splitBounds = new RectF(contentRect.left, contentRect.top,
                                                Math.min(contentRect.right, contentRect.left
                                                        + Math.max(lowerMeasuredWidth, upperMeasuredWidth)
                                                        + 2f * lineGap), contentRect.top + wrappedHeight);
                                        TextRegion splitRegion = new TextRegion(plainName, contentRect, splitBounds,
                                                contentRect.left + lineGap,
                                                contentRect.top + lineGap - fontMetrics.top);
                                        ArrayList wrappedLines = new ArrayList(2);
                                        // The text before the space is added first, so it is drawn
                                        // on the first line at index 0.
                                        wrappedLines.add(lowerWrappedName);
                                        wrappedLines.add(upperWrappedName);
                                        itemLayout = new ItemLayout(splitRegion, textSize, wrappedLines, lineAdvance);
                                        validSplitCandidate = true;
                                    }
                                }
                            }
                        }
                        // When no two-line layout fits, the single line is ellipsized at the size
                        // already chosen and placed with the normal layout.
                        if (!validSplitCandidate) {
                            String ellipsizedText = ellipsizeText(selectedPaint, plainName, maxWidth);
                            TextRegion compactRegion = layoutLabel(selectedPaint, ellipsizedText, itemRect, scale);
                            List singleLineList = compactRegion.isUsable()
                                    ? Collections.singletonList(compactRegion.text) : Collections.emptyList();
                            itemLayout = new ItemLayout(compactRegion, textSize, singleLineList, lineAdvance);
                        }
                    }
                }
            }
            // Applies the text size kept in the chosen layout's start field, so drawing below uses
            // the size the layout was measured with.
            selectedPaint.setTextSize(itemLayout.start);
            nameRegion = itemLayout.region;
            nameLines = itemLayout.parts;
            nameLineAdvance = itemLayout.end;
            textPaint = selectedPaint; // 必须让后续覆盖层文字定位使用刚刚为商品名选定的同一个字号。
        } else {
            nameRegion = layoutLabel(stroke, plainName, itemRect, scale);
            nameLines = Collections.singletonList(nameRegion.text);
            nameLineAdvance = 0f;
        }
        // Starts empty and anchored on the name bounds, so the later union and clip steps still
        // work when no price is laid out.
        TextRegion priceRegion = emptyLayout(nameRegion.bounds);
        if (drawPrice && primaryPaint != null) {
            float primaryTextSize = textPaint.getTextSize();
            // The price is drawn at 90% of the name size, never below 12: name size 20 gives 18,
            // name size 12 gives 12.
            primaryPaint.setTextSize(Math.max(12f, primaryTextSize * 0.9f));
            if (!drawFill) {
                // Without names, the price goes inside the item box at the scheme offsets.
                priceRegion = layoutLabelInside(primaryPaint, primaryLabel, itemRect, scale,
                        scheme.offsetX, scheme.offsetY);
            } else if (primaryLabel != null && !primaryLabel.isEmpty()
                    && nameRegion.isUsable() && Float.isFinite(scale) && scale > 0f) {
                RectF priceAnchorRect = nameRegion.bounds;
                float nameBottom = nameRegion.anchor.bottom;
                float verticalPadding = 3f * scale;
                // The price is placed just under the name's anchor bottom, pulled up by the
                // padding, and must stay within the name's background bounds.
                priceRegion = layoutLabelAt(primaryPaint, primaryLabel, priceAnchorRect,
                        nameBottom - verticalPadding, scale, scheme.offsetX,
                        scheme.offsetY);
            } else {
                priceRegion = emptyLayout(new RectF());
            }
            if (!priceRegion.isUsable() && primaryLabel != null && !primaryLabel.isEmpty()) {
                // 价格放不进名称下方时，改为只在框内显示价格。
                primaryPaint.setTextSize(Math.max(12f, stroke.getTextSize() * 0.9f));
                priceRegion = layoutLabelInside(primaryPaint, primaryLabel, itemRect, scale,
                        scheme.offsetX, scheme.offsetY);
                if (priceRegion.isUsable()) {
                    // A price that fits only inside the box replaces the name entirely; drawFill
                    // is cleared so that the clip and the returned flags reflect the price-only
                    // output.
                    nameRegion = emptyLayout(itemRect);
                    nameLines = Collections.emptyList();
                    drawFill = false;
                }
            }
        }
        if (nameRegion.isUsable() || priceRegion.isUsable()) {
            // The background covers the name anchor, joined with the price anchor when there is
            // one; the clip below then cuts it down to the label bounds.
            RectF damageRect = new RectF(nameRegion.anchor);
            if (priceRegion.isUsable()) damageRect.union(priceRegion.anchor);
            int savedCount = canvas.save();
            RectF priceBounds = priceRegion.bounds;
            RectF nameBounds = nameRegion.bounds;
            // The clip follows what is shown: the name bounds when names are drawn, since the
            // price was laid out within them, otherwise the price bounds.
            canvas.clipRect(drawFill ? nameBounds : priceBounds);
            canvas.drawRoundRect(damageRect, 3f * scale, 3f * scale, fill);
            if (rects != null) {
                RectF fillRect = new RectF(damageRect);
                if (fillRect.intersect(drawFill ? nameBounds : priceBounds))
                    rects.add(fillRect); // 只记录裁剪后实际画出的背景区域。
            }
            for (int i = 0; i < nameLines.size(); i++) {
                // cellWidth and cellHeight serve as the text origin x and first baseline y; each
                // further line moves down by nameLineAdvance.
                canvas.drawText(((String) nameLines.get(i)), nameRegion.cellWidth,
                        nameRegion.cellHeight + i * nameLineAdvance, textPaint);
            }
            if (priceRegion.isUsable()) {
                // 先画黑色描边，再用原样式画一遍文字。
                float oldWidth = primaryPaint.getStrokeWidth();
                Paint.Style oldStyle = primaryPaint.getStyle();
                int oldPrimaryColor = primaryPaint.getColor();
                // The price paint is borrowed for a black outline pass, and its style, width and
                // colour are restored before the normal fill pass, because the caller keeps using
                // this paint.
                primaryPaint.setStyle(Paint.Style.STROKE);
                primaryPaint.setStrokeWidth(Math.max(1f, 0.7f * scale));
                primaryPaint.setColor(Color.BLACK);
                canvas.drawText(priceRegion.text, priceRegion.cellWidth, priceRegion.cellHeight, primaryPaint);
                primaryPaint.setStyle(oldStyle);
                primaryPaint.setStrokeWidth(oldWidth);
                primaryPaint.setColor(oldPrimaryColor);
                canvas.drawText(priceRegion.text, priceRegion.cellWidth, priceRegion.cellHeight, primaryPaint);
            }
            canvas.restoreToCount(savedCount);
            // A name counts as drawn only when names were wanted and the region fit; for example,
            // a price that moved inside the box leaves only bit 2 set.
            boolean drewFill = drawFill && nameRegion.isUsable();
            boolean drewPrice = priceRegion.isUsable();
            return (drewFill ? 1 : 0) | (drewPrice ? 2 : 0);
        }
        return 8;
    }

    public static String ellipsizeText(Paint paint, String plainName, float maxWidth) {
        // Text that already fits is returned unchanged, even when it is empty.
        if (paint.measureText(plainName) <= maxWidth) return plainName;

        int markerIndex = plainName.indexOf("待核对");
        // Names holding the pending marker keep the marker and shorten the text before it, falling
        // back to the marker alone, or to an empty string when even that does not fit.
        if (markerIndex >= 0) {
            if (paint.measureText("待核对") > maxWidth) return "";
            if (paint.measureText("…待核对") > maxWidth) return "待核对";
            String prefix = plainName.substring(0, markerIndex);
            return truncateWithSuffix(paint, prefix, "…待核对", maxWidth);
        }

        // If the ellipsis alone fills the width, nothing can be shown; likewise a result that kept
        // no characters before the ellipsis becomes empty, so callers see one "does not fit"
        // value.
        if (paint.measureText("…") >= maxWidth) return "";
        String candidate = truncateWithSuffix(paint, plainName, "…", maxWidth);
        if (candidate.equals("…")) return "";
        return candidate;
    }

    public static String truncateWithSuffix(Paint paint, String prefix, String suffix, float maxWidth) {
        // Width left for the prefix once the suffix is reserved; with maxWidth 50 and a 10 px
        // suffix, 40 px remain.
        float prefixWidth = maxWidth - paint.measureText(suffix);
        String visiblePrefix;
        if (prefix.isEmpty() || prefixWidth <= 0f) {
            visiblePrefix = "";
        } else {
            // breakText gives how many leading characters fit the remaining width; that count is a
            // first guess, which the loop below corrects.
            int count = paint.breakText(prefix, true, prefixWidth, null);
            if (count > 0 && count < prefix.length() && Character.isHighSurrogate(prefix.charAt(count - 1))) {
                count--; // 不能在 UTF-16 代理对中间截断。
            }
            visiblePrefix = prefix.substring(0, count);
        }
        // Drops one code point at a time until prefix plus suffix fits; an empty prefix ends the
        // loop, returning the suffix alone.
        while (!visiblePrefix.isEmpty() && paint.measureText(visiblePrefix + suffix) > maxWidth) {
            visiblePrefix = visiblePrefix.substring(0,
                    visiblePrefix.offsetByCodePoints(visiblePrefix.length(), -1));
        }
        return visiblePrefix + suffix;
    }

    public static TextRegion emptyLayout(RectF anchor) {
        // An empty region: blank text and empty bounds, with the anchor kept so callers can still
        // union or place against it.
        return new TextRegion("", anchor, new RectF(), 0f, 0f);
    }

    public static TextRegion layoutLabel(Paint measurePaint, String plainName, RectF rect, float scale) {
        RectF contentRect = new RectF();
        if (measurePaint == null || !isValidRect(rect) || !Float.isFinite(scale) || scale <= 0f) {
            return emptyLayout(contentRect);
        }
        contentRect.set(rect);
        // Insets the box by one scale unit on each side so the label sits inside the box outline.
        contentRect.inset(scale, scale);
        float horizontalPadding = 3f * scale;
        float maxWidth = contentRect.width() - 2f * horizontalPadding;
        Paint.FontMetrics fontMetrics = measurePaint.getFontMetrics();
        // Line height plus padding above and below; at scale 2 with a 14 px line that is 26, and a
        // box whose inset height is below that gets no label.
        float textHeight = fontMetrics.bottom - fontMetrics.top + 2f * horizontalPadding;
        if (contentRect.isEmpty() || plainName == null || plainName.isEmpty()
                || !Float.isFinite(maxWidth) || maxWidth <= 0f || !Float.isFinite(textHeight)
                || textHeight <= 0f || textHeight > contentRect.height()) {
            return emptyLayout(contentRect);
        }
        String ellipsizedText = ellipsizeText(measurePaint, plainName, maxWidth);
        if (ellipsizedText.isEmpty()) return emptyLayout(contentRect);
        float textWidth = measurePaint.measureText(ellipsizedText) + 2f * horizontalPadding;
        // The background hugs the ellipsized text plus padding but never extends past the
        // content's right edge.
        RectF bounds = new RectF(contentRect.left, contentRect.top,
                Math.min(contentRect.right, contentRect.left + textWidth),
                contentRect.top + textHeight);
        float cellWidth = contentRect.left + horizontalPadding;
        // Baseline y: the top padding minus fontMetrics.top, the same placement used for wrapped
        // names.
        float cellHeight = contentRect.top + horizontalPadding - fontMetrics.top;
        return new TextRegion(ellipsizedText, contentRect, bounds, cellWidth, cellHeight);
    }

    public static TextRegion layoutLabelAt(Paint measure, String text, RectF inside, float top, float scale,
                                           int horizontal, int vertical) {
        // inside is dereferenced without a null check, so callers pass a real rectangle;
        // layoutLabelInside builds one.
        if (measure == null || text == null || text.isEmpty() || inside.isEmpty()
                || !Float.isFinite(top) || !Float.isFinite(scale) || scale <= 0f) {
            return emptyLayout(inside);
        }
        float horizontalPadding = 3f * scale;
        float maxWidth = inside.width() - 2f * horizontalPadding;
        // Height left between top (or inside.top, if lower) and the bottom padding.
        float maxHeight = inside.bottom - Math.max(top, inside.top) - horizontalPadding;
        if (maxWidth <= 0f || maxHeight <= 0f) return emptyLayout(inside);
        float measuredWidth = measure.measureText(text);
        Paint.FontMetrics metrics = measure.getFontMetrics();
        float measuredHeight = metrics.bottom - metrics.top;
        if (!Float.isFinite(measuredWidth) || measuredWidth <= 0f
                || !Float.isFinite(measuredHeight) || measuredHeight <= 0f) return emptyLayout(inside);
        // Combined shrink factor for width and height, never above 1; with 80 px available for 100
        // px of text, it is 0.8.
        float fitScale = Math.min(1f, Math.min(maxWidth / measuredWidth, maxHeight / measuredHeight));
        if (fitScale < 1f) {
            // Mutates the caller's paint: size 20 at factor 0.8 becomes 20*0.8*0.99 = 15.84, never
            // below 12, so callers see the new size afterwards.
            measure.setTextSize(Math.max(12f, measure.getTextSize() * fitScale * 0.99f));
        }
        measuredWidth = measure.measureText(text);
        metrics = measure.getFontMetrics();
        measuredHeight = metrics.bottom - metrics.top + horizontalPadding;
        // Re-measured after shrinking; the 12 px floor can still leave the text too large, and
        // such a label is rejected instead of overflowing.
        if (!Float.isFinite(measuredHeight) || top + measuredHeight > inside.bottom
                || measuredHeight > inside.height() || measuredWidth > maxWidth) {
            return emptyLayout(inside);
        }
        float minimumX = inside.left;
        float maximumX = inside.right - measuredWidth - 2f * horizontalPadding;
        // The horizontal offset is added to the left edge, and the result is clamped so the padded
        // label stays within inside.
        float resolvedLeft = Math.max(minimumX, Math.min(maximumX,
                minimumX + ColorScheme.clampOffset(horizontal)));
        float minimumY = inside.top;
        float maximumY = inside.bottom - measuredHeight;
        // The vertical offset moves the label from the requested top, clamped between inside.top
        // and the last position where the label still fits.
        float resolvedTop = Math.max(minimumY, Math.min(maximumY,
                top + ColorScheme.clampOffset(vertical)));
        RectF bounds = new RectF(resolvedLeft, resolvedTop,
                resolvedLeft + measuredWidth + 2f * horizontalPadding,
                resolvedTop + measuredHeight);
        float cellWidth = resolvedLeft + horizontalPadding;
        // Baseline y for drawText; metrics.top is negative, so this lies below resolvedTop.
        float cellHeight = resolvedTop - metrics.top;
        return new TextRegion(text, inside, bounds, cellWidth, cellHeight);
    }

    public static TextRegion layoutLabelInside(Paint measurePaint, String text, RectF rect, float scale,
                                               int horizontal, int vertical) {
        if (!isValidRect(rect) || !Float.isFinite(scale) || scale <= 0f) {
            return emptyLayout(new RectF());
        }
        RectF inside = new RectF(rect);
        // Same one-scale-unit inset as layoutLabel; the label then starts 3 scale units below the
        // inset top.
        inside.inset(scale, scale);
        float top = inside.top + 3f * scale;
        return layoutLabelAt(measurePaint, text, inside, top, scale, horizontal, vertical);
    }

    /** 把检测结果转换为 ItemRect 列表；缺少边界的项保留为 null。 */
    public static ArrayList toItemRects(List items) {
        ArrayList result = new ArrayList<>();
        for (DetectedItem item : (List<DetectedItem>) items) {
            // Items without bounds become null entries instead of being skipped, so indices in the
            // result match indices in the input; applyPartialUpdate relies on this to map kept
            // indices back to old items.
            if (item == null || item.bounds == null) result.add(null);
            else result.add(new ItemRect(item.bounds.left, item.bounds.top,
                    item.bounds.right, item.bounds.bottom, item.name, item.stackQuantity, item.score));
        }
        return result;
    }

    public static boolean isValidRect(RectF rect) {
        // Rejects null, NaN or infinite edges, and rectangles with zero or negative width or
        // height.
        return rect != null
                && Float.isFinite(rect.left) && Float.isFinite(rect.top)
                && Float.isFinite(rect.right) && Float.isFinite(rect.bottom)
                && rect.right > rect.left && rect.bottom > rect.top;
    }

    public final boolean applyItemMask(long batchId, Set hidden) {
        // 只有当前正在显示的帧才接受遮罩。
        if (batchId != frameId || !visible) return false;
        // An equal mask means nothing changes, so it is accepted without counting stats or
        // redrawing.
        if (maskSet.equals(hidden)) return true;
        // Counted against the cached snapshot; with 5 items and 2 hidden, kept is 3, and hiding 5
        // or more of 5 also increments annotatedItemCount.
        int originalCount = cachedResult == null ? 0 : cachedResult.items.size();
        CaptureStats d = CaptureService.stats;
        int hiddenCount = hidden.size();
        synchronized (d) {
            if (hiddenCount > 0) {
                ++d.perItemTempCount;
                if (hiddenCount >= originalCount) ++d.annotatedItemCount;
            }
            d.recentKeptCount = Math.max(0, originalCount - hiddenCount);
            d.recentHiddenCount = hiddenCount;
            d.trace.logEvent(SystemClock.elapsedRealtime(), "projection_item_mask", "total", originalCount,
                    "hidden", hiddenCount, "kept", d.recentKeptCount);
        }
        // Stores a copy, so changes the caller later makes to hidden do not alter what is drawn.
        maskSet = Collections.unmodifiableSet(new HashSet<>(hidden));
        ++revision;
        overlayView.invalidate();
        return true;
    }

    public final FrozenSnapshot getFrameResult() {
        // While nothing is shown, callers get an empty snapshot tagged with the current frame id
        // and revision instead of null.
        if (!visible) return new FrozenSnapshot(frameId, revision,
                Collections.<DetectedItem>emptyList(), Collections.emptySet());
        FrozenSnapshot snap = cachedResult;
        // Null means the cache belongs to another frame or to an older revision; for example, a
        // mask applied after caching bumps revision and invalidates it.
        if (snap == null || snap.firstTimeMs != frameId || snap.lastTimeMs != revision) return null;
        return snap;
    }

    public final void clearOverlay(String reason) {
        // Bumped first, so any snapshot cached before the clear no longer matches.
        revision++;
        // Item count before the reset, used to tell a real clear from clearing an already empty
        // overlay in the stats.
        int originalCount = overlayView.snapshot.items.size();
        CaptureStats d = CaptureService.stats;
        boolean wasVisible = visible;
        synchronized (d) {
            ++d.clearCallCount;
            if (originalCount > 0) ++d.markedClearedCount;
            else ++d.originallyEmptyCount;
            if (wasVisible && originalCount > 0) ++d.visibleClearedCount;
            d.visible = false;
            d.keptCandidateCount = 0;
            if (originalCount > 0) {
                d.lastVisibleChange = "全部清空；原候选=" + originalCount +
                        "；原先可见=" + wasVisible + "；原因=" + reason;
            }
        }
        // Only stale-source and geometry failures count as rejections; the prefix test covers
        // every reason that starts with result_source_too_old.
        if (reason.startsWith("result_source_too_old")
                || reason.equals("invalid_window_geometry")) {
            d.recordRejection(SystemClock.elapsedRealtime(), "悬浮发布", reason);
        }
        // Publishes zero items for every clear, whatever the reason.
        d.onPublish(SystemClock.elapsedRealtime(), 0, reason);
        maskSet = Collections.emptySet();
        cachedResult = null;
        overlayView.snapshot = OcrResult.UNKNOWN;
        overlayView.setVisibility(View.INVISIBLE);
        visible = false;
        // Resets the frame id to -1, so masks or partial updates for the old frame are refused.
        frameId = -1L;
        lastReason = reason;
        overlayView.invalidate();
    }

    public final void refreshLabels() {
        AssistantPreferences prefs = overlayView.prefs;
        ColorScheme scheme = prefs.getPriceConfig();
        int scaleTag = prefs.getLabelFontSize();
        boolean name = prefs.getFlag("label_names");
        boolean box = prefs.getFlag("label_boxes");
        String sig = overlayView.buildPriceSignature();
        String newKey = overlayView.buildCacheKey(scaleTag, name, box, scheme, sig);
        // Nothing that affects label drawing changed, so the redraw is skipped.
        if (newKey.equals(overlayView.cacheKey)) return;
        revision++;
        overlayView.invalidate();
    }

    public final boolean applyPartialUpdate(InventorySnapshot result, long expectedFrameId) {
        OcrResult last = overlayView.snapshot;
        // A partial update applies only to the frame that is shown, with the same source mode and
        // a non-null item list.
        if (expectedFrameId < 0 || frameId != expectedFrameId || !Objects.equals(last.source, result.mode) || result.items == null) {
            return false;
        }
        // 返回的是仍保留的旧项下标；空数组表示全部移除。
        int[] removed = AccountCheck.diffIndices(toItemRects(last.items), toItemRects(result.items));
        // Null from diffIndices means the new list cannot be treated as a subset of the old, so
        // the caller has to fall back to a full update.
        if (removed == null) return false;
        if (removed.length == 0) {
            clearOverlay("screen_item_changed");
            return true;
        }
        // Every old item was kept, so the display is already correct and only success is reported.
        if (removed.length == last.items.size()) return true;
        ArrayList filtered = new ArrayList<>();
        int N = last.items.size();
        boolean[] keptMask = new boolean[N];
        // Marks the kept indices; with 4 old items and kept indices {0, 2}, items 0 and 2 survive
        // in their original order.
        for (int idx : removed) keptMask[idx] = true;
        for (int i = 0; i < N; i++) {
            if (keptMask[i]) filtered.add(last.items.get(i));
        }
        // The new snapshot keeps the old scale, offset and source, since only the item list
        // changes.
        overlayView.snapshot = new OcrResult(filtered, last.scaleX, last.scaleY, last.offsetX, last.offsetY, last.source);
        ++revision;
        overlayView.invalidate();
        CaptureStats d = CaptureService.stats;
        long now = SystemClock.elapsedRealtime();
        int before = last.items.size();
        int after = filtered.size();
        boolean shown = visible;
        synchronized (d) {
            ++d.localUpdateCount;
            d.visible = shown;
            d.keptCandidateCount = after;
            d.lastVisibleChange = "局部删减；原候选=" + before + "；保留=" + after +
                    "；可见=" + shown + "；原因=screen_item_changed";
            d.logEvent(now, d.lastVisibleChange);
        }
        return true;
    }

    public final void showResult(InventorySnapshot result, Rect region, long newFrameId, long capturedAt) {
        // result.version and result.flags serve as the source frame width and height.
        int targetWidth = result.version;
        int targetHeight = result.flags;
        if (region == null || region.isEmpty() || targetWidth <= 0 || targetHeight <= 0) {
            clearOverlay("invalid_window_geometry");
            return;
        }
        // A result from a frame captured 3000 ms or more ago is stale. The capture loop also hides
        // the overlay after 3000 ms without a frame.
        long age = SystemClock.elapsedRealtime() - capturedAt;
        // A negative age means the capture time is ahead of the clock, and it is rejected like an
        // old one; a stale result is logged but leaves the current overlay as it is.
        if (age < 0 || age >= 3000L) {
            CaptureStats d = CaptureService.stats;
            d.recordRejection(SystemClock.elapsedRealtime(), "悬浮发布", "result_source_too_old");
            d.recordStaleResult(SystemClock.elapsedRealtime(), "result_source_too_old", visible, overlayView.snapshot.items.size());
            return;
        }
        // A disabled or empty result, or a missing overlay permission, clears the overlay instead
        // of showing stale boxes.
        if (!result.enabled || result.items.isEmpty() || !Settings.canDrawOverlays(service)) {
            clearOverlay("cleared");
            return;
        }
        // If the window cannot be added, the call returns without changing state; overlayReady has
        // already recorded why.
        if (!overlayReady()) return;
        // Age is checked again because adding the window can take time, pushing a result that was
        // fresh past the 3000 ms limit.
        long ageAfterSetup = SystemClock.elapsedRealtime() - capturedAt;
        if (ageAfterSetup < 0 || ageAfterSetup >= 3000L) {
            CaptureStats d = CaptureService.stats;
            d.recordRejection(SystemClock.elapsedRealtime(), "悬浮发布",
                    "result_source_too_old_after_window_setup");
            d.recordStaleResult(SystemClock.elapsedRealtime(), "result_source_too_old_after_window_setup",
                    visible, overlayView.snapshot.items.size());
            return;
        }
        List currentResult = result.items != null ? result.items : Collections.emptyList();
        boolean samePrevious = visible;
        // Counts as a local update when the overlay was visible, the item count shrank, the source
        // is unchanged, and the new items map onto old ones; it affects only the stats.
        boolean localUpdate = samePrevious && currentResult.size() < overlayView.snapshot.items.size()
                && Objects.equals(overlayView.snapshot.source, result.mode)
                && AccountCheck.diffIndices(toItemRects(overlayView.snapshot.items), toItemRects(currentResult)) != null;
        maskSet = Collections.emptySet();
        sourceWidth = targetWidth;
        sourceHeight = targetHeight;
        // Maps source pixels to screen: a 1080 px wide region over a 540 px source gives scaleX
        // 2.0, with region.left and region.top as the offset.
        overlayView.snapshot = new OcrResult(currentResult,
                (float) region.width() / targetWidth,
                (float) region.height() / targetHeight,
                region.left, region.top, result.mode);
        ++revision;
        // The frame id, capture time and visibility are set after the snapshot and revision, so
        // masks for this frame can be accepted once the state is complete.
        frameId = newFrameId;
        sourceTimestamp = capturedAt;
        overlayView.setVisibility(View.VISIBLE);
        visible = true;
        overlayView.invalidate();
        CaptureStats d = CaptureService.stats;
        int size = currentResult.size();
        synchronized (d) {
            if (samePrevious) ++d.continuousUpdateCount;
            else ++d.shownUpdateCount;
            if (localUpdate) ++d.localUpdateCount;
            d.visible = true;
            d.keptCandidateCount = size;
            d.lastVisibleChange = (localUpdate ? "局部更新" : (samePrevious ? "连续更新" : "显示或恢复")) +
                    "；候选=" + size + "；原因=new_confirmed_result";
        }
        lastReason = "new_confirmed_result";
    }

    private boolean overlayReady() {
        // The window is added at most once; after a failure overlayAdded stays false, so the next
        // call tries again.
        if (overlayAdded) return true;
        if (!Settings.canDrawOverlays(service)) return false;

        // A full-screen overlay that takes no touches or focus and may extend under system bars.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // 透明度不超过系统允许的触摸穿透上限。
        params.alpha = Math.max(0f, Build.VERSION.SDK_INT >= 31
                ? Math.min(0.75f, service.getSystemService(InputManager.class).getMaximumObscuringOpacityForTouch())
                : 0.75f);
        overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        try {
            // Added invisible; showResult makes it visible only once a fresh result has been
            // installed.
            overlayView.setVisibility(View.INVISIBLE);
            windowManager.addView(overlayView, params);
            overlayAdded = true;
            return true;
        } catch (RuntimeException e) {
            // A failed add leaves recognition running; the status text and a stale-result entry
            // record that the overlay could not be shown.
            CaptureService.statusText = "悬浮标注权限不可用；本机识别仍在运行。";
            CaptureService.stats.recordStaleResult(SystemClock.elapsedRealtime(),
                    "overlay_window_unavailable", visible, overlayView.snapshot.items.size());
            return false;
        }
    }

}
