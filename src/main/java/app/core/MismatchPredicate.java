/*
 * Tests map entries whose values are overlay cache entries, and returns true when the entry's
 * clean crop no longer fits the mask.
 */
package app.core;

import java.util.Map;
import java.util.function.Predicate;

public final class MismatchPredicate implements Predicate {
    public final int[] mask;
    public final int stride;

    public MismatchPredicate(int[] mask, int stride) {
        this.mask = mask;
        this.stride = stride;
    }

    @Override
    public final boolean test(Object value) {
        OverlayCacheEntry candidate = (OverlayCacheEntry) ((Map.Entry) value).getValue();
        PixelRect rect = candidate.rect;
        int[] pixels = candidate.cleanCrop;
        // True when there is no mask, when the rect is invalid for a mask of stride columns and
        // length/stride rows, or when the region differs. For example, a 1200-element mask with
        // stride 40 counts as 30 rows.
        return !(this.mask != null
                && OverlayCompositor.isValidRect(rect, stride, this.mask.length / stride)
                && OverlayCompositor.matchesRegion(this.mask, stride, rect, rect, pixels));
    }
}
