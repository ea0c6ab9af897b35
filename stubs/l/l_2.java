// Stand-in for an obfuscated resources helper (l.l_2): its per-thread TypedValue cache.
package l;

public final class l_2 {
    public static final ThreadLocal a = new ThreadLocal();
}
