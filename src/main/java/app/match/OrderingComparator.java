/*
 * Three orders chosen by kind. Kind 0 sorts candidates by region area, largest first. Kind 1 sorts
 * double arrays by element 1, descending. Any other kind compares byte arrays, shorter first, then
 * by the first differing byte.
 */
package app.match;

import java.util.Comparator;

public final class OrderingComparator implements Comparator {
    public final int kind;

    public OrderingComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object object, Object object2) {
        switch (this.kind) {
            default:
                break;
            case 1: {
                var first = (double[])object;
                var second = (double[])object2;
                return Double.compare(second[1], first[1]);
            }
            case 0:
                var candidate = (Candidate)object;
                var other = (Candidate)object2;
                return Double.compare(other.region.area(), candidate.region.area());
            case 2:
                break;
        }
        byte[] firstBytes = (byte[])object;
        byte[] secondBytes = (byte[])object2;
        if (firstBytes.length == secondBytes.length) {
            for (int i = 0; i < firstBytes.length; ++i) {
                if (firstBytes[i] == secondBytes[i]) continue;
                // Bytes compare as signed, so 0x80 (-128) sorts before 0x01.
                return firstBytes[i] - secondBytes[i];
            }
            return 0;
        }
        return firstBytes.length - secondBytes.length;
    }
}
