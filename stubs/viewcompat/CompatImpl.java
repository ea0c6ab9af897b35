// Stand-in for an obfuscated view compat implementation (viewcompat.CompatImpl): a type only.
package viewcompat;

public class CompatImpl {
}
