/*
 * Screens one box at a time as a possible grid and appends the results to output lists owned by
 * the caller. A box must pass size, shape and grid-score filters, then a structure check over a
 * columns by rows split into scale-sized cells. Survivors become broken-grid-hypothesis
 * candidates. Those with a grid-like descriptor that are not complete grids also become merged
 * broken-grid-merge candidates, unless existing candidates already cover them. visited limits
 * screening to once per box, while seen separately prevents duplicate hypotheses.
 */
package app.match;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class HypothesisCollector {
    public final HashSet<Box> visited;
    public final double scale;
    public final ByteImage bounds;
    public final ByteImage gridA;
    public final ByteImage gridB;
    public final ArrayList<Candidate> hypotheses;
    public final Set<Box> seen;
    public final List<Candidate> existing;
    public final ArrayList<Candidate> merges;

    public HypothesisCollector(HashSet<Box> visited, double scale, ByteImage bounds, ByteImage gridA, ByteImage gridB, ArrayList<Candidate> hypotheses, Set<Box> seen, List<Candidate> existing, ArrayList<Candidate> merges) {
        this.visited = visited;
        this.scale = scale;
        this.bounds = bounds;
        this.gridA = gridA;
        this.gridB = gridB;
        this.hypotheses = hypotheses;
        this.seen = seen;
        this.existing = existing;
        this.merges = merges;
    }

    public final void collect(Box box, boolean requireConfidence) {
        // visited.add runs first, so a box is marked even when a later filter rejects it, and it
        // is never screened again. The 22% area and 65% side limits are measured on the bounds
        // image.
        if (!this.visited.add(box) || ModelState.gridScore(box, this.scale) < 0.55 || ModelState.aspectRatio(box) > 7.0 || box.area() > (double)this.bounds.cols * (double)this.bounds.rows * 0.22) return;
        if ((double)Math.max(box.width, box.height) > 0.65 * (double)Math.min(this.bounds.cols, this.bounds.rows)) {
            return;
        }
        // Cell counts come from box size over scale: a 100x40 box at scale 20 gives 5 by 2 cells.
        // A single cell is rejected.
        int columns = Math.max(1, (int)Math.rint((double)box.width / this.scale));
        int rows = Math.max(1, (int)Math.rint((double)box.height / this.scale));
        if (columns * rows <= 1) return;
        double[] descriptor = ModelState.gradientDescriptor(this.gridA, this.gridB, box);
        // The bounds image goes to isGridStructure only when confidence is required and the
        // descriptor looks like a grid; otherwise null is passed.
        var byteImage = requireConfidence && ModelState.isGridDescriptor(descriptor) ? this.bounds : null;
        if (!ModelState.isGridStructure(box, columns, rows, this.scale, this.gridA, this.gridB, byteImage)) return;
        // Hypotheses are capped at 2048. Once the cap is reached, seen.add is no longer called.
        if (this.hypotheses.size() < 2048 && this.seen.add(box)) {
            this.hypotheses.add(new Candidate(box, ModelState.descriptorScore(descriptor), "broken-grid-hypothesis", descriptor));
        }
        // Non-grid descriptors and complete grids stop here, recorded at most as hypotheses.
        if (!ModelState.isGridDescriptor(descriptor) || ModelState.isCompleteGrid(box, columns, rows, this.scale, this.gridA, this.gridB)) return;
        var candidate = new Candidate(box, ModelState.descriptorScore(descriptor), "broken-grid-merge", descriptor);
        candidate.merged = true;
        // Existing candidates are first narrowed by MergeCellPredicate for this box and cell
        // layout, then checked for coverage.
        if (ModelState.isCovered(candidate, (List<Candidate>)this.existing.stream().filter(new MergeCellPredicate(box, columns, rows, this.scale)).collect(Collectors.toList()))) return;
        this.merges.add(candidate);
    }

}
