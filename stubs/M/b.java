// Stand-in for an obfuscated datatransport type (stored event, M.b): the fields MultiPurposeHelper reads.
package M;

import java.util.Map;

public final class b {
    public final String a;
    public final Integer b;
    public final f_2 c;
    public final long d;
    public final long e;
    public final Map<String, String> f;

    public b(String a, Integer b, f_2 c, long d, long e, Map<String, String> f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
