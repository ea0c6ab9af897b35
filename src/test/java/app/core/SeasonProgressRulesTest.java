package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The rules season progress sync rests on: merge, acknowledgement, conflict regrouping and migration. */
public class SeasonProgressRulesTest {
    static final TaskRef A = new TaskRef("df", "s7-sample", "s7", "t1", "g1");
    static final TaskRef B = new TaskRef("df", "s7-sample", "s7", "t1", "g2");

    static LocalSyncState loaded(String revision) {
        LocalSyncState state = new LocalSyncState("user");
        state.profileId = revision;
        state.mergeProgress("user", new LinkedHashMap<>());
        return state;
    }

    static LinkedHashMap<String, Revision> remote(Object... keyRevisionCompleted) {
        LinkedHashMap<String, Revision> map = new LinkedHashMap<>();
        for (int i = 0; i < keyRevisionCompleted.length; i += 3)
            map.put(((TaskRef) keyRevisionCompleted[i]).toKey(),
                    new Revision((Long) keyRevisionCompleted[i + 1], (Boolean) keyRevisionCompleted[i + 2]));
        return map;
    }

    static ProgressOperation queue(LocalSyncState state, TaskRef goal, long expected, String group, String revision, boolean completed) {
        ProgressOperation op = new ProgressOperation(expected, group, goal.toKey(), revision, completed);
        ((Map<String, ProgressOperation>) state.pending).put(op.key, op);
        return op;
    }

    @SuppressWarnings("unchecked")
    static Map<String, ProgressOperation> pending(LocalSyncState state) {
        return (Map<String, ProgressOperation>) state.pending;
    }

    @Test
    public void mergeKeepsTheNewestRevisionAndPendingWins() {
        LocalSyncState state = new LocalSyncState("user");
        // Nothing counts before the cloud has been read once.
        assertTrue(state.completedOperations().isEmpty());
        state.mergeProgress("user", remote(A, 4L, true));
        state.mergeProgress("user", remote(A, 3L, false));
        assertTrue(state.isActive(A));
        state.mergeProgress("user", remote(A, 4L, false));
        assertFalse(state.isActive(A));
        // Another account's answer is ignored.
        state.mergeProgress("other", remote(A, 9L, true));
        assertFalse(state.isActive(A));
        assertEquals(2, state.statusOf(A));
        assertEquals(1, state.statusOf(B));
        queue(state, A, 4, "op", "", true);
        assertTrue(state.isActive(A));
        assertEquals(3, state.statusOf(A));
    }

    @Test
    public void acknowledgementMustCoverTheWholeGroupAtTheNextRevision() {
        LocalSyncState state = loaded("r1");
        state.mergeProgress("user", remote(A, 0L, false, B, 2L, false));
        ProgressOperation a = queue(state, A, 0, "op", "r1", true);
        ProgressOperation b = queue(state, B, 2, "op", "r1", true);
        ArrayList<ProgressOperation> both = new ArrayList<>(Arrays.asList(a, b));
        assertEquals(both, state.completedOperations());
        // A skipped revision or the wrong value is refused, and nothing changes.
        assertThrows(IllegalArgumentException.class, () -> state.acknowledge("user", both, remote(A, 1L, true, B, 4L, true)));
        assertThrows(IllegalArgumentException.class, () -> state.acknowledge("user", both, remote(A, 1L, false, B, 3L, true)));
        assertEquals("partial_atomic_acknowledgement", assertThrows(IllegalArgumentException.class,
                () -> state.acknowledge("user", new ArrayList<>(Arrays.asList(a)), remote(A, 1L, true))).getMessage());
        assertEquals(2, pending(state).size());
        state.acknowledge("user", both, remote(A, 1L, true, B, 3L, true));
        assertTrue(pending(state).isEmpty());
        assertTrue(state.isActive(A) && state.isActive(B));
        assertEquals(2, state.statusOf(B));
    }

    @Test
    public void aConflictedGroupWaitsAndIsRebasedOrDropped() {
        LocalSyncState state = loaded("r1");
        state.mergeProgress("user", remote(A, 0L, false, B, 0L, false));
        queue(state, A, 0, "op", "r1", true);
        queue(state, B, 0, "op", "r1", true);
        ((Set<String>) state.host).add(A.toKey());
        // A group with a goal in conflict is not sent again on its own.
        assertTrue(state.completedOperations().isEmpty());
        assertEquals(4, state.statusOf(A));
        // The cloud moved on to revision 2 meanwhile; keeping the local choice rebases the whole group.
        state.mergeProgress("user", remote(A, 2L, false));
        state.regroup(A, true);
        ProgressOperation rebasedA = pending(state).get(A.toKey());
        ProgressOperation rebasedB = pending(state).get(B.toKey());
        assertEquals(2, rebasedA.expectedRevision);
        assertEquals(0, rebasedB.expectedRevision);
        assertTrue(rebasedA.completed);
        assertEquals(rebasedA.operationId, rebasedB.operationId);
        assertNotEquals("op", rebasedA.operationId);
        assertEquals(2, state.completedOperations().size());
        // Taking the cloud's value drops the group.
        ((Set<String>) state.host).add(B.toKey());
        state.regroup(B, false);
        assertTrue(pending(state).isEmpty());
        assertFalse(state.isActive(A));
        // A goal that is not in conflict is left alone.
        queue(state, A, 2, "other", "r1", true);
        state.regroup(A, false);
        assertEquals(1, pending(state).size());
    }

    @Test
    public void oldVersionRecordsMoveToTheCurrentCatalogueOrAreDropped() {
        LocalSyncState state = loaded("r2");
        state.mergeProgress("user", remote(A, 5L, false, B, 1L, true));
        queue(state, A, 3, "old", "r1", true);
        queue(state, B, 1, "now", "r2", false);
        Set<String> goals = new HashSet<>(Arrays.asList(A.toKey(), B.toKey()));
        // A record whose goal the current catalogue lacks can't be kept: nothing changes.
        assertEquals("migration_goal_missing", assertThrows(IllegalStateException.class,
                () -> state.migrate(true, new HashSet<>(Arrays.asList(B.toKey())))).getMessage());
        assertEquals("r1", pending(state).get(A.toKey()).catalogRevision);
        state.migrate(true, goals);
        ProgressOperation moved = pending(state).get(A.toKey());
        assertEquals("r2", moved.catalogRevision);
        assertEquals(5, moved.expectedRevision);
        assertNotEquals("old", moved.operationId);
        assertEquals("now", pending(state).get(B.toKey()).operationId);
        queue(state, A, 5, "old2", "r1", true);
        state.migrate(false, goals);
        assertEquals(new HashSet<>(Arrays.asList(B.toKey())), pending(state).keySet());
        assertThrows(IllegalStateException.class, () -> new LocalSyncState("user").migrate(true, goals));
    }
}
