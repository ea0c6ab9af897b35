package app.core;

/** Clean pixels of one label card, the screen crop they were taken with and the frame generation. */
public final class OverlayCacheEntry {
    public final PixelRect rect;
    public final int[] cleanCrop;
    public final int[] screenCrop;
    public final long generation;

    public OverlayCacheEntry(PixelRect rect, int[] cleanCrop, int[] screenCrop, long generation) {
        this.rect = rect;
        this.cleanCrop = cleanCrop;
        this.screenCrop = screenCrop;
        this.generation = generation;
    }
}
