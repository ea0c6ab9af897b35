// Stand-in for an obfuscated precondition helper (check.Checks): notNull, as ScreenFlowTracker calls it.
package check;

public final class Checks {
    public static <T> T notNull(T value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
        return value;
    }
}
