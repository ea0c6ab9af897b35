package app.match;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The grid detector's predicates (cell pitch 100 px). */
public class PredicatesTest {
    static Candidate candidate(String source, int x, int y, int width, int height) {
        return new Candidate(new Box(x, y, width, height), 1.0, source, null);
    }

    @Test
    public void boundaryAndNeighbourPredicates() {
        Candidate cell = candidate("edge", 100, 100, 100, 100);
        Candidate besideBoundary = candidate("grid-boundary", 200, 100, 100, 100);
        Candidate belowBoundary = candidate("grid-boundary", 100, 200, 100, 100);
        assertTrue(new BoundaryPredicate(cell, 100, 0).test(besideBoundary));
        assertFalse(new BoundaryPredicate(cell, 100, 0).test(candidate("edge", 260, 100, 100, 100)));
        assertTrue(new BoundaryPredicate(cell, 100, 1).test(besideBoundary));
        assertFalse(new BoundaryPredicate(cell, 100, 1).test(belowBoundary));
        assertFalse(new BoundaryPredicate(cell, 100, 1).test(candidate("edge", 200, 100, 100, 100)));
        assertTrue(new BoundaryPredicate(cell, 100, 2).test(belowBoundary));
        assertFalse(new BoundaryPredicate(cell, 100, 2).test(besideBoundary));

        assertTrue(new NeighborPredicate(cell.region, 100, 0).test(besideBoundary));
        assertFalse(new NeighborPredicate(cell.region, 100, 0).test(candidate("edge", 200, 100, 100, 100)));
        assertTrue(new NeighborPredicate(cell.region, 100, 1).test(new Box(100, 200, 100, 100)));
        assertFalse(new NeighborPredicate(cell.region, 100, 1).test(new Box(400, 400, 100, 100)));
        // A two-cell box off the pitch, with boundaries both beside and below it.
        Candidate pair = candidate("edge", 0, 0, 230, 100);
        Candidate beside = candidate("grid-boundary", 230, 0, 100, 100);
        Candidate below = candidate("grid-boundary", 0, 100, 230, 100);
        assertTrue(new NeighborPredicate(100, new ArrayList<>(Arrays.asList(beside, below))).test(pair));
        assertFalse(new NeighborPredicate(100, new ArrayList<>(Arrays.asList(beside))).test(pair));
        assertFalse(new NeighborPredicate(100, new ArrayList<>(Arrays.asList(beside, below))).test(candidate("edge", 0, 0, 200, 100)));
        // Only single cells inside a three-cell merge box count towards its cover.
        MergeCellPredicate mergeCells = new MergeCellPredicate(new Box(0, 0, 300, 100), 3, 1, 100);
        assertTrue(mergeCells.test(candidate("edge", 100, 0, 100, 100)));
        assertFalse(mergeCells.test(candidate("edge", 0, 0, 200, 100)));
    }

    @Test
    public void overlapAndScorePredicates() {
        Box cell = new Box(0, 0, 100, 100);
        assertTrue(new OverlapPredicate(cell, 0).test(new ScoredRegion(new Box(99, 0, 10, 10), 1.0, "test")));
        assertFalse(new OverlapPredicate(cell, 0).test(new ScoredRegion(new Box(100, 0, 10, 10), 1.0, "test")));
        assertTrue(new OverlapPredicate(cell, 1).test(new Box(80, 0, 100, 100)));
        assertFalse(new OverlapPredicate(cell, 1).test(new Box(95, 0, 100, 100)));
        assertTrue(new OverlapPredicate(cell, 2).test(new Box(20, 0, 100, 100)));
        assertFalse(new OverlapPredicate(cell, 2).test(new Box(30, 0, 100, 100)));

        assertTrue(new ScorePredicate(0, 100).test(candidate("edge", 0, 0, 220, 100)));
        assertFalse(new ScorePredicate(0, 100).test(candidate("edge", 0, 0, 230, 100)));
        Candidate merged = candidate("edge", 0, 0, 200, 100);
        merged.descriptor = new double[] {0.9, 0.9, 0.9, 0.9};
        merged.merged = true;
        merged.recovered = true;
        assertTrue(new ScorePredicate(1, 100).test(merged));
        merged.recovered = false;
        assertFalse(new ScorePredicate(1, 100).test(merged));
        merged.recovered = true;
        merged.descriptor = new double[] {0.9, 0.9, 0.9, 0.2};
        assertFalse(new ScorePredicate(1, 100).test(merged));
    }
}
