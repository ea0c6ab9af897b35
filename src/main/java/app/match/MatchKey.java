/*
 * Value key built from a range's kind, level, index and scale, for use in hash-based lookups.
 */
package app.match;

public final class MatchKey {

    public final int kind;
    public final int level;
    public final int index;
    public final long scale;

    public MatchKey(Range range) {
        this.kind = range.kind;
        this.level = range.level;
        this.index = range.index;
        var scale = range.scale;
        // Minus zero equals 0.0 under ==, so this stores plus zero and both zeros give the same
        // bits.
        if (scale == 0.0D) {
            scale = 0.0D;
        }

        // Comparing raw bits makes NaN scales equal to one another.
        this.scale = Double.doubleToLongBits(scale);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof MatchKey key) {
            return this.kind == key.kind &&
                    this.level == key.level &&
                    this.index == key.index &&
                    this.scale == key.scale;
        }

        return false;
    }

    @Override
    public final int hashCode() {
        var result = (this.kind * 31 + this.level) * 31 + this.index;
        result *= 31;
        return result + (int) (this.scale ^ this.scale >>> 32);
    }
}
