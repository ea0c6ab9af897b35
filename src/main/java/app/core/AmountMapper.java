/*
 * Maps an Integer quantity to an AmountResult for one PriceInfo row, and kind picks the
 * calculation. Kind 0 scales the row's baseValue by the quantity and by 0.87. Any other kind
 * divides the row's amount by the quantity. Both paths format the figure with
 * PriceCatalog.formatWan and keep the raw BigDecimal beside the text.
 */
package app.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

public final class AmountMapper implements Function {
    public final int kind;
    public final PriceInfo row;

    public AmountMapper(PriceInfo info, int kind) {
        this.kind = kind;
        this.row = info;
    }

    @Override
    public final Object apply(Object arg) {
        final Integer amount = (Integer) arg;
        switch (kind) {
            default: {
                // Dividing to 12 decimal places with half-up rounding lets a repeating quotient
                // such as 10 / 3 end as 3.333333333333 instead of throwing. A quantity of 0 still
                // makes divide throw ArithmeticException, and a null argument fails when it is
                // unboxed.
                BigDecimal v = row.amount.divide(BigDecimal.valueOf(amount), 12, RoundingMode.HALF_UP);
                return new AmountResult(PriceCatalog.formatWan(v), v);
            }
            case 0: {
                // Example: baseValue 100 and quantity 3 give 100 × 3 × 0.87 = 261.00, which is set
                // to one decimal place as 261.0. Rounding happens only at this last step.
                BigDecimal total = BigDecimal.valueOf(row.baseValue)
                        .multiply(BigDecimal.valueOf(amount.intValue()))
                        .multiply(new BigDecimal("0.87"))
                        .setScale(1, RoundingMode.HALF_UP);
                return new AmountResult(PriceCatalog.formatWan(total), total);
            }
        }
    }
}
