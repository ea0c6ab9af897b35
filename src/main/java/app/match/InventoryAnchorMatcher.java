/*
 * Finds one fixed title anchor on landscape screens by normalized template matching against
 * single-channel templates, which are loaded from a JSON asset and pre-scaled to 21 heights. match
 * shrinks the screen to at most 1280 columns and searches only an upper-left band. It first tries
 * a window around the previous hit, then searches around text-like blobs, then scans every
 * template over the whole band. Hits come back in screen coordinates, while lastRect and
 * fallbackRect keep them in reduced-image coordinates for the next call, and lastCrop caches a
 * missed region so an identical frame is skipped. hasAnchor rechecks the remembered window without
 * changing that state, and close releases the native Mat memory.
 */
package app.match;

import app.core.TitleSearchProbeTask;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public final class InventoryAnchorMatcher implements AutoCloseable {

    /**
     * Scaled template copies, in JSON order and then in ascending height from TEMPLATE_SIZES.
     */
    public final ArrayList<ImageHolder> templates = new ArrayList<>();
    /**
     * Copy of the reduced-image search region from the last unhinted search that found nothing.
     */
    public final Mat lastCrop = new Mat();
    /**
     * Reduced-image rectangle of the last hit; it is set to null by any miss.
     */
    public Rect lastRect;
    /**
     * Most recent hit; it survives misses and is cleared only when the screen size changes or the
     * screen is rejected.
     */
    public Rect fallbackRect;
    /**
     * Screen size of the previous match call; a different size invalidates the cached rectangles
     * and crop.
     */
    public int lastCols;
    public int lastRows;

    public InventoryAnchorMatcher(Context context) throws IOException, JSONException {
        try (InputStream in = context.getAssets().open("personal-supplies-anchor.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] block = new byte[4096];
            int count;
            while ((count = in.read(block)) != -1) {
                buffer.write(block, 0, count);
            }
            // The whole asset is read into memory first because JSONObject parses from a string.
            JSONObject root = new JSONObject(buffer.toString("UTF-8"));
            JSONArray items = root.getJSONArray("templates");
            for (int i = 0; i < items.length(); i += 1) {
                JSONObject item = items.getJSONObject(i);
                // Each entry must carry the expected title string; any other title aborts loading
                // through the catch below.
                if (!"\u4e2a\u4eba\u7269\u8d44".equals(item.getString("title"))) {
                    throw new IllegalArgumentException("Wrong inventory anchor");
                }
                Mat template = new Mat(item.getInt("height"), item.getInt("width"), CvType.CV_8UC1);
                // The decoded bytes fill the template row by row from the top-left corner.
                template.put(0, 0, Base64.decode(item.getString("pixels"), Base64.DEFAULT));
                try {
                    for (int size : TEMPLATE_SIZES) {
                        Mat scaled = new Mat();
                        // Width keeps the aspect ratio; for example, an 80x20 template scaled to
                        // height 10 becomes 40 wide.
                        int width = (int) Math.rint(template.cols() * (double) size / template.rows());
                        Imgproc.resize(
                                template,
                                scaled,
                                new Size(width, size),
                                0,
                                0,
                                Imgproc.INTER_AREA);
                        templates.add(new ImageHolder(scaled));
                    }
                } finally {
                    // Only the scaled copies are kept; the full-size template is released even if
                    // resizing throws.
                    template.release();
                }
            }
        } catch (Exception error) {
            // Releases any templates already built before rethrowing, so a failed constructor
            // leaks no Mats.
            close();
            throw error;
        }
    }

    /**
     * Returns the best hit in screen coordinates, or null. A non-null hint limits the search to
     * that screen rectangle, and fullInventory limits it to the window around the previous hit.
     */
    public final Hint match(
            Mat screen,
            Rect hint,
            boolean fullInventory,
            TitleSearchProbeTask continuePipeline) {
        // Clears the record that scan compares its candidates against, so each call starts fresh.
        lastMatch = null;
        int width = screen.cols();
        int height = screen.rows();
        // Portrait screens and screens smaller than 320x160 are rejected, and all cached state is
        // dropped.
        if (width <= height || width < 320 || height < 160) {
            lastRect = null;
            fallbackRect = null;
            lastCrop.release();
            return null;
        }
        // Cached rectangles are in reduced-image coordinates of the old size, so they are
        // meaningless after a resize.
        if (width != lastCols || height != lastRows) {
            lastRect = null;
            fallbackRect = null;
            lastCrop.release();
        }
        lastCols = width;
        lastRows = height;

        // A 2560x1440 screen gives scale 0.5 and a 1280x720 probe; screens up to 1280 wide keep
        // scale 1.0.
        double probeScale = Math.min(1.0, 1280.0 / width);
        Mat probe = new Mat();
        Mat crop = null;
        try {
            Imgproc.resize(
                    screen,
                    probe,
                    new Size(
                            (int) Math.rint(width * probeScale),
                            (int) Math.rint(height * probeScale)),
                    0,
                    0,
                    Imgproc.INTER_AREA);
            // Actual ratios after rounding; they map coordinates in both directions.
            double scaleX = probe.cols() / (double) width;
            double scaleY = probe.rows() / (double) height;
            // The band runs from 3.5% to 30% of the height and over the left 42% of the width; at
            // 1280x720 that is rows 25 to 216 and 538 columns.
            int searchTop = (int) Math.floor(probe.rows() * 0.035);
            int searchBottom = (int) Math.ceil(probe.rows() * 0.300);
            Rect frame = new Rect(
                    0,
                    searchTop,
                    (int) Math.ceil(probe.cols() * 0.420),
                    searchBottom - searchTop);
            Rect bounds = frame;
            // The screen-space hint is scaled down and intersected with the band.
            if (hint != null) {
                int left = Math.max(bounds.x, (int) Math.floor(hint.x * scaleX));
                int top = Math.max(bounds.y, (int) Math.floor(hint.y * scaleY));
                int right = Math.min(bounds.x + bounds.width,
                        (int) Math.ceil((hint.x + hint.width) * scaleX));
                int bottom = Math.min(bounds.y + bounds.height,
                        (int) Math.ceil((hint.y + hint.height) * scaleY));
                // A hint that does not overlap the band ends the call before any cached state
                // changes.
                if (right <= left || bottom <= top) {
                    return null;
                }
                bounds = new Rect(left, top, right - left, bottom - top);
            }
            crop = probe.submat(bounds);
            // Skip the search when the region is unchanged since the last miss.
            if (!fullInventory
                    && hint == null
                    && lastRect == null
                    && !lastCrop.empty()
                    && lastCrop.size().equals(crop.size())
                    && Core.norm(crop, lastCrop, Core.NORM_INF) == 0) {
                // This applies only to a plain call with no current hit, and only when the maximum
                // absolute pixel difference from the cached miss is zero, so the earlier miss
                // stands.
                return null;
            }
            Hint best = null;
            // The last hit is preferred and the fallback is used after a miss; both are in
            // reduced-image coordinates.
            Rect last = lastRect;
            if (last == null) {
                last = fallbackRect;
            }
            if (last != null) {
                // The window spans half a width to the left, one width to the right, one height
                // above and two below. Last hit (100,50,60,20) gives x 70 to 190 and y 30 to 90
                // before clipping.
                int left = Math.max(bounds.x, last.x - last.width / 2);
                int top = Math.max(bounds.y, last.y - last.height);
                int right = Math.min(bounds.x + bounds.width, last.x + last.width * 3 / 2);
                int bottom = Math.min(bounds.y + bounds.height, last.y + last.height * 2);
                if (right <= left || bottom <= top) {
                    best = null;
                } else {
                    // Passing the previous height keeps only templates within one row of it.
                    best = scan(
                            probe,
                            new Rect(left, top, right - left, bottom - top),
                            scaleX,
                            scaleY,
                            last.height,
                            null);
                }
            }
            // Full-inventory calls never do the wide search, and a miss returns here, leaving
            // lastRect, fallbackRect and lastCrop unchanged.
            if (best == null && fullInventory) {
                return null;
            }
            if (best == null) {
                invokeCallback(continuePipeline);
                // The blob-guided search runs first, and the full scan of every template over the
                // band runs only when it finds nothing.
                Hint textHit = findByContours(
                        probe, bounds, scaleX, scaleY, continuePipeline);
                if (textHit != null) {
                    best = textHit;
                } else {
                    best = scan(probe, bounds, scaleX, scaleY, 0, continuePipeline);
                }
                invokeCallback(continuePipeline);
            }
            // Only unhinted misses are cached; any hit or hinted call drops the cache so the skip
            // check cannot fire on stale data.
            if (best == null && hint == null) {
                crop.copyTo(lastCrop);
            } else {
                lastCrop.release();
            }
            Rect next;
            if (best == null) {
                next = null;
            } else {
                // Converts the screen-space hit back to reduced-image coordinates; x 240 at scale
                // 0.5 becomes 120.
                next = new Rect(
                        (int) Math.rint(best.x * scaleX),
                        (int) Math.rint(best.y * scaleY),
                        (int) Math.rint(best.width * scaleX),
                        (int) Math.rint(best.height * scaleY));
            }
            // A miss clears lastRect, but fallbackRect keeps the previous hit for the next local
            // window.
            lastRect = next;
            if (next != null) {
                fallbackRect = next;
            }
            return best;
        } finally {
            if (crop != null) {
                crop.release();
            }
            probe.release();
        }
    }

    /**
     * Reports whether the anchor is still found near the remembered rectangle on a screen of the
     * same size. It does this without a wide search and without changing lastRect, fallbackRect,
     * lastCrop or lastMatch.
     */
    public final boolean hasAnchor(Mat screen) {
        int width = screen.cols();
        int height = screen.rows();
        Rect last = lastRect != null ? lastRect : fallbackRect;
        if (last == null
                || width != lastCols
                || height != lastRows
                || width <= height
                || width < 320
                || height < 160) {
            // Without a previous hit, after a size change or on a rejected screen shape, there is
            // nothing to recheck.
            return false;
        }
        // scan may overwrite lastMatch, so it is saved here and restored in the finally block.
        Hint previous = lastMatch;
        boolean result;
        Mat probe = new Mat();
        try {
            double probeScale = Math.min(1.0, 1280.0 / width);
            Imgproc.resize(
                    screen,
                    probe,
                    new Size(
                            (int) Math.rint(width * probeScale),
                            (int) Math.rint(height * probeScale)),
                    0,
                    0,
                    Imgproc.INTER_AREA);
            double scaleX = probe.cols() / (double) width;
            double scaleY = probe.rows() / (double) height;
            int searchTop = (int) Math.floor(probe.rows() * 0.035);
            int searchBottom = (int) Math.ceil(probe.rows() * 0.300);
            // The window has the same shape as in match but is clipped to the band, with the left
            // edge at column zero.
            int left = Math.max(0, last.x - last.width / 2);
            int top = Math.max(searchTop, last.y - last.height);
            int right = Math.min(
                    (int) Math.ceil(probe.cols() * 0.420), last.x + last.width * 3 / 2);
            int bottom = Math.min(searchBottom, last.y + last.height * 2);
            result = right > left
                    && bottom > top
                    && scan(
                            probe,
                            new Rect(left, top, right - left, bottom - top),
                            scaleX,
                            scaleY,
                            last.height,
                            null)
                    != null;
        } finally {
            lastMatch = previous;
            probe.release();
        }
        return result;
    }

    /**
     * Scans bounds of source with every template and returns the highest-scoring candidate that
     * passes the strip check, in screen coordinates, or null. A positive expectedHeight restricts
     * which template sizes are tried.
     */
    public final Hint scan(
            Mat source,
            Rect bounds,
            double scaleX,
            double scaleY,
            int expectedHeight,
            TitleSearchProbeTask continuePipeline) {
        Mat search = source.submat(bounds);
        Mat result = new Mat();
        Mat screenPatch = new Mat();
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stdDev = new MatOfDouble();
        Hint best = null;
        try {
            for (ImageHolder holder : templates) {
                invokeCallback(continuePipeline);
                // Templates larger than the region cannot be matched, and with an expected height
                // only sizes within one row are tried.
                if (holder.image.cols() > search.cols()
                        || holder.image.rows() > search.rows()
                        || expectedHeight > 0
                        && Math.abs(holder.image.rows() - expectedHeight) > 1) {
                    continue;
                }
                Imgproc.matchTemplate(search, holder.image, result, Imgproc.TM_CCOEFF_NORMED);
                // Up to four peaks per template are examined, each after blanking the one before.
                for (int attempt = 0; attempt < 4; attempt += 1) {
                    Core.MinMaxLocResult peak = Core.minMaxLoc(result);
                    double score = peak.maxVal;
                    // A NaN or infinite score, as from a flat region, ends this template.
                    if (!Double.isFinite(score)) {
                        break;
                    }
                    // beatsLast tracks the best candidate seen in this match call, while qualifies
                    // requires a score of at least 0.75 that also beats this scan's best.
                    boolean beatsLast = lastMatch == null || score > lastMatch.score;
                    boolean qualifies = score >= 0.75 && (best == null || score > best.score);
                    if (!beatsLast && !qualifies) {
                        break;
                    }
                    int patchX = (int) peak.maxLoc.x;
                    int patchY = (int) peak.maxLoc.y;
                    boolean textured;
                    boolean stable;
                    Mat candidate = search.submat(new Rect(
                            patchX,
                            patchY,
                            holder.image.cols(),
                            holder.image.rows()));
                    try {
                        Core.meanStdDev(candidate, mean, stdDev);
                        // A standard deviation below 8 marks a nearly flat patch that correlation
                        // alone would not reject.
                        textured = stdDev.get(0, 0)[0] >= 8;
                        // Only textured, qualifying peaks get the stricter per-strip check.
                        stable = textured
                                && qualifies
                                && matchInStrips(
                                        candidate, holder.image, screenPatch, mean, stdDev);
                    } finally {
                        candidate.release();
                    }
                    // Adds the region offset and divides by the scale; x offset 100 plus peak 20
                    // at scale 0.5 gives screen x 240.
                    Hint hint = new Hint(
                            "\u4e2a\u4eba\u7269\u8d44",
                            "in_match",
                            score,
                            (int) Math.rint((bounds.x + peak.maxLoc.x) / scaleX),
                            (int) Math.rint((bounds.y + peak.maxLoc.y) / scaleY),
                            (int) Math.rint(holder.image.cols() / scaleX),
                            (int) Math.rint(holder.image.rows() / scaleY));
                    // lastMatch may record textured candidates below 0.75, so the best near miss
                    // stays visible to callers.
                    if (textured && beatsLast) {
                        lastMatch = hint;
                    }
                    // Later templates can still replace this hit, but only with a higher score.
                    if (stable) {
                        best = hint;
                        break;
                    }
                    // A non-qualifying peak means no lower peak of this template can qualify
                    // either.
                    if (!qualifies) {
                        break;
                    }
                    // Blank out the rejected peak so the next-best location is tried.
                    int radius = Math.max(2, holder.image.rows() / 3);
                    Imgproc.rectangle(
                            result,
                            new Point(Math.max(0, patchX - radius), Math.max(0, patchY - radius)),
                            new Point(
                                    Math.min(result.cols() - 1, patchX + radius),
                                    Math.min(result.rows() - 1, patchY + radius)),
                            new Scalar(-1),
                            -1);
                }
            }
            invokeCallback(continuePipeline);
            return best;
        } finally {
            search.release();
            result.release();
            screenPatch.release();
            mean.release();
            stdDev.release();
        }
    }

    /**
     * Finds text-like blobs in the band and runs the template scan on a padded box around each
     * one. It returns the highest-scoring hit in screen coordinates, or null.
     */
    public final Hint findByContours(
            Mat source,
            Rect bounds,
            double scaleX,
            double scaleY,
            TitleSearchProbeTask continuePipeline) {
        Mat search = source.submat(bounds);
        Mat binary = new Mat();
        Mat mask = new Mat();
        Mat hierarchy = new Mat();
        Mat kernel = Imgproc.getStructuringElement(
                Imgproc.MORPH_RECT, new Size(7, 3));
        ArrayList<MatOfPoint> contours = new ArrayList<>();
        Hint best = null;
        try {
            // With a block of 15 and an offset of -8, pixels brighter than their local mean by
            // more than 8 become white, which picks out light text on a darker background.
            Imgproc.adaptiveThreshold(
                    search,
                    binary,
                    255,
                    Imgproc.ADAPTIVE_THRESH_MEAN_C,
                    Imgproc.THRESH_BINARY,
                    15,
                    -8);
            // Closing with a 7x3 rectangle joins neighbouring glyphs horizontally into word-sized
            // blobs.
            Imgproc.morphologyEx(binary, mask, Imgproc.MORPH_CLOSE, kernel);
            Imgproc.findContours(
                    mask,
                    contours,
                    hierarchy,
                    Imgproc.RETR_EXTERNAL,
                    Imgproc.CHAIN_APPROX_SIMPLE);
            for (MatOfPoint contour : contours) {
                invokeCallback(continuePipeline);
                Rect textRect = Imgproc.boundingRect(contour);
                // Keeps blobs 5 to 36 rows tall and 2.2 to 6 times as wide as tall; a 14-row blob
                // must be 31 to 84 columns wide.
                if (textRect.height < 5
                        || textRect.height > 36
                        || textRect.width < 20
                        || textRect.width < textRect.height * 2.2
                        || textRect.width > textRect.height * 6.0) {
                    continue;
                }
                // Padding is at least 4 pixels; a 14-row blob gets ceil(4.9) = 5. The box is
                // clipped to bounds, so it may end up smaller than some templates, which scan then
                // skips.
                int pad = Math.max(4, (int) Math.ceil(textRect.height * 0.35));
                int left = Math.max(bounds.x, bounds.x + textRect.x - pad);
                int top = Math.max(bounds.y, bounds.y + textRect.y - pad);
                int right = Math.min(bounds.x + bounds.width,
                        bounds.x + textRect.x + textRect.width + pad);
                int bottom = Math.min(bounds.y + bounds.height,
                        bounds.y + textRect.y + textRect.height + pad);
                Hint hint = scan(
                        source,
                        new Rect(left, top, right - left, bottom - top),
                        scaleX,
                        scaleY,
                        0,
                        continuePipeline);
                // Shorter blobs may be only part of the title, so the box is retried with 1.5
                // heights of horizontal padding, 21 pixels for 14 rows, while the vertical extent
                // stays the same.
                if (hint == null && textRect.width < textRect.height * 3.5) {
                    pad = (int) Math.ceil(textRect.height * 1.5);
                    left = Math.max(bounds.x, bounds.x + textRect.x - pad);
                    right = Math.min(bounds.x + bounds.width,
                            bounds.x + textRect.x + textRect.width + pad);
                    hint = scan(
                            source,
                            new Rect(left, top, right - left, bottom - top),
                            scaleX,
                            scaleY,
                            0,
                            continuePipeline);
                }
                if (hint != null && (best == null || hint.score > best.score)) {
                    best = hint;
                }
            }
            invokeCallback(continuePipeline);
            return best;
        } finally {
            for (MatOfPoint contour : contours) {
                contour.release();
            }
            search.release();
            binary.release();
            mask.release();
            hierarchy.release();
            kernel.release();
        }
    }

    /**
     * Runs the given task when one is passed; match, scan and findByContours call it between units
     * of work.
     */
    public static void invokeCallback(TitleSearchProbeTask callback) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Splits a candidate patch and its same-sized template into four column strips. The patch
     * passes only if every strip is textured and correlates with the template strip at 0.50 or
     * better.
     */
    public static boolean matchInStrips(
            Mat source,
            Mat template,
            Mat result,
            MatOfDouble mean,
            MatOfDouble stdDev) {
        for (int index = 0; index < 4; index += 1) {
            // Integer division spreads the remainder across strips; 50 columns give the cuts 0,
            // 12, 25, 37 and 50.
            int left = template.cols() * index / 4;
            int right = template.cols() * (index + 1) / 4;
            Rect bounds = new Rect(left, 0, right - left, template.rows());
            Mat sourcePart = source.submat(bounds);
            Mat templatePart = template.submat(bounds);
            try {
                Core.meanStdDev(sourcePart, mean, stdDev);
                // A flat strip fails at once, since its correlation would be undefined or
                // meaningless.
                if (stdDev.get(0, 0)[0] < 8) {
                    return false;
                }
                // The strips have equal size, so the result is a single score.
                Imgproc.matchTemplate(sourcePart, templatePart, result, Imgproc.TM_CCOEFF_NORMED);
                double score = Core.minMaxLoc(result).maxVal;
                if (!Double.isFinite(score) || score < 0.50) {
                    return false;
                }
            } finally {
                sourcePart.release();
                templatePart.release();
            }
        }
        return true;
    }

    /**
     * Best textured candidate recorded by scan since match last reset it, which may be below the
     * acceptance threshold.
     */
    public Hint lastMatch;

    /**
     * Also called by the constructor on failure, so it must work with a partly filled template
     * list.
     */
    @Override
    public final void close() {
        for (ImageHolder image : templates) {
            image.image.release();
        }
        templates.clear();
        lastCrop.release();
        lastRect = null;
        fallbackRect = null;
    }

    /**
     * Template heights in reduced-image pixels; each template in the asset yields 21 scaled
     * copies.
     */
    public static final int[] TEMPLATE_SIZES = {
            8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 24, 26, 28, 30, 32, 36
    };
}
