// Stand-in for an obfuscated datatransport type (event store config, S.a_2): the size limit (a)
// and the largest inline blob (e) MultiPurposeHelper reads.
package S;

public final class a_2 {
    public long a;
    public int e;
}
