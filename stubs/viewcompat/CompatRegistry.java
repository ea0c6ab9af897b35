// Stand-in for an obfuscated view compat registry (viewcompat.CompatRegistry): its instance.
package viewcompat;

public final class CompatRegistry {
    public static final CompatImpl instance = new CompatImpl();
}
