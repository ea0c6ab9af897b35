/*
 * Holds one price record: a name, a code, a symbol, a base value, and a start and end time. It
 * also holds the discounted price that PriceCatalog.discountedPrice derives from the base, kept
 * both as formatted text and as a BigDecimal. The constructor ignores its third argument.
 * AmountMapper reads amount and baseValue from these records. The cache and index maps start
 * empty.
 */
package app.core;

import java.math.BigDecimal;
import java.util.concurrent.ConcurrentHashMap;

public final class PriceInfo {
    public final String name;
    public final String code;
    public final String symbol;
    public final String formatted;
    public final BigDecimal amount;
    public final long baseValue;
    public final long startTime;
    public final long endTime;
    public final ConcurrentHashMap cache = new ConcurrentHashMap();
    public final ConcurrentHashMap index = new ConcurrentHashMap();

    public PriceInfo(String name, String code, String ignored, String symbol, long base, long start, long end) {
        this.name = name;
        this.code = code;
        this.symbol = symbol;
        this.formatted = PriceCatalog.formatWan(PriceCatalog.discountedPrice(base));
        this.amount = PriceCatalog.discountedPrice(base);
        this.baseValue = base;
        this.startTime = start;
        this.endTime = end;
    }
}
