package app.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

/**
 * Collects running observations as wall-clock segments, queues them as pending batches, and
 * schedules check and retry times.
 */
public final class SyncTracker {
    /**
     * Seven days; older pending batches are dropped.
     */
    private static final long MAX_PENDING_AGE_MS = 604_800_000;

    /**
     * Observations more than five seconds apart never extend a segment.
     */
    private static final long MAX_OBSERVATION_GAP_MS = 5_000;

    /**
     * Shorter segments are discarded at flush.
     */
    private static final long MIN_SEGMENT_MS = 1_000;

    public final ArrayList<SessionInfo> segments = new ArrayList<>();

    public final ArrayDeque<PendingSync> pending = new ArrayDeque<>();

    public ConsentPolicy config;

    public String tag;

    public String runId;

    public VersionedKey target;

    public PlayerState lastState;

    public long generation;

    public long nextCheckAt;

    public long retryAt;

    public long lastFlush;

    public long segmentStart;

    public long lastEnd = -1;

    public long lastWall;

    public long lastElapsed;

    public boolean active;

    public boolean closed;

    public boolean finished;

    public int retryCount;

    public int backoffCount;

    public boolean eligible;

    public SyncTracker(ConsentPolicy sessionPolicy) {
        this.config = sessionPolicy;
    }

    // 指数退避：5 秒起翻倍、上限 5 分钟，乘以 0.8~1.2 的抖动，且不小于给定下限（下限最多 1 小时）。
    public static long computeBackoff(long minBackoffMs, int failureCount, double jitterUnit) {
        // Count 1 gives 5 s and count 3 gives 20 s; count 0 or below also gives 5 s. The shift
        // stops at 6 (320 s), which is then clamped to 300 s. Jitter 0.5 leaves the base
        // unchanged.
        long base = Math.min(
                300_000,
                5_000L << Math.min(6, Math.max(0, failureCount - 1)));
        long jittered = Math.round(base * (0.8 + 0.4
                * Math.max(0, Math.min(1, jitterUnit))));
        return Math.max(jittered, Math.min(3_600_000,
                Math.max(0, minBackoffMs)));
    }

    public void onTaskOutcome(
            ObservationPayload task,
            int status,
            long nowWallMs,
            long nextCheckMinBackoffMs,
            double nextCheckJitterUnit) {
        // Ignores outcomes of tasks built before the last reset or for another tag.
        if (task.startMs != this.generation || !Objects.equals(this.tag, task.deviceId)) {
            return;
        }
        // Status 3 stops tracking; nextSync returns null from then on.
        if (status == 3) {
            reset();
            this.finished = true;
            return;
        }
        // A non-root task carries a batch, which is removed only if it is still at the head of the
        // queue.
        if (!task.isRoot()) {
            if (status == 1 || status == 4) {
                ArrayDeque<PendingSync> deque = this.pending;
                if (!deque.isEmpty() && deque.peekFirst() == task.parent) {
                    deque.removeFirst();
                }
                this.retryCount = 0;
                this.retryAt = nowWallMs;
            } else if (status == 5) {
                reset();
                this.closed = true;
                this.nextCheckAt = nowWallMs;
            } else {
                this.retryAt = nowWallMs + computeBackoff(
                        nextCheckMinBackoffMs, ++this.retryCount, nextCheckJitterUnit);
            }
            return;
        }
        boolean flagged = task.flagged;
        if (status == 1) {
            // Collection stays on only for a flagged task under an allowing policy. The next check
            // comes in 50 to 70 s, depending on jitter.
            this.eligible = flagged && this.config.allowsCollection();
            this.backoffCount = 0;
            this.nextCheckAt = nowWallMs + 50_000 + Math.round(
                    20_000 * Math.max(0, Math.min(1, nextCheckJitterUnit)));
        } else if (status == 2) {
            this.backoffCount++;
            this.nextCheckAt = nowWallMs + computeBackoff(
                    nextCheckMinBackoffMs, this.backoffCount, nextCheckJitterUnit);
        } else if (flagged) {
            reset();
            this.closed = true;
            this.nextCheckAt = nowWallMs;
        } else {
            this.nextCheckAt = nowWallMs + 300_000;
        }
    }

    /**
     * Bumping generation voids outstanding tasks. Tag, target, closed and finished survive.
     */
    public void reset() {
        this.generation++;
        this.eligible = false;
        this.pending.clear();
        this.segments.clear();
        this.runId = null;
        this.lastState = null;
        this.active = false;
    }

    public void onStateChanged(
            PlayerState data,
            VersionedKey prof,
            long nowElapsedMs,
            long nowWallMs) {
        boolean eligibleTick = this.tag != null && this.eligible && !this.closed
                && !this.finished
                && this.config.allowsCollection()
                && nowWallMs >= this.config.timestamp;
        // Segments collected under the old target are flushed before target is replaced below.
        boolean profileChanged = this.target != null && !this.target.equals(prof);
        if (profileChanged) {
            flushSegments(false, nowElapsedMs, nowWallMs, false);
        }
        boolean sessionChanged = this.lastState != null
                && this.lastState.endMs != data.endMs;
        if (sessionChanged) {
            flushSegments(true, nowElapsedMs, nowWallMs, false);
            this.runId = null;
        }
        String newState = data.name;
        if (eligibleTick && !"not_running".equals(newState) && this.runId == null) {
            this.runId = UUID.randomUUID().toString();
            // A run never starts before config.timestamp.
            this.segmentStart = Math.max(nowWallMs, this.config.timestamp);
            this.lastFlush = nowElapsedMs;
        }
        long elapsedGap = nowElapsedMs - this.lastElapsed;
        long wallGap = nowWallMs - this.lastWall;
        ArrayList<SessionInfo> s = this.segments;
        // A segment grows only between two running observations with the same step and an
        // advancing start. Both gaps must be positive, at most 5 s, and within 250 ms of each
        // other.
        if (eligibleTick && this.active && this.lastState != null
                && !profileChanged && !sessionChanged && this.runId != null
                && "running".equals(this.lastState.name) && "running".equals(newState)
                && this.lastState.stepMs == data.stepMs
                && data.startMs > this.lastState.startMs
                && elapsedGap > 0 && elapsedGap <= MAX_OBSERVATION_GAP_MS
                && wallGap > 0 && Math.abs(elapsedGap - wallGap) <= 250
                && this.lastWall >= this.segmentStart && this.lastWall >= this.lastEnd) {
            // Adds the smaller gap. For example, lastWall 10_000 with gaps 1_000 and 1_100 ends at
            // 11_000.
            long end = this.lastWall + Math.min(elapsedGap, wallGap);
            SessionInfo back = s.isEmpty() ? null : s.get(s.size() - 1);
            // Extends the last segment when it is contiguous and stays within five minutes.
            // Otherwise a new segment starts.
            if (back != null && back.endMillis == this.lastWall
                    && end - back.startMillis <= 300_000) {
                s.set(s.size() - 1, new SessionInfo(back.startMillis, end));
            } else {
                s.add(new SessionInfo(this.lastWall, end));
            }
            this.lastEnd = end;
        }
        this.target = prof;
        if ("not_running".equals(newState)) {
            flushSegments(true, nowElapsedMs, nowWallMs, false);
            this.runId = null;
        } else if (this.runId != null
                && (nowElapsedMs - this.lastFlush >= 60_000 || s.size() >= 60)) {
            flushSegments(false, nowElapsedMs, nowWallMs, true);
            this.lastFlush = nowElapsedMs;
        }
        this.lastState = data;
        this.lastElapsed = nowElapsedMs;
        this.lastWall = nowWallMs;
        this.active = eligibleTick;
        pruneExpired(nowElapsedMs, nowWallMs);
    }

    public void flushSegments(
            boolean finalFlush,
            long nowElapsedMs,
            long nowWallMs,
            boolean withinSession) {
        String id = this.runId;
        ArrayList<SessionInfo> b = this.segments;
        // Without a run or target, segments are dropped, not queued.
        if (id == null || this.target == null) {
            b.clear();
            return;
        }
        ArrayList<SessionInfo> batch = new ArrayList<>();
        SessionInfo carry = null;
        for (int i = 0; i < b.size(); i++) {
            SessionInfo s = b.get(i);
            // Mid-session the last segment stays open. Its final second is carried over, or the
            // whole segment if it is under two seconds. For example, 0..5_000 sends 0..4_000 and
            // carries 4_000..5_000.
            if (withinSession && i == b.size() - 1) {
                if (s.endMillis - s.startMillis >= 2 * MIN_SEGMENT_MS) {
                    batch.add(new SessionInfo(
                            s.startMillis,
                            s.endMillis - MIN_SEGMENT_MS));
                    carry = new SessionInfo(
                            s.endMillis - MIN_SEGMENT_MS,
                            s.endMillis);
                } else {
                    carry = s;
                }
            } else if (s.endMillis - s.startMillis >= MIN_SEGMENT_MS) {
                batch.add(s);
            }
        }
        b.clear();
        if (carry != null) {
            b.add(carry);
        }
        if (batch.isEmpty()) {
            return;
        }
        // The batch end is at least now, the segment start and the last segment end.
        long end = Math.max(
                Math.max(nowWallMs, this.segmentStart),
                batch.get(batch.size() - 1).endMillis);
        // Keeps at most 256 batches by dropping the oldest.
        while (this.pending.size() >= 256) {
            this.pending.removeFirst();
        }
        // Only a final flush records the closing end; mid-run batches pass null.
        this.pending.addLast(new PendingSync(
                this.runId,
                this.segmentStart,
                finalFlush ? end : null,
                end,
                nowElapsedMs,
                this.target,
                batch));
    }

    public ObservationPayload nextSync(long nowElapsedMs, long nowWallMs) {
        if (this.tag == null || this.target == null || this.lastState == null
                || this.finished) {
            return null;
        }
        pruneExpired(nowElapsedMs, nowWallMs);
        // A due check wins over sending a batch and carries none.
        if (nowElapsedMs >= this.nextCheckAt) {
            return new ObservationPayload(
                    this.generation,
                    this.tag,
                    nowWallMs,
                    this.lastState.name,
                    this.target,
                    this.config,
                    !this.closed && nowWallMs >= this.config.timestamp,
                    null);
        }
        ArrayDeque<PendingSync> bQueue = this.pending;
        // Sends the oldest batch only while collection is allowed and the retry time has passed.
        if (this.eligible && this.config.allowsCollection() && !this.closed
                && !bQueue.isEmpty() && nowElapsedMs >= this.retryAt) {
            return new ObservationPayload(
                    this.generation,
                    this.tag,
                    nowWallMs,
                    this.lastState.name,
                    this.target,
                    this.config,
                    true,
                    bQueue.peekFirst());
        }
        return null;
    }

    public void pruneExpired(long nowWallMs, long nowElapsedMs) {
        ArrayDeque<PendingSync> b = this.pending;
        while (!b.isEmpty()) {
            PendingSync item = b.peekFirst();
            // Drops from the head until the first batch that is within seven days on all three
            // ages. Later entries are not examined.
            if (nowWallMs - item.observedAtMs <= MAX_PENDING_AGE_MS
                    && nowElapsedMs - item.segmentStartMs <= MAX_PENDING_AGE_MS
                    && nowElapsedMs - item.segmentEndMs <= MAX_PENDING_AGE_MS) {
                break;
            }
            b.removeFirst();
        }
    }
}
