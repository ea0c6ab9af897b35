package app.match;

import java.util.function.Predicate;

/**
 * Picks the existing candidates that lie inside a broken-grid merge box of columns x rows cells
 * and are no bigger than one of its cells plus a tolerance, so that isCovered can tell whether
 * the box's cells were already found on their own.
 */
public final class MergeCellPredicate implements Predicate {
    public final Box box;
    public final int columns;
    public final int rows;
    public final double scale;

    public MergeCellPredicate(Box box, int columns, int rows, double scale) {
        this.box = box;
        this.columns = columns;
        this.rows = rows;
        this.scale = scale;
    }

    @Override
    public final boolean test(Object object) {
        Box region = ((Candidate) object).region;
        double tolerance = Math.max(3.0, this.scale * 0.12);
        return ModelState.overlapRatio(this.box, region) > 0.1
                && region.x >= this.box.x - tolerance && region.y >= this.box.y - tolerance
                && region.right() <= this.box.right() + tolerance && region.bottom() <= this.box.bottom() + tolerance
                && region.width <= this.box.width / (double) this.columns + tolerance
                && region.height <= this.box.height / (double) this.rows + tolerance;
    }
}
