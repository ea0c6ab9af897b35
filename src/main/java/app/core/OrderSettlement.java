/*
 * Computes a settlement when constructed: gross value of the session's output, a 13% sale fee, the
 * summed item costs and the remaining balance. needsReview flags results with a missing fee, a
 * non-null fallback voucher, or an unverified session.
 */
package app.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OrderSettlement {
    public final Recipe session;
    public final ItemRecord seller;
    public final Voucher listing;
    public final List<ResolvedNode> items;
    public final int quantity;
    public final BigDecimal grossAmount;
    public final BigDecimal saleFee;
    public final BigDecimal itemTotal;
    public final BigDecimal balance;

    public OrderSettlement(Recipe session, ItemRecord seller, CacheEntry2 listing,
            Voucher fallback, ArrayList<ResolvedNode> items, int quantity) {
        this.session = session;
        this.seller = seller;
        // The listing field stores the fallback Voucher; the CacheEntry2 argument only supplies
        // the price.
        this.listing = fallback;
        this.items = Collections.unmodifiableList(items);
        this.quantity = quantity;
        // A cache entry's version is the unit price when one is given, otherwise the fallback's
        // amount.
        BigDecimal unitPrice = listing == null
                ? fallback.amount : BigDecimal.valueOf(listing.version);
        // Gross uses session.outputQuantity, not the quantity field. Example: unit 50 with
        // outputQuantity 20 gives 1000; with item costs of 600 and an additional fee of 20 the
        // balance is 870 - 600 - 20 = 250.
        grossAmount = unitPrice
                .multiply(BigDecimal.valueOf(session.outputQuantity));
        // 87% is kept, rounded to whole units. For example, gross 1000 gives afterFee 870 and
        // saleFee 130.
        BigDecimal afterFee = grossAmount
                .multiply(new BigDecimal("0.87"))
                .setScale(0, RoundingMode.HALF_UP);
        saleFee = grossAmount.subtract(afterFee);
        BigDecimal total = BigDecimal.ZERO;
        for (ResolvedNode item : items)
            total = total.add(item.cost);
        itemTotal = total;
        // A missing additional fee counts as zero here but makes needsReview return true.
        BigDecimal extra = session.additionalFee == null
                ? BigDecimal.ZERO : session.additionalFee;
        balance = afterFee.subtract(itemTotal).subtract(extra);
    }

    public final boolean needsReview() {
        return session.additionalFee == null || listing != null
                || !"verified".equals(session.verification);
    }
}
