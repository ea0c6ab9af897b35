package app.core;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

/**
 * One priced material in a recipe tree. Exactly one source is set: a department cash purchase
 * (market), a department exchange (exchange, whose children are the materials of one exchange
 * batch), or a trading-house price (entry).
 */
public final class ResolvedNode {
    public final ItemRecord item;
    public final int quantity;
    public final CacheEntry2 entry;
    public final MarketItem market;
    public final ExchangeOffer exchange;
    public final List<ResolvedNode> children;
    public final BigDecimal cost;

    /**
     * Cash: unit price × quantity. Exchange: one batch costs its children plus the cash part and
     * yields offer.quantity items, so the cost is spread over the output: batch × quantity /
     * offer.quantity. Trading house: the entry's price × quantity.
     */
    public ResolvedNode(ItemRecord item, int quantity, CacheEntry2 entry, MarketItem market,
                        ExchangeOffer exchange, List<ResolvedNode> children) {
        this.item = item;
        this.quantity = quantity;
        this.entry = entry;
        this.market = market;
        this.exchange = exchange;
        this.children = children;
        BigDecimal count = BigDecimal.valueOf(quantity);
        if (market != null) {
            cost = market.unitPrice.multiply(count);
        } else if (exchange != null) {
            BigDecimal batch = exchange.cashCost;
            for (ResolvedNode child : children) batch = batch.add(child.cost);
            cost = batch.multiply(count).divide(BigDecimal.valueOf(exchange.quantity), MathContext.DECIMAL64);
        } else {
            cost = BigDecimal.valueOf(entry.version).multiply(count);
        }
    }
}
