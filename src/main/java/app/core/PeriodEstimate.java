/*
 * Fits a regular lattice to box edges along one axis. detectPeriod clusters the edge coordinates,
 * fits a period and offset to the cluster centers by least squares, and returns null when the fit
 * strays from the expected spacing base. The result keeps the first and last centers, which
 * tickPositions uses to list lattice lines within an image size.
 */
package app.core;

import app.match.Box;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Estimates a regular grid period and offset from box edges along one axis. */
public final class PeriodEstimate {
    public final double offset;
    public final double period;
    public final double start;
    public final double end;

    public PeriodEstimate(double offset, double period, double start, double end) {
        this.offset = offset; this.period = period; this.start = start; this.end = end;
    }

    public static PeriodEstimate detectPeriod(
            double base, ArrayList<Box> boxes, boolean horizontal) {
        ArrayList<Double> edges = new ArrayList<Double>();
        for (Box box : boxes) {
            edges.add((double) (horizontal ? box.x : box.y));
            edges.add((double) (horizontal ? box.right() : box.bottom()));
        }
        Collections.sort(edges);
        ArrayList<ArrayList<Double>> clusters = new ArrayList<ArrayList<Double>>();
        // Edges are sorted, so a new cluster starts when an edge is at least 13% of base beyond
        // the current cluster's median; with base 100, edges 10, 12, 30 form {10,12} and {30}.
        for (double edge : edges) {
            if (clusters.isEmpty()
                    || edge - median(clusters.get(clusters.size() - 1)) >= base * 0.13D) {
                clusters.add(new ArrayList<Double>());
            }
            clusters.get(clusters.size() - 1).add(edge);
        }
        if (clusters.size() < 2) return null;
        ArrayList<Double> centers = new ArrayList<Double>();
        ArrayList<Double> deltas = new ArrayList<Double>();
        for (ArrayList<Double> cluster : clusters) centers.add(median(cluster));
        for (int index = 1; index < centers.size(); index++) {
            double delta = centers.get(index) - centers.get(index - 1);
            // Only neighbour gaps within 80%–120% of base count as single grid steps, so gaps that
            // skip cells or fall inside a cell do not skew the coarse step.
            if (delta >= base * 0.8D && delta <= base * 1.2D) deltas.add(delta);
        }
        double coarse = deltas.isEmpty() ? base + 1D : median(deltas);
        double first = centers.get(0);
        int count = centers.size();
        double stepSum = 0D, stepSquared = 0D, positionSum = 0D, productSum = 0D;
        for (double center : centers) {
            // Each center gets a whole step count from the first center, using the coarse step:
            // centers 10, 110, 310 with coarse 100 give steps 0, 1, 3. A least-squares line center
            // = offset + period × step then yields the period and offset.
            double step = Math.rint((center - first) / coarse);
            stepSum += step; positionSum += center; stepSquared += step * step; productSum += step * center;
        }
        double determinant = count * stepSquared - stepSum * stepSum;
        // Zero means every center got the same step, which leaves the slope undefined.
        if (determinant <= 0D) return null;
        double period = (count * productSum - stepSum * positionSum) / determinant;
        double offset = (positionSum - period * stepSum) / count;
        // Rejects periods outside 85%–118% of base, then rejects the fit if any center lies more
        // than 13% of base from its nearest lattice line.
        if (period < base * 0.85D || period > base * 1.18D) return null;
        for (double center : centers) {
            double off = center - offset;
            if (Math.abs(off - Math.rint(off / period) * period) > base * 0.13D) return null;
        }
        return new PeriodEstimate(offset, period, centers.get(0), centers.get(count - 1));
    }

    /**
     * Sorts a copy, so the caller's order is kept; even sizes average the two middle values. An
     * empty list throws IndexOutOfBoundsException.
     */
    public static double median(List<Double> values) {
        ArrayList<Double> copy = new ArrayList<Double>(values);
        Collections.sort(copy);
        int middle = copy.size() / 2;
        return copy.size() % 2 == 0 ? (copy.get(middle - 1) + copy.get(middle)) / 2D : copy.get(middle);
    }

    /**
     * Lattice indices start two periods before start. With searchBeyond they end two periods past
     * end; otherwise they end at the last line at or below size − 4. Rounded positions within 3
     * pixels of either border are dropped, and at most 34 are returned.
     */
    public final int[] tickPositions(int size, boolean searchBeyond) {
        int first = (int) Math.floor((start - offset) / period) - 2;
        int last = searchBeyond
                ? (int) Math.ceil((end - offset) / period) + 2
                : (int) Math.floor((size - 4 - offset) / period);
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int index = first; index <= last && positions.size() < 34; index++) {
            int position = (int) Math.rint(index * period + offset);
            if (position >= 3 && position < size - 3) positions.add(position);
        }
        int[] out = new int[positions.size()];
        for (int index = 0; index < out.length; index++) out[index] = positions.get(index);
        return out;
    }
}
