/*
 * Finds candidate regions in one image during construction and keeps the resulting mats and byte
 * copies for later queries. The input is converted to BGR, shrunk so its longer side is at most
 * 1920, and turned into X and Y gradient images. Contours of a closed Canny edge map are filtered
 * by size, shape, gradient descriptor and fill density, then joined with ModelState.detectRegions
 * results, and overlapping candidates are suppressed together. Every mat comes from the MatPool
 * that close releases, so callers must close the detector and should use copyCandidates rather
 * than mutate the shared list.
 */
package app.match;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public final class CandidateDetector implements AutoCloseable {
    public final MatPool matPool = new MatPool();
    public final double scale;
    public final ByteImage edgeImage;
    public final ByteImage gradientXImage;
    public final ByteImage gradientYImage;
    public final ByteImage colorImage;
    public final ArrayList<Candidate> candidates;
    public final double elapsedMs;
    public final Mat gray;
    public final Mat resized;
    public final double scaleX;
    public final double scaleY;
    public final Mat gradientX;
    public final Mat gradientY;
    public final int minSide;

    public CandidateDetector(Bitmap bitmap, Mat mat) {
        long startTime = System.nanoTime();
        try {
            // When a Mat is supplied the bitmap is ignored; otherwise the bitmap is converted into
            // a pooled mat.
            Mat source = mat == null ? matPool.createMat() : mat;
            if (mat == null) Utils.bitmapToMat(bitmap, source);
            gray = matPool.createMat();
            // The RGBA-to-BGR conversion requires a four-channel input, so a supplied Mat must be
            // laid out like the output of Utils.bitmapToMat.
            Imgproc.cvtColor(source, gray, Imgproc.COLOR_RGBA2BGR);
            // A 4000x3000 image gives 1920/4000 = 0.48 and is resized to 1920x1440. An image at
            // most 1920 on both sides keeps scale 1.0 and reuses gray itself as resized.
            scale = Math.min(1.0, 1920.0 / Math.max(gray.cols(), gray.rows()));
            resized = scale < 1.0 ? matPool.createMat() : gray;
            if (scale < 1.0) {
                Imgproc.resize(gray, resized, new Size(
                        (int) Math.rint(gray.cols() * scale), (int) Math.rint(gray.rows() * scale)),
                        0, 0, Imgproc.INTER_AREA);
            }
            // These are the actual ratios after rounding the target size, so they can differ
            // slightly from scale.
            scaleX = resized.cols() / (double) gray.cols();
            scaleY = resized.rows() / (double) gray.rows();
            gradientX = ModelState.gradient(resized, 1, 0, matPool);
            gradientY = ModelState.gradient(resized, 0, 1, matPool);
            var mask = matPool.createMat();
            var edges = matPool.createMat();
            var closed = matPool.createMat();
            gradientXImage = new ByteImage(gradientX);
            gradientYImage = new ByteImage(gradientY);
            colorImage = new ByteImage(resized);
            // Canny runs on a single-channel version of the resized image.
            Imgproc.cvtColor(resized, mask, Imgproc.COLOR_BGR2GRAY);
            Imgproc.Canny(mask, edges, 12, 40);
            var kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
                    new Size(3, 3));
            matPool.track(kernel);
            // Closing with a 3x3 rectangle bridges one-pixel gaps before contours are traced.
            // edgeImage keeps the unclosed edges.
            Imgproc.morphologyEx(edges, closed, Imgproc.MORPH_CLOSE, kernel);
            edgeImage = new ByteImage(edges);
            minSide = Math.min(resized.cols(), resized.rows());
            // The minimum side is 2.5% of the shorter image side, but never under 16: 1440 gives
            // rint(36) = 36, while 500 gives 16.
            int minimumSize = Math.max(16, (int) Math.rint(minSide * 0.025));
            var list = new ArrayList<Candidate>();
            for (var item : ModelState.findContours(closed, 1, matPool)) {
                var contour = (MatOfPoint) item;
                Box box = ModelState.toBox(Imgproc.boundingRect(contour));
                // Rejects boxes that are thin, stretched beyond ratio 7, larger than 22% of the
                // image area, or have a side above 65% of the shorter image side.
                if (Math.min(box.width, box.height) < minimumSize || ModelState.aspectRatio(box) > 7
                        || box.area() > resized.cols() * (double) resized.rows() * 0.22
                        || Math.max(box.width, box.height) > 0.65 * minSide) {
                    continue;
                }
                var descriptor = ModelState.gradientDescriptor(gradientXImage, gradientYImage, box);
                // Descriptor gates for contour candidates: coverage of at least 0.36 and a score
                // of at least 0.65.
                if (ModelState.descriptorCoverage(descriptor) < 0.36 || ModelState.descriptorScore(descriptor) < 0.65) continue;
                // Fill ratio of the contour within its bounding box. A sparse outline survives
                // only when both the descriptor and gridline checks pass.
                double density = Math.abs(Imgproc.contourArea(contour)) / box.area();
                if (density < 0.58 && (!ModelState.isGridDescriptor(descriptor)
                        || !ModelState.hasGridLines(gradientXImage, gradientYImage, box))) continue;
                // Contour candidates are scored purely by their descriptor.
                list.add(new Candidate(box, ModelState.descriptorScore(descriptor), "edge", descriptor));
            }
            for (var candidate : ModelState.detectRegions(resized, matPool)) {
                candidate.descriptor = ModelState.gradientDescriptor(gradientXImage, gradientYImage, candidate.region);
                // Region detections get an even blend of their own score and the descriptor score,
                // and face looser gates of 0.3 and 0.6.
                candidate.score = candidate.score * 0.5 + ModelState.descriptorScore(candidate.descriptor) * 0.5;
                if (ModelState.descriptorCoverage(candidate.descriptor) >= 0.3 && ModelState.descriptorScore(candidate.descriptor) >= 0.6) {
                    list.add(candidate);
                }
            }
            // Edge and region candidates are pruned together in one suppression pass.
            candidates = ModelState.suppressOverlaps(0.83, list, false);
            elapsedMs = (System.nanoTime() - startTime) / 1_000_000.0;
        } catch (RuntimeException | Error e) {
            // The mats are kept for the detector's lifetime and only released early on failure.
            matPool.close();
            // Rethrown after release so the caller sees the original failure. A caller-supplied
            // mat was never pooled and stays owned by the caller.
            throw e;
        }
    }

    /**
     * Builds fresh Candidate objects with cloned descriptors, so callers can rescore or flag them
     * without changing this detector's list. Regions stay shared, and Box has only final fields.
     */
    public final ArrayList<Candidate> copyCandidates() {
        var result = new ArrayList<Candidate>(candidates.size());
        for (var candidate : candidates) {
            var copy = new Candidate(candidate.region, candidate.score,
                    candidate.source, candidate.descriptor.clone());
            copy.confidence = candidate.confidence;
            copy.recovered = candidate.recovered;
            copy.merged = candidate.merged;
            result.add(copy);
        }
        return result;
    }

    @Override
    public final void close() {
        // Releases every pooled mat, including gray, resized, gradientX and gradientY. The
        // ByteImage copies remain readable afterwards.
        matPool.close();
    }
}
