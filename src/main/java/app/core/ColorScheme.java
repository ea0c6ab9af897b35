package app.core;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * The price-label style read from the preferences in one piece: whether prices are drawn, whether
 * single-cell prices are used, the four tier colours and the price offsets in pixels. Tiers split
 * below 10,000, below 30,000, below 200,000 and above that, as in PriceSwatchView.
 */
public final class ColorScheme {
    /** Blue, purple, orange and pink, in the order of AssistantPreferences.priceKeys. */
    public static final int[] DEFAULT_COLORS = {0xFF4FA3E8, 0xFFB07CF0, 0xFFF0A33C, 0xFFF06FAE};
    public static final String[] LABELS = {"1 万以下", "1 万 – 3 万", "3 万 – 20 万", "20 万以上"};

    public final boolean labelPrices;
    public final boolean singleCell;
    public final int[] tierColors;
    public final int offsetX;
    public final int offsetY;

    public ColorScheme(boolean labelPrices, boolean singleCell, int[] tierColors, int offsetX, int offsetY) {
        this.labelPrices = labelPrices;
        this.singleCell = singleCell;
        this.tierColors = tierColors;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** A result without a value is drawn grey. */
    public int colorFor(AmountResult result) {
        BigDecimal price = result == null ? null : result.value;
        if (price == null) return 0xff8b9c9f;
        return tierColors[price.compareTo(BigDecimal.valueOf(10_000)) < 0 ? 0
                : price.compareTo(BigDecimal.valueOf(30_000)) < 0 ? 1
                : price.compareTo(BigDecimal.valueOf(200_000)) < 0 ? 2 : 3];
    }

    /** Offsets are whole pixels from −30 to +30. */
    public static int clampOffset(int offset) {
        return Math.max(-30, Math.min(30, offset));
    }

    public static String toHex(int color) {
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }
}
