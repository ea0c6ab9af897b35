package app.core;

/**
 * Grade and unit of one market item, from market-metadata.json. Level 0 matches any grade.
 */
public final class TierInfo {
    public final int level;
    public final String unit;

    public TierInfo(int level, String unit) {
        this.level = level;
        this.unit = unit;
    }
}
