package app.core;

import java.math.BigDecimal;

/**
 * Holds a signed amount that is usable only within a bounded time window.
 */
public final class Voucher {
    public final String keyId;
    public final String label;
    public final BigDecimal amount;
    public final long notBefore;
    public final long notAfter;
    public final String signature;
    public Voucher(String keyId, String label, BigDecimal amount, long notBefore,
                   long notAfter, String signature) {
        this.keyId = keyId; this.label = label; this.amount = amount;
        this.notBefore = notBefore; this.notAfter = notAfter; this.signature = signature;
    }
    /**
     * Passes only if notBefore is at most 5 minutes after now and the window is at most two hours.
     * The amount must be a positive whole number no greater than 10^10. Example: notBefore = now +
     * 200000 passes the first test.
     */
    public final boolean isValidAt(long now) {
        return notBefore <= now + 300000 && now < notAfter && notAfter > notBefore
                && (notAfter - notBefore) <= 2 * 60 * 60 * 1000
                && amount.signum() > 0 && amount.compareTo(new BigDecimal("10000000000")) <= 0
                && amount.stripTrailingZeros().scale() <= 0 && RecipeResolver.isValidHttpsUrl(signature);
    }
}
