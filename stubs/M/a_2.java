// Stand-in for an obfuscated datatransport type (event builder, M.a_2), also used as a provider:
// the fields MultiPurposeHelper sets, c() building the event, and get().
package M;

import java.util.Map;

public final class a_2 {
    public String a;
    public Integer b;
    public f_2 c;
    public long d;
    public long e_3;
    public Map<String, String> f;

    public b c() {
        return new b(a, b, c, d, e_3, f);
    }

    // Provides nothing here: no transport uploader is stood in for.
    public Object get() {
        return null;
    }
}
