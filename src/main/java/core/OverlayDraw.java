package core;

/** The summary of the latest overlay draw and when it was drawn. */
public final class OverlayDraw {
    public final String summary;
    public final long timeMs;

    public OverlayDraw(String summary, long timeMs) {
        this.summary = summary;
        this.timeMs = timeMs;
    }
}
