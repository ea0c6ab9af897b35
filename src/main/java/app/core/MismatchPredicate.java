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

    /**
     * True when there is no mask, the rect falls outside it, or the pixels differ; mask height is
     * length / stride.
     */
    @Override
    public final boolean test(Object value) {
        LayerData candidate = (LayerData) ((Map.Entry) value).getValue();
        PixelRect rect = candidate.region;
        int[] pixels = candidate.pixels;
        return !(this.mask != null
                && ScopeTracker.isValidRect(rect, stride, this.mask.length / stride)
                && ScopeTracker.matchesRegion(this.mask, stride, rect, rect, pixels));
    }
}
