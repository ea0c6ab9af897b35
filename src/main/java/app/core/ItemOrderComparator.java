/*
 * Raw Comparator over CacheEntry2 objects. Entries that are fresh at the threshold sort before
 * stale ones, and ties sort by version ascending, or descending when order is 2. For example, with
 * order 2, fresh versions 3 and 7 come out as 7 and then 3, and every stale entry follows both.
 */
package app.core;

import java.util.Comparator;

// Orders fresh entries first, then by version; order 2 reverses the version order.
public final class ItemOrderComparator implements Comparator {
    public final int order;
    public final long threshold;

    public ItemOrderComparator(int order, long threshold) {
        this.threshold = threshold;
        this.order = order;
    }

    @Override
    public final int compare(Object leftObj, Object rightObj) {
        CacheEntry2 left = (CacheEntry2) leftObj;
        CacheEntry2 right = (CacheEntry2) rightObj;
        long limit = this.threshold;
        // Freshness decides first; the version is compared only when both sides agree on it.
        if (left.isFreshAt(limit) != right.isFreshAt(limit)) {
            if (left.isFreshAt(limit)) return -1;
            return 1;
        }
        int result = Long.compare(left.version, right.version);
        return this.order == 2 ? -result : result;
    }
}
