/*
 * Holds a label, two rects and an unmodifiable copy of a list of rects. Later changes to the
 * caller's list do not show through. A null element fails at construction.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class TaggedList {
    public final String label;
    public final PixelRect first;
    public final PixelRect second;
    public final List<PixelRect> items;

    public TaggedList(String label, PixelRect first, PixelRect second, List values) {
        this.label = label;
        this.first = first;
        this.second = second;
        // Copy the list, rejecting null elements
        ArrayList copy = new ArrayList(values.size());
        for (Object value : values) {
            Objects.requireNonNull(value);
            copy.add(value);
        }
        items = Collections.unmodifiableList(copy);
    }
}
