/*
 * Finds known title templates in screen frames and keeps the last accepted hit, so later frames
 * can be answered cheaply. Frames enter through detect or detectPage. Each first tries the primary
 * anchor matcher, then falls back to OpenCV normalized template matching over grayscale,
 * downscaled copies through matchScaled and matchTemplates. Several pieces of shared state decide
 * whether a frame is reused, skipped or searched only near where it changed: pixel fingerprints of
 * the accepted hit, a cached page-title search, the previous unmatched gray frame and a timestamp
 * of the last full search. setResult and reset keep that state consistent, and close releases the
 * native Mats the instance holds.
 */
package app.match;

import app.core.ElapsedClock;
import app.core.MultiPurposeHelper;
import app.core.TitleSearchProbeTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Holds detection state for one stream of frames; the fields are public and changed by each
 * detection call, none of the methods synchronize, and only lastMatch is volatile.
 */
public final class TemplateMatcher implements AutoCloseable {
    /**
     * Tried first on every path, and its lastMatch is copied into this class's lastMatch after
     * each full match.
     */
    public final InventoryAnchorMatcher primaryMatcher;
    /**
     * Consulted only by isLikelyPage.
     */
    public final InventoryAnchorMatcher secondaryMatcher;
    /**
     * Reduced size set used by the full-frame search in detect's page path.
     */
    public final ArrayList<NamedImage> templates = new ArrayList<>();
    /**
     * Owns every template Mat; it feeds matchScaled and the search margins in detectPage, and
     * close releases it.
     */
    public final ArrayList<NamedImage> allTemplates = new ArrayList<>();
    /**
     * Holds the elapsedRealtime of the last full-frame search in detectPage, or -1 when none has
     * run.
     */
    public final NativeHandle throttle = new NativeHandle();
    /**
     * Gray copy of the last frame that produced no result, used as the baseline for change
     * detection; setResult and reset release it.
     */
    public final Mat previousGray = new Mat();
    public final FrameCropper regionCache = new FrameCropper();
    /**
     * Top-left corner of the last frame whose cached page search found nothing.
     */
    public final Mat pageMat = new Mat();
    public final ElapsedClock clock;
    /**
     * Best candidate of the latest attempt, which may score below the acceptance threshold.
     */
    public volatile Hint lastMatch;
    /**
     * Accepted hit; its scene, in_match or warehouse, decides how later frames recheck it.
     */
    public Hint currentResult;
    public Hint pageResult;
    public PixelRegion matchFingerprint;
    public PixelRegion warehouseFingerprint;
    public PixelRegion pageFingerprint;
    /**
     * lastWidth and lastHeight describe the frame of currentResult, frameWidth and frameHeight the
     * frames seen by detectPage, and pageWidth and pageHeight the page cache.
     */
    public int lastWidth, lastHeight, frameWidth, frameHeight, pageWidth, pageHeight;
    /**
     * templateScale is the longest-side limit of the last scaled hit in detectPage, starting at
     * 768.
     */
    public int templateScale = 768, pageScale;
    public long skipCount;
    public boolean fastMode;
    public boolean pageMode = true;
    public String label;
    public boolean scoped;

    static {
        // Runs before any instance exists, so the native library is loaded before field
        // initializers such as new Mat() execute.
        System.loadLibrary("opencv_java4");
    }

    /**
     * Builds both anchor matchers and a set of resized warehouse title templates from the bundled
     * JSON asset; any failure releases what was built through close and is rethrown.
     */
    public TemplateMatcher(Context context) throws IOException, JSONException {
        clock = new ElapsedClock();
        throttle.handle = -1L;
        primaryMatcher = new InventoryAnchorMatcher(context);
        try (InputStream input = context.getAssets().open("pc-page-templates.json")) {
            secondaryMatcher = new InventoryAnchorMatcher(context);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            JSONArray array = new JSONObject(output.toString("UTF-8")).getJSONArray("templates");
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                // An entry without a scene key is classified by its title: one specific title
                // becomes in_match and any other becomes warehouse; only warehouse entries are
                // kept.
                String scene = object.optString("scene", object.getString("title").equals("\u672c\u5c40\u6536\u83b7") ? "in_match" : "warehouse");
                if (!"warehouse".equals(scene)) continue;
                int width = object.getInt("width"), height = object.getInt("height");
                // The decoded pixels fill an 8-bit single-channel Mat row by row, one byte per
                // pixel.
                Mat base = new Mat(height, width, CvType.CV_8UC1);
                base.put(0, 0, Base64.decode(object.getString("pixels"), Base64.DEFAULT));
                try {
                    // The loop variable is used as the target height in pixels, 6 through 24, with
                    // width kept proportional; a 100x20 source at 10 becomes rint(100*10/20) = 50
                    // by 10.
                    for (int scalePercent = 6; scalePercent <= 24; scalePercent++) {
                        Mat mat = new Mat();
                        Imgproc.resize(base, mat, new Size((int) Math.rint((double) width * scalePercent / height), scalePercent), 0, 0, Imgproc.INTER_AREA);
                        NamedImage template = new NamedImage(object.getString("title"), scene, mat);
                        allTemplates.add(template);
                        // allTemplates gets all 19 heights, while templates keeps heights up to 14
                        // plus the even ones above, 14 sizes in all.
                        if (scalePercent <= 14 || scalePercent % 2 == 0) templates.add(template);
                    }
                } finally {
                    base.release();
                }
            }
        } catch (Exception error) {
            close();
            throw error;
        }
    }

    /**
     * Gives the caller's task a turn between costly steps; a null task means nothing runs.
     */
    public static void runCallback(TitleSearchProbeTask shouldContinue) {
        if (shouldContinue != null) shouldContinue.run();
    }

    /**
     * Handles one frame and returns the accepted hit or null; pageMode and fastMode choose the
     * path, and the outcome is stored in the shared state for the next frame.
     */
    public Hint detect(Bitmap bitmap, TitleSearchProbeTask shouldContinue) {
        // Non-page mode asks only the primary anchor matcher and uses the title crop in
        // regionCache to skip frames whose title area has not changed.
        if (!pageMode) {
            lastMatch = null;
            if (currentResult != null && matchFingerprint != null && matchFingerprint.matchesPixels(bitmap)) {
                lastMatch = currentResult;
                return currentResult;
            }
            // Frames are skipped only while there is no accepted hit, and the crop is compared
            // only while the bitmap keeps the size it was cut from.
            if (currentResult == null) {
                boolean unchanged;
                Rect cropRegion = regionCache.crop;
                if (cropRegion != null && bitmap.getWidth() == regionCache.bitmapWidth && bitmap.getHeight() == regionCache.bitmapHeight) {
                    bitmap.getPixels(regionCache.pixels, 0, cropRegion.width, cropRegion.x, cropRegion.y, cropRegion.width, cropRegion.height);
                    unchanged = regionCache.pixelBuffers.isSameMask(regionCache.crop.width, regionCache.crop.height, regionCache.pixels);
                } else {
                    unchanged = false;
                }
                if (unchanged) {
                    skipCount++;
                    return null;
                }
            }
            Mat mat = new Mat();
            Mat gray = new Mat();
            try {
                Utils.bitmapToMat(bitmap, mat);
                Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGBA2GRAY);
                Hint result = primaryMatcher.match(gray, null, false, shouldContinue);
                lastMatch = primaryMatcher.lastMatch;
                if (result != null) {
                    // A hit makes the stored crop obsolete, so its pixels and the three mask Mats
                    // are dropped before the result is stored.
                    regionCache.crop = null;
                    regionCache.pixels = null;
                    MultiPurposeHelper mask = regionCache.pixelBuffers;
                    ((Mat) mask.primary).release();
                    ((Mat) mask.secondary).release();
                    ((Mat) mask.tertiary).release();
                    setResult(bitmap, result);
                    return result;
                }
                // On a miss, landscape frames of at least 320x160 get a fresh title-area crop;
                // other frames leave the previous crop in place.
                if (bitmap.getWidth() > bitmap.getHeight() && bitmap.getWidth() >= 320 && bitmap.getHeight() >= 160) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Title area measured on a frame scaled to at most 1280 wide, mapped back to full resolution
                    double scale = Math.min(1.0, 1280.0 / width);
                    double scaledWidth = (int) Math.rint(width * scale);
                    double scaledHeight = (int) Math.rint(scale * height);
                    double yScale = scaledHeight / height;
                    // For 2560x1440: scale 0.5 gives 1280x720, right = ceil(538/0.5)+1 = 1077, top
                    // = floor(25/0.5)-1 = 49, bottom = ceil(216/0.5)+1 = 433, so the crop is
                    // 1077x384 at y 49.
                    int right = Math.min(width, (int) Math.ceil(Math.ceil(scaledWidth * 0.42) / (scaledWidth / width)) + 1);
                    int top = Math.max(0, (int) Math.floor(Math.floor(0.035 * scaledHeight) / yScale) - 1);
                    int bottom = Math.min(height, (int) Math.ceil(Math.ceil(scaledHeight * 0.3) / yScale) + 1);
                    regionCache.loadCrop(bitmap, new Rect(0, top, right, bottom - top));
                }
                // A miss also drops the accepted hit, so the next frame goes through the skip
                // check.
                currentResult = null;
                matchFingerprint = null;
            } finally {
                mat.release();
                gray.release();
            }
            return null;
        }
        if (fastMode) return detectPage(bitmap, shouldContinue);
        lastMatch = null;
        // Only an in_match hit is reused this early; a warehouse hit is rechecked after the
        // primary matcher runs.
        if (currentResult != null && "in_match".equals(currentResult.scene) && matchFingerprint != null && matchFingerprint.matchesPixels(bitmap)) {
            lastMatch = currentResult;
            return currentResult;
        }
        Hint result = null;
        Mat mat = new Mat();
        Mat gray = new Mat();
        Mat scaled = new Mat();
        try {
            Utils.bitmapToMat(bitmap, mat);
            Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGBA2GRAY);
            result = primaryMatcher.match(gray, null, false, shouldContinue);
            lastMatch = primaryMatcher.lastMatch;
            if (currentResult != null && "in_match".equals(currentResult.scene) && result != null && lastWidth == bitmap.getWidth()) {
                bitmap.getHeight();
            }
            // The stored hit is replaced directly, without setResult, so previousGray and
            // warehouseFingerprint keep their earlier values here.
            if (result != null) {
                currentResult = result;
                matchFingerprint = PixelRegion.fromRegion(bitmap, result);
                lastWidth = bitmap.getWidth();
                lastHeight = bitmap.getHeight();
                return result;
            }
            // A stored warehouse hit is reused while its fingerprint matches, and the default
            // title region is refreshed from this frame.
            if (currentResult != null && "warehouse".equals(currentResult.scene) && matchFingerprint != null && matchFingerprint.matchesPixels(bitmap)) {
                warehouseFingerprint = PixelRegion.defaultTitleRegion(bitmap);
                lastMatch = currentResult;
                return currentResult;
            }
            // The template search runs on a copy whose longest side is at most 768.
            double scale = Math.min(1.0, 768.0 / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Imgproc.resize(gray, scaled, new Size((int) Math.rint(bitmap.getWidth() * scale), (int) Math.rint(bitmap.getHeight() * scale)), 0, 0, Imgproc.INTER_AREA);
            runCallback(shouldContinue);
            double xScale = (double) scaled.cols() / bitmap.getWidth();
            double yScale = (double) scaled.rows() / bitmap.getHeight();
            Rect searchRegion = null;
            // With a warehouse hit from a frame of the same size, the search first covers the area
            // around it, with a height tolerance of a fifth of the box (at least 2); a box of
            // 80x20 at (100,50) gives a 200x80 window at (60,30) and a tolerance of 4.
            if (currentResult != null && "warehouse".equals(currentResult.scene) && lastWidth == bitmap.getWidth() && lastHeight == bitmap.getHeight()) {
                int left = (int) Math.floor(currentResult.x * xScale);
                int top = (int) Math.floor(currentResult.y * yScale);
                int width = (int) Math.ceil(currentResult.width * xScale);
                int height = (int) Math.ceil(currentResult.height * yScale);
                int searchLeft = Math.max(0, left - width / 2);
                int searchTop = Math.max(0, top - height);
                searchRegion = new Rect(searchLeft, searchTop, Math.min(scaled.cols(), left + width * 2) - searchLeft, Math.min(scaled.rows(), top + height * 3) - searchTop);
                result = matchTemplates(scaled, searchRegion, xScale, yScale, Math.max(2, height / 5), height, templates, shouldContinue);
            }
            // Without a local hit, the reduced set is tried over the whole scaled frame with no
            // height limit.
            if (result == null) {
                searchRegion = new Rect(0, 0, scaled.cols(), scaled.rows());
                result = matchTemplates(scaled, searchRegion, xScale, yScale, Integer.MAX_VALUE, 0, templates, shouldContinue);
            }
            runCallback(shouldContinue);
            if (result == null && currentResult != null) {
                "warehouse".equals(currentResult.scene);
            }
            // The outcome is stored even when null, so a miss clears currentResult and
            // warehouseFingerprint.
            currentResult = result;
            matchFingerprint = PixelRegion.fromRegion(bitmap, result);
            lastWidth = bitmap.getWidth();
            lastHeight = bitmap.getHeight();
            warehouseFingerprint = result == null ? null : PixelRegion.defaultTitleRegion(bitmap);
            return result;
        } finally {
            mat.release();
            gray.release();
            scaled.release();
        }
    }

    /**
     * Page-mode detection. It throttles repeated full searches, reuses or rechecks the accepted
     * hit and narrows the search to the area that changed since the last unmatched frame. It falls
     * back from the primary matcher to the cached page corner and then to scaled template
     * matching.
     */
    public Hint detectPage(Bitmap bitmap, TitleSearchProbeTask shouldContinue) {
        lastMatch = null;
        // A new frame size invalidates stored positions and baselines, so the state is reset
        // before the size is recorded.
        if (frameWidth != bitmap.getWidth() || frameHeight != bitmap.getHeight()) {
            reset();
            frameWidth = bitmap.getWidth();
            frameHeight = bitmap.getHeight();
        }
        boolean sparseFrame = false;
        if (!previousGray.empty()) {
            // The two limits in the condition below leave a 500 ms window; a stamp of -1 or one
            // later than now disables the check.
            long now = SystemClock.elapsedRealtime(), lastAnchorRequest = throttle.handle;
            // Shortly after a full search without a result, sample a coarse 9x9 grid to judge how much of the frame changed
            if (currentResult == null && lastAnchorRequest >= 0L && now >= lastAnchorRequest && now - lastAnchorRequest < 750L && now - lastAnchorRequest < 500L) {
                // 81 RGBA pixels of 4 bytes; grid points run from the first to the last row and
                // column, so a 1921-wide frame samples x = 0, 240, ..., 1920.
                byte[] rgba = new byte[324];
                byte[] previousPixel = new byte[1];
                byte[] grayGrid = new byte[81];
                for (int row = 0; row < 9; row++) {
                    for (int column = 0; column < 9; column++) {
                        int pixel = bitmap.getPixel((int) ((long) column * (bitmap.getWidth() - 1) / 8L), (int) ((long) row * (bitmap.getHeight() - 1) / 8L));
                        int offset = (row * 9 + column) * 4;
                        // getPixel returns packed ARGB, so the bytes are reordered to R, G, B, A
                        // to suit COLOR_RGBA2GRAY.
                        rgba[offset] = (byte) (pixel >> 16);
                        rgba[offset + 1] = (byte) (pixel >> 8);
                        rgba[offset + 2] = (byte) pixel;
                        rgba[offset + 3] = (byte) (pixel >>> 24);
                    }
                }
                Mat grid = new Mat(9, 9, CvType.CV_8UC4);
                Mat grayPoints = new Mat();
                try {
                    grid.put(0, 0, rgba);
                    Imgproc.cvtColor(grid, grayPoints, Imgproc.COLOR_RGBA2GRAY);
                    grayPoints.get(0, 0, grayGrid);
                    // The box starts inverted, so right >= left holds only once some point has
                    // changed.
                    int left = bitmap.getWidth(), top = bitmap.getHeight(), right = -1, bottom = -1;
                    int brightest = 0, darkest = 255;
                    for (int row = 0; row < 9; row++) {
                        for (int column = 0; column < 9; column++) {
                            int x = (int) ((long) column * (bitmap.getWidth() - 1) / 8L);
                            int y = (int) ((long) row * (bitmap.getHeight() - 1) / 8L);
                            int value = grayGrid[row * 9 + column] & 0xff;
                            darkest = Math.min(darkest, value);
                            brightest = Math.max(brightest, value);
                            previousGray.get(y, x, previousPixel);
                            // A point counts as changed at 4 or more gray levels from
                            // previousGray, which has this frame's size because a size change
                            // resets it above.
                            if (Math.abs(value - (previousPixel[0] & 0xff)) >= 4) {
                                left = Math.min(left, x);
                                top = Math.min(top, y);
                                right = Math.max(right, x);
                                bottom = Math.max(bottom, y);
                            }
                        }
                    }
                    // The frame is skipped when the samples span at least 20 gray levels and the
                    // changed points cover more than a sixteenth of the frame, which for 1920x1080
                    // means more than 129600 pixels.
                    sparseFrame = brightest - darkest >= 20 && right >= left && bottom >= top
                            && (long) (right - left + 1) * (bottom - top + 1) > (long) bitmap.getWidth() * bitmap.getHeight() / 16L;
                } finally {
                    grid.release();
                    grayPoints.release();
                }
            }
        }
        if (sparseFrame) return null;
        Mat mat = new Mat(), gray = new Mat(), difference = new Mat();
        try {
            Utils.bitmapToMat(bitmap, mat);
            Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGBA2GRAY);
            Core.MinMaxLocResult range = Core.minMaxLoc(gray);
            // A near-uniform frame, with fewer than 16 levels between darkest and brightest,
            // becomes the new baseline and yields nothing.
            if (range.maxVal - range.minVal < 16) { gray.copyTo(previousGray); return null; }
            // A warehouse hit counts as stationary only while its title-region fingerprint
            // matches; an in_match hit always does.
            if (currentResult != null) {
                boolean stationary = true;
                if (!"in_match".equals(currentResult.scene)) {
                    stationary = warehouseFingerprint != null && warehouseFingerprint.matchesPixels(bitmap);
                }
                // The stored hit is returned when both fingerprints allow it. Otherwise an
                // in_match hit is rechecked by the primary matcher and a stationary warehouse hit
                // by a local search at templateScale. A warehouse hit whose title region changed
                // falls through to a fresh search.
                Hint updated = stationary && matchFingerprint != null && matchFingerprint.matchesPixels(bitmap) ? currentResult : "in_match".equals(currentResult.scene) ? primaryMatcher.match(gray, null, true, null) : stationary ? matchScaled(gray, templateScale, null, true, null) : null;
                if (updated != null) { setResult(bitmap, updated); return updated; }
            }
            Rect region = null;
            if (!previousGray.empty() && previousGray.size().equals(gray.size())) {
                Core.absdiff(gray, previousGray, difference);
                // On a single-channel image this gives the bounding box of the non-zero pixels,
                // which here are the pixels that differ from the baseline.
                Rect changed = Imgproc.boundingRect(difference);
                if (changed.width == 0 || changed.height == 0) return null;
                int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
                boolean smallChange = changed.width > 0 && changed.height > 0 && bitmapWidth > 0 && bitmapHeight > 0
                        && (long) changed.width * changed.height <= (long) bitmapWidth * bitmapHeight / 16L;
                // A large change within 750 ms of the last full search is dropped; otherwise
                // region stays null and the whole frame is searched.
                if (!smallChange) {
                    long now = SystemClock.elapsedRealtime(), lastAnchorRequest = throttle.handle;
                    if (lastAnchorRequest >= 0L && now >= lastAnchorRequest && now - lastAnchorRequest < 750L) return null;
                } else {
                    // A small change is widened on each side by the largest template size in frame
                    // pixels: primary templates scale by width/1280 and page templates by longest
                    // side/768, never below 1.0. For 1920x1080 with a 200x40 primary template, the
                    // margin is at least 300 by 60.
                    double scale = Math.max(1.0, bitmap.getWidth() / 1280.0);
                    double templateScaleFactor = Math.max(1.0, Math.max(bitmap.getWidth(), bitmap.getHeight()) / 768.0);
                    int maxWidth = 0, maxHeight = 0;
                    for (ImageHolder image : primaryMatcher.templates) {
                        maxWidth = Math.max(maxWidth, image.image.cols());
                    }
                    int allowedDx = (int) Math.ceil(maxWidth * scale);
                    for (ImageHolder image : primaryMatcher.templates) {
                        maxHeight = Math.max(maxHeight, image.image.rows());
                    }
                    int allowedDy = (int) Math.ceil(maxHeight * scale);
                    for (NamedImage template : allTemplates) {
                        allowedDx = Math.max(allowedDx, (int) Math.ceil(template.image.cols() * templateScaleFactor));
                        allowedDy = Math.max(allowedDy, (int) Math.ceil(template.image.rows() * templateScaleFactor));
                    }
                    int left = Math.max(0, changed.x - allowedDx), top = Math.max(0, changed.y - allowedDy);
                    region = new Rect(left, top, Math.min(bitmap.getWidth(), changed.x + changed.width + allowedDx) - left, Math.min(bitmap.getHeight(), changed.y + changed.height + allowedDy) - top);
                }
            }
            // When the stored warehouse hit or the cached page corner still matches, the task is
            // dropped, so the calls below do not run it.
            if (shouldContinue != null && currentResult != null && "warehouse".equals(currentResult.scene) && matchesCurrent(bitmap)) shouldContinue = null;
            if (shouldContinue != null && pageFingerprint != null && pageFingerprint.matchesPixels(bitmap)) shouldContinue = null;
            runCallback(shouldContinue);
            Hint result = primaryMatcher.match(gray, region, false, shouldContinue);
            lastMatch = primaryMatcher.lastMatch;
            int resultScale = 0;
            // A hit from the page cache records pageScale for templateScale.
            if (result == null) { result = detectCachedPage(bitmap, gray); if (result != null) resultScale = pageScale; }
            int scale = 768;
            // A warehouse history starts from the last successful limit, otherwise 768. A miss
            // below 1536 on a frame longer than 768 retries at 1536, and a miss at 1536 retries at
            // 768; for 1920x1080 the retry copy is 1536x864.
            if (result == null) {
                scale = currentResult != null && "warehouse".equals(currentResult.scene) ? templateScale : 768;
                result = matchScaled(gray, scale, region, false, shouldContinue);
                if (result == null && scale < 1536 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > 768) {
                    scale = 1536;
                    result = matchScaled(gray, scale, region, false, shouldContinue);
                } else if (result == null && scale == 1536) {
                    scale = 768;
                    result = matchScaled(gray, scale, region, false, shouldContinue);
                }
                if (result != null) resultScale = scale;
            }
            runCallback(shouldContinue);
            if (resultScale > 0) templateScale = resultScale;
            // Only whole-frame searches restart the throttle window checked above.
            if (region == null) throttle.handle = SystemClock.elapsedRealtime();
            // A miss keeps this gray frame as the next baseline; a hit goes through setResult,
            // which drops it.
            if (result == null) { gray.copyTo(previousGray); return null; }
            if (currentResult != null && !currentResult.scene.equals(result.scene)) { }
            setResult(bitmap, result);
            return result;
        } finally {
            mat.release();
            gray.release();
            difference.release();
        }
    }

    /**
     * Releases the caches, the templates and both matchers; it also runs when the constructor
     * fails, which is why the matchers are null-checked.
     */
    @Override
    public final void close() {
        regionCache.crop = null;
        regionCache.pixels = null;
        MultiPurposeHelper mask = regionCache.pixelBuffers;
        ((Mat) mask.primary).release();
        ((Mat) mask.secondary).release();
        ((Mat) mask.tertiary).release();
        matchFingerprint = null;
        pageFingerprint = null;
        pageResult = null;
        pageMat.release();
        for (NamedImage template : allTemplates) {
            template.image.release();
        }
        allTemplates.clear();
        templates.clear();
        previousGray.release();
        if (primaryMatcher != null) {
            primaryMatcher.close();
        }
        if (secondaryMatcher != null) {
            secondaryMatcher.close();
        }
    }

    /**
     * Caches a template search over the top-left 42% by 20% of the frame; a frame of a new size
     * clears the cache first.
     */
    public Hint detectCachedPage(Bitmap bitmap, Mat gray) {
        if (pageWidth != bitmap.getWidth() || pageHeight != bitmap.getHeight()) {
            pageMat.release();
            pageFingerprint = null;
            pageResult = null;
            pageWidth = bitmap.getWidth();
            pageHeight = bitmap.getHeight();
        }
        if (pageFingerprint != null && pageFingerprint.matchesPixels(bitmap)) return pageResult;
        Rect region = new Rect(0, 0, (int) Math.ceil(gray.cols() * 0.42), (int) Math.ceil(gray.rows() * 0.2));
        Mat part = gray.submat(region);
        try {
            // A corner identical pixel for pixel to the last one that found nothing returns null
            // without searching.
            if (!pageMat.empty() && part.size().equals(pageMat.size()) && Core.norm(part, pageMat, Core.NORM_INF) == 0) return null;
            Hint result = matchScaled(gray, 768, region, false, null);
            pageResult = result;
            pageFingerprint = PixelRegion.fromRegion(bitmap, result);
            // On a miss the corner is kept for the identity check above; on a hit it is dropped
            // and pageScale records 768.
            if (result == null) part.copyTo(pageMat);
            else {
                pageMat.release();
                pageScale = 768;
            }
            return result;
        } finally {
            part.release();
        }
    }

    /**
     * A different frame size, a recycled bitmap or no stored hit gives false.
     */
    public boolean matchesCurrent(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || currentResult == null || bitmap.getWidth() != lastWidth || bitmap.getHeight() != lastHeight) return false;
        if (matchFingerprint != null && matchFingerprint.matchesPixels(bitmap)) return true;
        // The checks below may overwrite lastMatch, so it is saved and restored in finally.
        Hint previous = lastMatch;
        Mat mat = new Mat();
        Mat gray = new Mat();
        try {
            Utils.bitmapToMat(bitmap, mat);
            Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGBA2GRAY);
            // in_match hits are confirmed by the anchor check and warehouse hits by a local search
            // at templateScale; any other scene gives false.
            return "in_match".equals(currentResult.scene) ? primaryMatcher.hasAnchor(gray) : "warehouse".equals(currentResult.scene) && matchScaled(gray, templateScale, null, true, null) != null;
        } finally {
            lastMatch = previous;
            mat.release();
            gray.release();
        }
    }

    /**
     * Portrait or square frames never count; otherwise the stored hit, the secondary matcher or,
     * in page mode, the page corner search decides.
     */
    public boolean isLikelyPage(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= bitmap.getHeight()) return false;
        if (matchesCurrent(bitmap)) return true;
        Hint previous = lastMatch;
        Mat mat = new Mat();
        Mat gray = new Mat();
        try {
            Utils.bitmapToMat(bitmap, mat);
            Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGBA2GRAY);
            return secondaryMatcher.match(gray, null, false, null) != null || (pageMode && detectCachedPage(bitmap, gray) != null);
        } finally {
            lastMatch = previous;
            mat.release();
            gray.release();
        }
    }

    /**
     * result must not be null because its scene is read; releasing previousGray leaves the next
     * detectPage call without a diff baseline.
     */
    public void setResult(Bitmap bitmap, Hint result) {
        currentResult = result;
        lastMatch = result;
        lastWidth = bitmap.getWidth();
        lastHeight = bitmap.getHeight();
        matchFingerprint = PixelRegion.fromRegion(bitmap, result);
        previousGray.release();
        warehouseFingerprint = "warehouse".equals(result.scene) ? PixelRegion.defaultTitleRegion(bitmap) : null;
    }

    /**
     * Clears the per-stream state, including both matchers' remembered positions and crops, but
     * keeps the templates, so detection can restart on a new frame size.
     */
    public void reset() {
        currentResult = null;
        matchFingerprint = null;
        warehouseFingerprint = null;
        lastMatch = null;
        frameWidth = frameHeight = lastWidth = lastHeight = 0;
        templateScale = 768;
        throttle.handle = -1;
        previousGray.release();
        if (primaryMatcher != null) {
            primaryMatcher.lastRect = null;
            primaryMatcher.fallbackRect = null;
            primaryMatcher.lastRows = 0;
            primaryMatcher.lastCols = 0;
            primaryMatcher.lastCrop.release();
        }
        if (secondaryMatcher != null) {
            secondaryMatcher.lastRect = null;
            secondaryMatcher.fallbackRect = null;
            secondaryMatcher.lastRows = 0;
            secondaryMatcher.lastCols = 0;
            secondaryMatcher.lastCrop.release();
        }
        regionCache.crop = null;
        regionCache.pixels = null;
        MultiPurposeHelper mask = regionCache.pixelBuffers;
        ((Mat) mask.primary).release();
        ((Mat) mask.secondary).release();
        ((Mat) mask.tertiary).release();
        pageMat.release();
        pageFingerprint = null;
        pageResult = null;
        pageScale = pageHeight = pageWidth = 0;
    }

    /**
     * Matches each candidate inside region of a scaled image and maps hits back to frame
     * coordinates by dividing by xScale and yScale. When imageHeight is positive, templates more
     * than maxHeightDiff rows from it are skipped.
     */
    public Hint matchTemplates(Mat source, Rect region, double xScale, double yScale, int maxHeightDiff, int imageHeight, ArrayList<NamedImage> candidates, TitleSearchProbeTask shouldContinue) {
        Mat part = source.submat(region);
        Mat score = new Mat();
        MatOfDouble mean = new MatOfDouble(), deviation = new MatOfDouble();
        Hint result = null;
        try {
            for (NamedImage template : candidates) {
                runCallback(shouldContinue);
                // matchTemplate needs the searched image to be at least as large as the template.
                if (template.image.cols() > part.cols() || template.image.rows() > part.rows() || (imageHeight > 0 && Math.abs(template.image.rows() - imageHeight) > maxHeightDiff)) continue;
                Imgproc.matchTemplate(part, template.image, score, Imgproc.TM_CCOEFF_NORMED);
                Core.MinMaxLocResult range = Core.minMaxLoc(score);
                if (!Double.isFinite(range.maxVal)) continue;
                // lastMatch tracks the best score seen, even below threshold and across calls
                // until it is cleared, while result accepts only scores of 0.8 or more.
                boolean updateBest = lastMatch == null || range.maxVal > lastMatch.score;
                boolean improvesCurrent = range.maxVal >= 0.8 && (result == null || range.maxVal > result.score);
                if (!updateBest && !improvesCurrent) continue;
                Mat candidate = part.submat(new Rect((int) range.maxLoc.x, (int) range.maxLoc.y, template.image.cols(), template.image.rows()));
                try {
                    Core.meanStdDev(candidate, mean, deviation);
                    // A patch with a gray standard deviation under 8 is rejected despite its
                    // score; the finally block still releases it on continue.
                    if (deviation.get(0, 0)[0] < 8.0) continue;
                } finally {
                    candidate.release();
                }
                // With region.x 60, a match at x 15 and xScale 0.4, the frame x is rint(75/0.4) =
                // 188, and a 50-column template maps to 125 pixels.
                Hint current = new Hint(template.name, template.path, range.maxVal, (int) Math.rint((region.x + range.maxLoc.x) / xScale), (int) Math.rint((region.y + range.maxLoc.y) / yScale), (int) Math.rint(template.image.cols() / xScale), (int) Math.rint(template.image.rows() / yScale));
                if (updateBest) lastMatch = current;
                if (improvesCurrent) result = current;
            }
            runCallback(shouldContinue);
            return result;
        } finally {
            part.release();
            score.release();
            mean.release();
            deviation.release();
        }
    }

    /**
     * Searches all template sizes on a copy limited to limit on its longest side. With within it
     * searches around a stored warehouse hit; otherwise it searches inside hint, given in gray
     * coordinates, or the whole image.
     */
    public Hint matchScaled(Mat gray, int limit, Rect hint, boolean within, TitleSearchProbeTask shouldContinue) {
        runCallback(shouldContinue);
        // An image already within the limit is copied unscaled, so both scale factors are 1.0.
        double scale = Math.min(1.0, (double) limit / Math.max(gray.cols(), gray.rows()));
        Mat scaled = new Mat();
        try {
            if (scale < 1.0) Imgproc.resize(gray, scaled, new Size((int) Math.rint(gray.cols() * scale), (int) Math.rint(gray.rows() * scale)), 0, 0, Imgproc.INTER_AREA);
            else gray.copyTo(scaled);
            runCallback(shouldContinue);
            double xScale = (double) scaled.cols() / gray.cols();
            double yScale = (double) scaled.rows() / gray.rows();
            Rect region = new Rect(0, 0, scaled.cols(), scaled.rows());
            int maxHeightDiff = Integer.MAX_VALUE, imageHeight = 0;
            if (within) {
                // Without a stored warehouse hit there is nothing to search around.
                if (currentResult == null || !"warehouse".equals(currentResult.scene)) return null;
                int left = (int) Math.floor(currentResult.x * xScale), top = (int) Math.floor(currentResult.y * yScale), width = (int) Math.ceil(currentResult.width * xScale), height = (int) Math.ceil(currentResult.height * yScale);
                int searchLeft = Math.max(0, left - width / 2), searchTop = Math.max(0, top - height);
                region = new Rect(searchLeft, searchTop, Math.min(scaled.cols(), left + width * 2) - searchLeft, Math.min(scaled.rows(), top + height * 3) - searchTop);
                maxHeightDiff = Math.max(2, height / 5);
                imageHeight = height;
            } else if (hint != null) {
                // The hint is mapped outward, using the floor of its start and the ceiling of its
                // end, and clipped to the scaled image.
                int left = Math.max(0, (int) Math.floor(hint.x * xScale)), top = Math.max(0, (int) Math.floor(hint.y * yScale));
                region = new Rect(left, top, Math.min(scaled.cols(), (int) Math.ceil((hint.x + hint.width) * xScale)) - left, Math.min(scaled.rows(), (int) Math.ceil((hint.y + hint.height) * yScale)) - top);
            }
            // A region clipped to nothing returns null instead of searching an empty submat.
            return region.width <= 0 || region.height <= 0 ? null : matchTemplates(scaled, region, xScale, yScale, maxHeightDiff, imageHeight, allTemplates, shouldContinue);
        } finally {
            scaled.release();
        }
    }

}
