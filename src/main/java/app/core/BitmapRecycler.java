package app.core;

import java.util.function.Consumer;

/**
 * Each entry must be a CachedBitmap; its bitmap cannot be drawn afterwards.
 */
public final class BitmapRecycler implements Consumer {

    @Override
    public final void accept(Object entry) {
        ((CachedBitmap) entry).bitmap.recycle();
    }
}
