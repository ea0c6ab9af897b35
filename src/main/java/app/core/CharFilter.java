/*
 * A code-point predicate chosen by mode. Mode 0 accepts anything that is neither Java whitespace
 * nor a Unicode space character. Other modes accept only ASCII, meaning values below 128.
 */
package app.core;

import java.util.function.IntPredicate;

public final class CharFilter implements IntPredicate {
    public final int mode;

    public CharFilter(int mode) {
        this.mode = mode;
    }

    @Override // java.util.function.IntPredicate
    public final boolean test(int codePoint) {
        switch (this.mode) {
            case 0:
                return !Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint);
            default:
                return codePoint < 128;
        }
    }
}
