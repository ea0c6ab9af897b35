package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The usage tracker's rules: segments become batches, and each server outcome decides what is sent next. */
public class SyncTrackerTest {
    static final VersionedKey APP = new VersionedKey("android", "m1.3.3", 183);

    /** A tracker whose first (flagged) heartbeat was accepted, then one run of three seconds that has ended. */
    static SyncTracker afterOneRun() {
        SyncTracker tracker = new SyncTracker(new ConsentPolicy("product_default", 0L, null));
        tracker.tag = "user";
        tracker.onStateChanged(new PlayerState("running", 1000, 5000, 1), APP, 1000, 100_000);
        ObservationPayload heartbeat = tracker.nextSync(1000, 100_000);
        assertTrue(heartbeat.isRoot() && heartbeat.flagged);
        tracker.onTaskOutcome(heartbeat, 1, 1000, 0, 0.5);
        for (int i = 1; i <= 3; i++) tracker.onStateChanged(new PlayerState("running", 1000 + i * 1000, 5000, 1), APP, 1000 + i * 1000, 100_000 + i * 1000);
        tracker.onStateChanged(new PlayerState("not_running", 4000, 5000, 1), APP, 4500, 103_500);
        return tracker;
    }

    @Test
    public void backoffDoublesFromFiveSecondsWithJitterAndAFloor() {
        assertEquals(5_000, SyncTracker.computeBackoff(0, 1, 0.5));
        assertEquals(20_000, SyncTracker.computeBackoff(0, 3, 0.5));
        assertEquals(300_000, SyncTracker.computeBackoff(0, 12, 0.5));
        assertEquals(4_000, SyncTracker.computeBackoff(0, 1, 0));
        assertEquals(6_000, SyncTracker.computeBackoff(0, 1, 7));
        assertEquals(30_000, SyncTracker.computeBackoff(30_000, 1, 0.5));
        assertEquals(3_600_000, SyncTracker.computeBackoff(7_200_000, 1, 0.5));
    }

    @Test
    public void aRunBecomesOneBatchThatIsRetriedUnderTheSameId() {
        SyncTracker tracker = afterOneRun();
        assertEquals(1, tracker.pending.size());
        PendingSync batch = tracker.pending.peekFirst();
        assertEquals(1, batch.segments.size());
        assertEquals(101_000, batch.segments.get(0).startMillis);
        assertEquals(103_000, batch.segments.get(0).endMillis);
        assertEquals(Long.valueOf(103_500), batch.finalEndMs);
        ObservationPayload sent = tracker.nextSync(4500, 103_500);
        assertSame(batch, sent.parent);
        assertEquals(batch.batchId, sent.requestId);
        // Retryable: not again before the server's Retry-After, then the same batch id.
        tracker.onTaskOutcome(sent, 2, 4500, 30_000, 0.5);
        assertNull(tracker.nextSync(5000, 104_000));
        assertEquals(batch.batchId, tracker.nextSync(34_500, 133_500).requestId);
        tracker.onTaskOutcome(sent, 1, 34_500, 0, 0.5);
        assertTrue(tracker.pending.isEmpty());
        // A batch left unsent for more than seven days is dropped.
        SyncTracker stale = afterOneRun();
        assertNull(stale.nextSync(4500, 101_000 + 604_800_001));
        assertTrue(stale.pending.isEmpty());
    }

    @Test
    public void consentRefusedKeepsOnlyHeartbeatsAndA401StopsEverything() {
        SyncTracker tracker = afterOneRun();
        ObservationPayload sent = tracker.nextSync(4500, 103_500);
        tracker.onTaskOutcome(sent, 5, 4500, 0, 0.5);
        assertTrue(tracker.closed && tracker.pending.isEmpty());
        tracker.onStateChanged(new PlayerState("not_running", 4000, 5000, 1), APP, 4600, 103_600);
        ObservationPayload heartbeat = tracker.nextSync(4600, 103_600);
        assertTrue(heartbeat.isRoot());
        assertFalse(heartbeat.flagged);
        // An outcome of a payload built before a reset no longer counts.
        tracker.onTaskOutcome(sent, 3, 4600, 0, 0.5);
        assertFalse(tracker.finished);
        tracker.onTaskOutcome(heartbeat, 3, 4600, 0, 0.5);
        assertTrue(tracker.finished);
        assertNull(tracker.nextSync(400_000, 500_000));
    }
}
