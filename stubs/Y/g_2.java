// Stand-in for an obfuscated provider (Y.g_2, built with a kind): its constructor and get(), which
// provides nothing here.
package Y;

public final class g_2 {
    public g_2(int kind, boolean flag) {
    }

    public Object get() {
        return null;
    }
}
