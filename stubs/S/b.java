// Stand-in for an obfuscated datatransport type (persisted event, S.b): only its constructor.
package S;

public final class b {
    public b(long id, M.c_2 context, M.b event) {
    }
}
