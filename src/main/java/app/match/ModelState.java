package app.match;

import app.core.MultiPurposeHelper;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Grid-cell (item card) rules: gradient images, the edge descriptor of a box, grid lines along
 * its sides, how well a box fits whole cells of the grid pitch, neighbourhood tests and overlap
 * suppression. The instance is the engine's card detector state: three work Mats and the last
 * detection.
 */
public final class ModelState {
    /** Gradient strength (0..255) from which a border pixel counts as an edge. */
    public static final int EDGE_STRENGTH = 24;

    public final MultiPurposeHelper buffers = new MultiPurposeHelper(0);
    public Object lastResult;

    /** 8-bit absolute Sobel derivative of the gray image, in x (dx 1) or y (dy 1). */
    public static Mat gradient(Mat source, int dx, int dy, MatPool pool) {
        Mat gray = pool.createMat();
        if (source.channels() == 3) Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGR2GRAY);
        else if (source.channels() == 4) Imgproc.cvtColor(source, gray, Imgproc.COLOR_RGBA2GRAY);
        else source.copyTo(gray);
        Mat signed = pool.createMat();
        Imgproc.Sobel(gray, signed, CvType.CV_16S, dx, dy, 3);
        Mat result = pool.createMat();
        Core.convertScaleAbs(signed, result);
        return result;
    }

    /** Contours of a binary image with the given retrieval mode; the contours are tracked by the pool. */
    public static Iterable findContours(Mat binary, int mode, MatPool pool) {
        ArrayList<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = pool.createMat();
        Imgproc.findContours(binary, contours, hierarchy, mode, Imgproc.CHAIN_APPROX_SIMPLE);
        for (MatOfPoint contour : contours) pool.track(contour);
        return contours;
    }

    public static Box toBox(Rect rect) {
        return new Box(rect.x, rect.y, rect.width, rect.height);
    }

    /** Long side over short side, at least 1. */
    public static double aspectRatio(Box box) {
        return Math.max(box.width, box.height) / (double) Math.max(1, Math.min(box.width, box.height));
    }

    /**
     * Edge support of the four sides of a box: {top, bottom, left, right}, each the share of the
     * side's pixels that have an edge (gy for top and bottom, gx for left and right) within 2 px
     * across the side.
     */
    public static double[] gradientDescriptor(ByteImage gradientX, ByteImage gradientY, Box box) {
        return new double[] {
                sideSupport(gradientY, box.y, box.x, box.right() - 1, true),
                sideSupport(gradientY, box.bottom() - 1, box.x, box.right() - 1, true),
                sideSupport(gradientX, box.x, box.y, box.bottom() - 1, false),
                sideSupport(gradientX, box.right() - 1, box.y, box.bottom() - 1, false)};
    }

    static double sideSupport(ByteImage image, int position, int from, int to, boolean horizontal) {
        int limit = horizontal ? image.cols - 1 : image.rows - 1;
        from = Math.max(0, from);
        to = Math.min(limit, to);
        if (to < from) return 0.0;
        int found = 0;
        for (int along = from; along <= to; along++) {
            if (strongest(image, position, along, 2, horizontal) >= EDGE_STRENGTH) found++;
        }
        return found / (double) (to - from + 1);
    }

    /** Strongest value within radius across a line at position, at one place along it. */
    static int strongest(ByteImage image, int position, int along, int radius, boolean horizontal) {
        int best = 0;
        for (int offset = -radius; offset <= radius; offset++) {
            int across = position + offset;
            int row = horizontal ? across : along;
            int col = horizontal ? along : across;
            if (row < 0 || col < 0 || row >= image.rows || col >= image.cols) continue;
            best = Math.max(best, image.pixelAt(row, col));
        }
        return best;
    }

    /** Mean support of the four sides. */
    public static double descriptorCoverage(double[] descriptor) {
        if (descriptor == null || descriptor.length < 4) return 0.0;
        return (descriptor[0] + descriptor[1] + descriptor[2] + descriptor[3]) / 4.0;
    }

    /** Share of the four sides that are at least half supported: 0, 0.25, 0.5, 0.75 or 1. */
    public static double descriptorScore(double[] descriptor) {
        if (descriptor == null || descriptor.length < 4) return 0.0;
        int sides = 0;
        for (int i = 0; i < 4; i++) if (descriptor[i] >= 0.5) sides++;
        return sides / 4.0;
    }

    /** A framed cell: every side at least 30% supported and 55% on average. */
    public static boolean isGridDescriptor(double[] descriptor) {
        if (descriptor == null || descriptor.length < 4) return false;
        for (int i = 0; i < 4; i++) if (descriptor[i] < 0.3) return false;
        return descriptorCoverage(descriptor) >= 0.55;
    }

    /** At least three of the box's four sides carry a line segment. */
    public static boolean hasGridLines(ByteImage gradientX, ByteImage gradientY, Box box) {
        int lines = 0;
        if (hasLineSegment(gradientX, gradientY, box.y, box.x + 3, box.right() - 4, true, 0.0, 14.0)) lines++;
        if (hasLineSegment(gradientX, gradientY, box.bottom() - 1, box.x + 3, box.right() - 4, true, 0.0, 14.0)) lines++;
        if (hasLineSegment(gradientY, gradientX, box.x, box.y + 3, box.bottom() - 4, false, 0.0, 14.0)) lines++;
        if (hasLineSegment(gradientY, gradientX, box.right() - 1, box.y + 3, box.bottom() - 4, false, 0.0, 14.0)) lines++;
        return lines >= 3;
    }

    /** Both the top and the left edge, or both the bottom and the right edge, are supported. */
    public static boolean hasEdgeSupport(ByteImage gradientX, ByteImage gradientY, Box box) {
        double top = sideSupport(gradientY, box.y, box.x, box.right() - 1, true);
        double bottom = sideSupport(gradientY, box.bottom() - 1, box.x, box.right() - 1, true);
        double left = sideSupport(gradientX, box.x, box.y, box.bottom() - 1, false);
        double right = sideSupport(gradientX, box.right() - 1, box.y, box.bottom() - 1, false);
        return top >= 0.5 && left >= 0.5 || bottom >= 0.5 && right >= 0.5;
    }

    /**
     * Card candidates from bright or dark blobs: the gray image is thresholded against its local
     * mean, and each outer contour's bounding box becomes a "grid-boundary" candidate scored by
     * how much of the box the blob fills.
     */
    public static ArrayList<Candidate> detectRegions(Mat bgr, MatPool pool) {
        Mat gray = pool.createMat();
        Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
        Mat binary = pool.createMat();
        int block = Math.max(3, (Math.min(gray.cols(), gray.rows()) / 8) | 1);
        Imgproc.adaptiveThreshold(gray, binary, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, block, -6);
        int minSide = Math.min(gray.cols(), gray.rows());
        int minimumSize = Math.max(16, (int) Math.rint(minSide * 0.025));
        ArrayList<Candidate> result = new ArrayList<>();
        for (Object item : findContours(binary, Imgproc.RETR_EXTERNAL, pool)) {
            MatOfPoint contour = (MatOfPoint) item;
            Box box = toBox(Imgproc.boundingRect(contour));
            if (Math.min(box.width, box.height) < minimumSize || aspectRatio(box) > 7
                    || Math.max(box.width, box.height) > 0.65 * minSide) continue;
            double fill = Math.min(1.0, Math.abs(Imgproc.contourArea(contour)) / box.area());
            result.add(new Candidate(box, fill, "grid-boundary", null));
        }
        return result;
    }

    /**
     * Keeps the best candidates (by score, or by area with byArea) and drops each one whose
     * overlap ratio with an already kept one reaches the threshold.
     */
    public static ArrayList<Candidate> suppressOverlaps(double threshold, ArrayList<Candidate> candidates, boolean byArea) {
        ArrayList<Candidate> sorted = new ArrayList<>(candidates);
        if (byArea) sorted.sort(new OrderingComparator(0));
        else sorted.sort((first, second) -> Double.compare(second.score, first.score));
        ArrayList<Candidate> kept = new ArrayList<>();
        for (Candidate candidate : sorted) {
            boolean suppressed = false;
            for (Candidate other : kept) {
                if (overlapRatio(other.region, candidate.region) >= threshold) {
                    suppressed = true;
                    break;
                }
            }
            if (!suppressed) kept.add(candidate);
        }
        return kept;
    }

    /** Distance within which two edges count as the same grid line, for a cell pitch. */
    public static double edgeTolerance(double scale) {
        return Math.max(3.0, scale * 0.12);
    }

    /**
     * Where first lies against second: 0 beside it (left or right, same rows), 1 above or below it
     * (same columns), 2 inside it, -1 none of these.
     */
    public static int relativePosition(Box first, Box second, double scale) {
        double tolerance = edgeTolerance(scale);
        boolean sameRows = Math.abs(first.y - second.y) <= tolerance && Math.abs(first.bottom() - second.bottom()) <= tolerance;
        boolean sameColumns = Math.abs(first.x - second.x) <= tolerance && Math.abs(first.right() - second.right()) <= tolerance;
        if (sameRows && (Math.abs(first.right() - second.x) <= tolerance || Math.abs(second.right() - first.x) <= tolerance)) return 0;
        if (sameColumns && (Math.abs(first.bottom() - second.y) <= tolerance || Math.abs(second.bottom() - first.y) <= tolerance)) return 1;
        if (first.x >= second.x - tolerance && first.y >= second.y - tolerance
                && first.right() <= second.right() + tolerance && first.bottom() <= second.bottom() + tolerance) return 2;
        return -1;
    }

    /** The boxes touch along an edge and share at least half of the shorter side there. */
    public static boolean isAdjacent(Box first, Box second, double scale) {
        double tolerance = edgeTolerance(scale);
        int rows = Math.min(first.bottom(), second.bottom()) - Math.max(first.y, second.y);
        int columns = Math.min(first.right(), second.right()) - Math.max(first.x, second.x);
        boolean horizontal = (Math.abs(first.right() - second.x) <= tolerance || Math.abs(second.right() - first.x) <= tolerance)
                && rows >= 0.5 * Math.min(first.height, second.height);
        boolean vertical = (Math.abs(first.bottom() - second.y) <= tolerance || Math.abs(second.bottom() - first.y) <= tolerance)
                && columns >= 0.5 * Math.min(first.width, second.width);
        return horizontal || vertical;
    }

    /**
     * How well the box is a whole number of cells of the pitch in both directions: 1 for exact
     * multiples, falling to 0 at half a cell off.
     */
    public static double gridScore(Box box, double scale) {
        if (!(scale > 0)) return 0.0;
        double columns = box.width / scale;
        double rows = box.height / scale;
        if (columns < 0.5 || rows < 0.5) return 0.0;
        double error = Math.max(Math.abs(columns - Math.max(1, Math.rint(columns))), Math.abs(rows - Math.max(1, Math.rint(rows))));
        return Math.max(0.0, 1.0 - 2.0 * error);
    }

    /** Number of grid cells the box covers. */
    public static int componentCount(Box box, double scale) {
        if (!(scale > 0)) return 1;
        return Math.max(1, (int) Math.rint(box.width / scale)) * Math.max(1, (int) Math.rint(box.height / scale));
    }

    public static boolean overlaps(Box first, Box second) {
        return first.x < second.right() && second.x < first.right() && first.y < second.bottom() && second.y < first.bottom();
    }

    /** Intersection over union. */
    public static double overlapRatio(Box first, Box second) {
        int width = Math.min(first.right(), second.right()) - Math.max(first.x, second.x);
        int height = Math.min(first.bottom(), second.bottom()) - Math.max(first.y, second.y);
        if (width <= 0 || height <= 0) return 0.0;
        double intersection = width * (double) height;
        return intersection / (first.area() + second.area() - intersection);
    }

    /**
     * Whether a line runs at position (a row when horizontal, a column otherwise) from..to: at
     * 60% of the places along it, the across image has a value of at least minStrength within the
     * tolerance's radius of the position, and the along image stays below the across one there.
     */
    public static boolean hasLineSegment(ByteImage along, ByteImage across, int position, int from, int to,
                                         boolean horizontal, double scale, double minStrength) {
        int limit = horizontal ? across.cols - 1 : across.rows - 1;
        from = Math.max(0, from);
        to = Math.min(limit, to);
        if (to - from < 2) return false;
        int radius = Math.max(2, (int) Math.rint(scale * 0.04));
        int found = 0;
        for (int place = from; place <= to; place++) {
            int value = strongest(across, position, place, radius, horizontal);
            if (value >= minStrength && strongest(along, position, place, 0, horizontal) <= value) found++;
        }
        return found >= 0.6 * (to - from + 1);
    }

    /**
     * A box of columns x rows cells is framed: lines along at least three of its sides. With a
     * color image, its inside must not be one flat color either.
     */
    public static boolean isGridStructure(Box box, int columns, int rows, double scale,
                                          ByteImage gradientX, ByteImage gradientY, ByteImage color) {
        if (columns < 1 || rows < 1 || !hasGridLines(gradientX, gradientY, box)) return false;
        if (color == null) return true;
        int low = 255, high = 0;
        int step = Math.max(1, Math.min(box.width, box.height) / 16);
        for (int y = box.y + 2; y < box.bottom() - 2 && y < color.rows; y += step) {
            for (int x = box.x + 2; x < box.right() - 2 && x < color.cols; x += step) {
                if (x < 0 || y < 0) continue;
                int value = color.pixelAt(y, x);
                low = Math.min(low, value);
                high = Math.max(high, value);
            }
        }
        return high - low >= 8;
    }

    /**
     * Every inner line between the box's cells is present, so the box is a block of separate
     * cells rather than one card.
     */
    public static boolean isCompleteGrid(Box box, int columns, int rows, double scale, ByteImage gradientX, ByteImage gradientY) {
        ConnectivityCache cache = new ConnectivityCache(new byte[columns * rows], new byte[columns * rows], columns, box, rows, gradientX, gradientY, scale);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (row < rows - 1 && !cache.isConnected(column, row, true)) return false;
                if (column < columns - 1 && !cache.isConnected(column, row, false)) return false;
            }
        }
        return true;
    }

    /** The others' overlaps with the candidate's box add up to at least 80% of it. */
    public static boolean isCovered(Candidate candidate, List<Candidate> others) {
        Box box = candidate.region;
        double covered = 0.0;
        for (Candidate other : others) {
            int width = Math.min(box.right(), other.region.right()) - Math.max(box.x, other.region.x);
            int height = Math.min(box.bottom(), other.region.bottom()) - Math.max(box.y, other.region.y);
            if (width > 0 && height > 0) covered += width * (double) height;
        }
        return covered >= 0.8 * box.area();
    }
}
