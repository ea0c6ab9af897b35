package app.core;

/** The result of one captured frame: the recognised page, the frame it came from and its labels. */
public final class CaptureResult {
    public final InventorySnapshot page;
    public final CachedBitmap frame;
    public final FrameState state;
    public final boolean incremental;

    public CaptureResult(InventorySnapshot page, CachedBitmap frame, FrameState state, boolean incremental) {
        this.page = page;
        this.frame = frame;
        this.state = state;
        this.incremental = incremental;
    }
}
