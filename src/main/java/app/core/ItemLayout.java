/*
 * Immutable record tying a TextRegion to start and end offsets and a read-only list of parts.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ItemLayout {
    public final TextRegion region;
    public final float start;
    public final List parts;
    public final float end;

    public ItemLayout(TextRegion region) {
        // Starts and ends at 0, with parts holding region.text only when isUsable() is true.
        this(region, 0.0f, region.isUsable() ? Collections.singletonList(region.text) : Collections.emptyList(), 0.0f);
    }

    public ItemLayout(TextRegion region, float start, List list, float end) {
        this.region = region;
        this.start = start;
        // Copying into a new ArrayList before wrapping means later changes to the caller's list do
        // not show through parts.
        this.parts = Collections.unmodifiableList(new ArrayList<>(list));
        this.end = end;
    }
}
