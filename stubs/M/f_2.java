// Stand-in for an obfuscated datatransport type (encoded payload, M.f_2): encoding and bytes.
package M;

public final class f_2 {
    public final J.b a;
    public final byte[] b;

    public f_2(J.b encoding, byte[] bytes) {
        this.a = encoding;
        this.b = bytes;
    }
}
