// Stand-in for an obfuscated datatransport type (transport context, M.c_2): backend name, extras and
// priority, as MultiPurposeHelper reads them.
package M;

import transport.Priority;

public final class c_2 {
    public String a;
    public byte[] b;
    public Priority c;
}
