/*
 * Finds green rings in a packed RGB image and refines a grid of row and column lines over that
 * image, all inside the constructor. The ring search masks strongly green pixels and closes the
 * mask with OpenCV. For each roughly round blob it looks for a brighter green circle around it and
 * stores a padded box per hit in circles. Grid refinement calls scanGrid twice. The first pass
 * uses a wide jitter and moves rowBounds and columnBounds to the median of confident hits. The
 * second pass uses gridRadius to score the corrected lines, and validRows is derived from those
 * scores.
 */
package app.core;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import app.match.Box;

public final class RingDetector {

    /**
     * Pixels are stored row by row, width per row; only the low 24 bits are read: red in bits
     * 16-23, green in 8-15, blue in 0-7.
     */
    public final int[] pixels;

    public final int width;

    public final int height;

    /**
     * x positions of the column lines, where each consecutive pair bounds one cell; the
     * constructor overwrites entries in place, so the caller's array gets the corrected values.
     */
    public final int[] columnBounds;

    public final int[] rowBounds;

    public final Box bounds;

    public final RectF area;

    public final int gridRadius;

    public final int edgeMargin;

    public final int borderMargin;

    /**
     * columnScores[r][c] scores the horizontal line at rowBounds[r] over the span between column
     * lines c and c+1, and its index is the best y found.
     */
    public final ScanResult[][] columnScores;

    /**
     * rowScores[r][c] scores the vertical line at columnBounds[c] over the span between row lines
     * r and r+1, and its index is the best x found.
     */
    public final ScanResult[][] rowScores;

    /**
     * One flag per band between adjacent row lines, true when enough of that band's column lines
     * were confirmed.
     */
    public final boolean[] validRows;

    public final ArrayList circles;

    public RingDetector(int[] pixels, int width, int height,
                 int[] columnBounds, int[] rowBounds, double scale,
                 Box bounds, RectF area) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.columnBounds = columnBounds;
        this.rowBounds = rowBounds;
        this.bounds = bounds;
        this.area = area;
        ArrayList result = new ArrayList();
        // 标记明显偏绿的像素
        byte[] mask = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int red = pixel >> 16 & 0xFF;
            int green = pixel >> 8 & 0xFF;
            int blue = pixel & 0xFF;
            // A pixel counts as green only if green beats red by 25 percent, blue beats red by 15
            // percent and green beats blue by 4 percent: (80,160,150) passes, while (80,160,160)
            // fails the last test.
            if (green < 100) continue;
            if (green > red * 1.25D && blue > red * 1.15D && green > blue * 1.04D) {
                // -1 is byte 0xFF, which is 255 in the unsigned 8-bit Mat.
                mask[i] = -1;
            }
        }
        Mat source = new Mat(height, width, CvType.CV_8UC1);
        Mat labels = new Mat();
        Mat stats = new Mat();
        Mat centroids = new Mat();
        // Shape 0 is OpenCV's rectangular element, and operation 3 below is morphological closing,
        // which fills small gaps so a blob broken by a pixel stays one component.
        Mat kernel = Imgproc.getStructuringElement(0, new Size(3.0D, 3.0D));
        try {
            source.put(0, 0, mask);
            Imgproc.morphologyEx(source, source, 3, kernel);
            // Label 0 is background, so blobs are labels 1 to count-1; stats columns 0-4 hold
            // left, top, width, height and pixel area.
            int count = Imgproc.connectedComponentsWithStats(source, labels, stats, centroids);
            labels: {
                // With more than 2048 components no rings are searched, and circles stays empty.
                if (count > 2048) {
                    break labels;
                }
                for (int i = 1; i < count; i++) {
                    int left = (int) stats.get(i, 0)[0];
                    int top = (int) stats.get(i, 1)[0];
                    int blobWidth = (int) stats.get(i, 2)[0];
                    int blobHeight = (int) stats.get(i, 3)[0];
                    int blobArea = (int) stats.get(i, 4)[0];
                    // A blob is kept only if each side is at least 8, the longer side is at most
                    // 1.2 times scale, width is 0.65 to 1.5 times height, and at least a fifth of
                    // its box is filled.
                    if (blobWidth < 8 || blobHeight < 8) continue;
                    if (Math.max(blobWidth, blobHeight) > scale * 1.2D
                            || blobWidth < blobHeight * 0.65D
                            || blobWidth > blobHeight * 1.5D
                            || blobArea < blobWidth * blobHeight * 0.2) continue;
                    double centerX = left + blobWidth / 2.0D;
                    double centerY = top + blobHeight / 2.0D;
                    int bestScore = 0;
                    int bestRadius = 0;
                    // The ring is sought outside the blob: for a 20x20 blob, radii 22 to 40 are
                    // tried around its box centre.
                    int minRadius = (int)
                            Math.rint(Math.max(blobWidth, blobHeight) * 1.1D);
                    int maxRadius = (int)
                            Math.rint(Math.max(blobWidth, blobHeight) * 2.0D);
                    // 在候选半径上沿 48 个方向寻找比内外两侧更亮的绿色圆环
                    for (int radius = minRadius; radius <= maxRadius; radius++) {
                        int score = 0;
                        // Steps of pi/24 give 48 directions 7.5 degrees apart; a direction hits if
                        // any of the five radii from radius-2 to radius+2 hits.
                        for (int step = 0; step < 48; step++) {
                            double angle = Math.PI * step / 24.0D;
                            double cos = Math.cos(angle);
                            double sin = Math.sin(angle);
                            boolean hit = false;
                            for (int offset = -2; offset <= 2; offset++) {
                                int ringRadius = radius + offset;
                                double ringX = centerX + cos * ringRadius;
                                double ringY = centerY + sin * ringRadius;
                                int sampleX = (int) Math.rint(ringX);
                                int sampleY = (int) Math.rint(ringY);
                                // Ring samples within 4 pixels of the image border are skipped.
                                if (sampleX < 4 || sampleY < 4
                                        || sampleX >= width - 4
                                        || sampleY >= height - 4) continue;
                                int ring = pixels[sampleY * width + sampleX];
                                double innerRadius = ringRadius - 3;
                                int inner = pixels[(int) Math.rint(centerY + sin * innerRadius) * width +
                                        (int) Math.rint(centerX + cos * innerRadius)];
                                double outerRadius = ringRadius + 3;
                                int outer = pixels[(int) Math.rint(centerY + sin * outerRadius) * width +
                                        (int) Math.rint(centerX + cos * outerRadius)];
                                int ringGreen = ring >> 8 & 0xFF;
                                int ringRed = ring >> 16 & 0xFF;
                                int ringBlue = ring & 0xFF;
                                // A hit needs a green-leaning ring sample that is more than 5 grey
                                // levels brighter than the darker of the samples 3 pixels inside
                                // and outside it.
                                if (ringGreen > ringRed * 1.12D
                                        && ringGreen > ringBlue * 1.02D
                                        && toGray(ring)
                                        > Math.min(toGray(inner), toGray(outer)) + 5) {
                                    hit = true;
                                }
                            }
                            if (hit) score++;
                        }
                        // The strict comparison keeps the smallest radius among equal scores.
                        if (score > bestScore) {
                            bestScore = score;
                            bestRadius = radius;
                        }
                    }
                    // At least 40 of the 48 directions must hit.
                    if (bestScore < 40) continue;
                    // The box is padded beyond the ring and clipped to the image: a 20x20 blob
                    // gives expand max(4, ceil(3.6)) = 4, so a best radius of 30 cuts a square of
                    // half-side 34 around the centre.
                    int expand = Math.max(4,
                            (int) Math.ceil(Math.max(blobWidth, blobHeight) * 0.18));
                    double cutRadius = bestRadius + expand;
                    int boxLeft = Math.max(0, (int) Math.floor(centerX - cutRadius));
                    int boxTop = Math.max(0, (int) Math.floor(centerY - cutRadius));
                    int boxRight = Math.min(width, (int) Math.ceil(centerX + cutRadius));
                    int boxBottom = Math.min(height, (int) Math.ceil(centerY + cutRadius));
                    result.add(new Box(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop));
                }
            }
        } finally {
            // Native Mat memory is freed here even when OpenCV throws.
            source.release();
            labels.release();
            stats.release();
            centroids.release();
            kernel.release();
        }
        this.circles = result;
        // The margins scale with cell size: for scale 50, gridRadius is 5, edgeMargin 3 and
        // borderMargin rint(1.5) = 2, and the first scan uses jitter max(5, 8) = 8.
        gridRadius = Math.max(3, (int) Math.rint(scale * 0.1D));
        edgeMargin = Math.max(3, (int) Math.rint(scale * 0.06D));
        borderMargin = Math.max(2, (int) Math.rint(scale * 0.03D));
        columnScores = new ScanResult[rowBounds.length][columnBounds.length - 1];
        rowScores = new ScanResult[rowBounds.length - 1][columnBounds.length];
        scanGrid(Math.max(gridRadius, (int) Math.rint(scale * 0.16D)));
        // 用可信度高的检测结果的中位数修正网格线位置
        for (int r = 0; r < rowBounds.length; r++) {
            ArrayList scores = new ArrayList();
            ScanResult[] row = columnScores[r];
            int length = row.length;
            for (int i = 0; i < length; i++) {
                ScanResult r2 = row[i];
                if (r2.value >= 0.85D) scores.add(Double.valueOf(r2.index));
            }
            // With fewer than three confident spans the line stays where it was, so one stray
            // match cannot move it.
            if (scores.size() >= 3)
                rowBounds[r] = (int) Math.rint(PeriodEstimate.median(scores));
        }
        for (int c = 0; c < columnBounds.length; c++) {
            ArrayList scores2 = new ArrayList();
            ScanResult[][] rows = rowScores;
            int length2 = rows.length;
            for (int j = 0; j < length2; j++) {
                ScanResult r2 = rows[j][c];
                if (r2.value >= 0.85D) scores2.add(Double.valueOf(r2.index));
            }
            if (scores2.size() >= 3)
                columnBounds[c] = (int) Math.rint(PeriodEstimate.median(scores2));
        }
        // Rescans at the corrected positions with the narrower jitter; these scores replace the
        // first pass.
        scanGrid(gridRadius);
        int[] counts = new int[rowScores.length];
        int maxCount = 0;
        for (int r3 = 0; r3 < rowScores.length; r3++) {
            ScanResult[][] rows2 = rowScores;
            ScanResult[] row2 = rows2[r3];
            int length3 = row2.length;
            for (int j2 = 0; j2 < length3; j2++) {
                ScanResult r4 = row2[j2];
                if (r4.value >= 0.85D) counts[r3]++;
            }
            maxCount = Math.max(maxCount, counts[r3]);
        }
        validRows = new boolean[rowScores.length];
        for (int r5 = 0; r5 < validRows.length; r5++) {
            // A band needs at least 3 confirmed lines and 60 percent of the best band's count:
            // with maxCount 9 the bar is ceil(5.4) = 6.
            validRows[r5] = counts[r5] >= Math.max(3, (int) Math.ceil(maxCount * 0.6D));
        }
    }

    /**
     * Searches candidates up to jitter away from edge. With vertical true the candidate is a y and
     * along runs over x; otherwise the candidate is an x and along runs over y. Returns the best
     * candidate and the fraction of its pixels that fit a line.
     */
    public final ScanResult scanEdge(boolean vertical, int edge, int start, int end, int jitter) {
        int length = end - start;
        // Spans shorter than 8 pixels return the unchanged edge with score 0.
        if (length < 8) return new ScanResult(edge, 0.0D);
        int[] histogram = new int[768];
        int[] median = new int[3];
        double best = 0.0D;
        int bestEdge = edge;
        int maxInward = vertical ? height : width;
        // Candidates are clamped so the samples borderMargin away on both sides stay inside the
        // image.
        int from = Math.max(borderMargin + 1, edge - jitter);
        int to = Math.min(maxInward - borderMargin - 2, edge + jitter);
        for (int candidate = from; candidate <= to; candidate++) {
            Arrays.fill(histogram, 0);
            for (int along = start; along < end; along++) {
                int pixel = pixels[vertical
                        ? candidate * width + along
                        : along * width + candidate];
                // Channel 0 is the low byte (blue), 1 is green and 2 is red; each channel gets its
                // own 256-slot block.
                for (int channel = 0; channel < 3; channel++) {
                    histogram[channel * 256 + (pixel >> channel * 8 & 0xFF)]++;
                }
            }
            // 各通道的中位数
            for (int channel = 0; channel < 3; channel++) {
                int sum = 0;
                for (int value = 0; value < 256; value++) {
                    sum += histogram[channel * 256 + value];
                    // The median is the first value whose running count reaches half the span
                    // rounded up; for length 9 that is the 5th smallest.
                    if (sum < (length + 1) / 2) continue;
                    median[channel] = value;
                    break;
                }
            }
            // Moves to the pixel borderMargin away across the line: whole rows for a horizontal
            // line, single pixels for a vertical one.
            int stepOutward = vertical ? width * borderMargin : borderMargin;
            int matches = 0;
            for (int offset = start; offset < end; offset++) {
                int index = vertical
                        ? candidate * width + offset
                        : offset * width + candidate;
                int pixel2 = pixels[index];
                int before = pixels[index - stepOutward];
                int after = pixels[index + stepOutward];
                boolean stable = true;
                int difference = 0;
                for (int shift = 0; shift < 3; shift++) {
                    int shift2 = shift * 8;
                    int value2 = pixel2 >> shift2 & 0xFF;
                    if (Math.abs(value2 - median[shift]) > 14) stable = false;
                    difference = Math.max(difference,
                            Math.max(Math.abs(value2 - (before >> shift2 & 0xFF)),
                                    Math.abs(value2 - (after >> shift2 & 0xFF))));
                }
                // A pixel matches when every channel is within 14 of the line's median and some
                // channel differs by 6 or more from a neighbour, so the line is uniform yet stands
                // out from its surroundings.
                if (stable && difference >= 6) matches++;
            }
            double ratio = (double) matches / length;
            // Ties go to the candidate nearer edge; because bestEdge starts at edge, an all-zero
            // search returns edge unchanged.
            if (ratio > best || ratio == best
                    && Math.abs(candidate - edge) < Math.abs(bestEdge - edge)) {
                best = ratio;
                bestEdge = candidate;
            }
        }
        return new ScanResult(bestEdge, best);
    }

    /**
     * Fills both score tables from the current bounds; each span is trimmed by edgeMargin at both
     * ends so crossings with the other set of lines are left out.
     */
    public final void scanGrid(int jitter) {
        for (int r = 0; r < rowBounds.length; r++) {
            for (int c = 0; c < columnBounds.length - 1; c++) {
                columnScores[r][c] = scanEdge(true, rowBounds[r],
                        columnBounds[c] + edgeMargin,
                        columnBounds[c + 1] - edgeMargin, jitter);
            }
        }
        for (int r2 = 0; r2 < rowBounds.length - 1; r2++) {
            for (int c2 = 0; c2 < columnBounds.length; c2++) {
                rowScores[r2][c2] = scanEdge(false, columnBounds[c2],
                        rowBounds[r2] + edgeMargin,
                        rowBounds[r2 + 1] - edgeMargin, jitter);
            }
        }
    }

    /**
     * Integer luma with weights 77, 150 and 29, which sum to 256, so white maps to 255 and black
     * to 0.
     */
    public static int toGray(int color) {
        return (77 * (color >> 16 & 0xFF)
                + 150 * (color >> 8 & 0xFF)
                + 29 * (color & 0xFF)) >> 8;
    }

    /**
     * The comparisons are strict, so boxes that only touch at an edge do not intersect.
     */
    public static boolean intersects(Box one, Box two) {
        return one.x < two.right()
                && two.x < one.right()
                && one.y < two.bottom()
                && two.y < one.bottom();
    }

    /**
     * The casts truncate the cell's coordinates toward zero, and width and height are truncated
     * from the differences.
     */
    public static Box toRect(Cell cell) {
        return new Box((int) cell.left, (int) cell.top,
                (int) (cell.right - cell.left), (int) (cell.bottom - cell.top));
    }
}
