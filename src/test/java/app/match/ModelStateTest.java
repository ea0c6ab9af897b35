package app.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The grid rules item recognition rests on (cell pitch 100 px). */
public class ModelStateTest {
    static Candidate candidate(int x, int y, int width, int height, double score) {
        return new Candidate(new Box(x, y, width, height), score, "test", null);
    }

    @Test
    public void neighboursAndCells() {
        Box cell = new Box(100, 100, 100, 100);
        // Beside (same rows, edges within 12 px), above or below, inside, or unrelated.
        assertEquals(0, ModelState.relativePosition(new Box(205, 102, 100, 100), cell, 100));
        assertEquals(0, ModelState.relativePosition(new Box(0, 100, 100, 100), cell, 100));
        assertEquals(1, ModelState.relativePosition(new Box(100, 195, 100, 100), cell, 100));
        assertEquals(2, ModelState.relativePosition(new Box(120, 120, 50, 50), cell, 100));
        assertEquals(-1, ModelState.relativePosition(new Box(220, 100, 100, 100), cell, 100));
        assertEquals(-1, ModelState.relativePosition(new Box(200, 300, 100, 100), cell, 100));
        // Adjacent: touching along an edge over at least half of the shorter side.
        assertTrue(ModelState.isAdjacent(cell, new Box(200, 140, 100, 100), 100));
        assertFalse(ModelState.isAdjacent(cell, new Box(200, 160, 100, 100), 100));
        assertFalse(ModelState.isAdjacent(cell, new Box(230, 100, 100, 100), 100));
        // Cells covered: whole multiples of the pitch score 1, half a cell off scores 0.
        assertEquals(1, ModelState.componentCount(cell, 100));
        assertEquals(6, ModelState.componentCount(new Box(0, 0, 290, 210), 100));
        assertEquals(1, ModelState.componentCount(new Box(0, 0, 290, 210), 0));
        assertEquals(1.0, ModelState.gridScore(new Box(0, 0, 200, 100), 100), 1e-9);
        assertEquals(0.0, ModelState.gridScore(new Box(0, 0, 150, 100), 100), 1e-9);
        assertEquals(0.8, ModelState.gridScore(new Box(0, 0, 210, 100), 100), 1e-9);
    }

    @Test
    public void overlapsAreSuppressed() {
        Box cell = new Box(0, 0, 100, 100);
        assertEquals(1.0 / 3, ModelState.overlapRatio(cell, new Box(50, 0, 100, 100)), 1e-9);
        assertEquals(0.0, ModelState.overlapRatio(cell, new Box(100, 0, 100, 100)), 1e-9);
        assertFalse(ModelState.overlaps(cell, new Box(100, 0, 100, 100)));
        Candidate weak = candidate(5, 5, 100, 100, 0.6);
        Candidate strong = candidate(0, 0, 100, 100, 0.9);
        Candidate apart = candidate(100, 0, 100, 100, 0.7);
        Candidate big = candidate(0, 0, 300, 100, 0.1);
        ArrayList<Candidate> kept = ModelState.suppressOverlaps(0.5, new ArrayList<>(Arrays.asList(weak, strong, apart)), false);
        assertEquals(Arrays.asList(strong, apart), kept);
        // By area, the largest box is kept first and the cells inside it overlap it by a third only.
        List<Candidate> byArea = ModelState.suppressOverlaps(0.3, new ArrayList<>(Arrays.asList(strong, big, apart)), true);
        assertSame(big, byArea.get(0));
        assertEquals(1, byArea.size());
        // Covered: the others overlap at least 80% of the box.
        assertTrue(ModelState.isCovered(big, Arrays.asList(strong, apart, candidate(200, 0, 100, 100, 0.5))));
        assertFalse(ModelState.isCovered(big, Arrays.asList(strong, apart)));
    }
}
