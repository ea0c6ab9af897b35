package app.core;

import java.util.List;

/** The labels of one frame, with the frame's sequence, time, capture target and viewport. */
public final class FrameState {
    public final long sequence;
    public final long timestamp;
    public final String targetId;
    public final IntPair viewport;
    public final List labels;
    public final long projectionId;

    public FrameState(long sequence, long timestamp, String targetId, IntPair viewport, List labels,
            long projectionId) {
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.targetId = targetId;
        this.viewport = viewport;
        this.labels = labels;
        this.projectionId = projectionId;
    }

    /** The same frame with other labels. */
    public final FrameState withLabels(List labels) {
        return new FrameState(sequence, timestamp, targetId, viewport, labels, projectionId);
    }
}
