package app.core;

import java.util.Objects;

/** The geometry key of a frame: capture target, frame size and the sampling caps. Equal by value. */
public final class ProcessingParams {
    public final String targetId;
    public final int width;
    public final int height;
    public final long duration;
    public final int forceFullEvery;

    public ProcessingParams(String targetId, int width, int height, long duration, int forceFullEvery) {
        this.targetId = targetId;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.forceFullEvery = forceFullEvery;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProcessingParams)) return false;
        ProcessingParams p = (ProcessingParams) other;
        return Objects.equals(targetId, p.targetId) && width == p.width && height == p.height
                && duration == p.duration && forceFullEvery == p.forceFullEvery;
    }

    @Override
    public int hashCode() {
        return Objects.hash(targetId, width, height, duration, forceFullEvery);
    }
}
