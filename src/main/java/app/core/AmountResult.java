/*
 * Pairs display text with the BigDecimal it came from, and EMPTY stands for no result with empty
 * text and a null value.
 */
package app.core;

import java.math.BigDecimal;

public final class AmountResult {
    public static final AmountResult EMPTY = new AmountResult("", null);
    public final String text;
    public final BigDecimal value;

    public AmountResult(String text, BigDecimal value) {
        this.text = text;
        this.value = value;
    }
}
