package app.core;

import java.util.function.Consumer;

/**
 * Each entry must be a CachedBitmap; its bitmap cannot be drawn afterwards. A frame a recognised
 * page was built from (used) stays drawable: its result still reads the pixels when committed.
 */
public final class BitmapRecycler implements Consumer {

    @Override
    public final void accept(Object entry) {
        if (!((CachedBitmap) entry).used) ((CachedBitmap) entry).bitmap.recycle();
    }
}
