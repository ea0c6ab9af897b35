/*
 * Holds a single mutable long value in a public field.
 */
package app.match;

public final class NativeHandle {
    public long handle;
}
