// Stand-in for an obfuscated datatransport type (transport runtime, M.k_2): only the constructor
// MultiPurposeHelper kind 5 calls.
package M;

public final class k_2 {
    public k_2(Y.g_2 eventClock, Y.g_2 uptimeClock, Q.c_2 scheduler, R.i_2 uploader, R.j_2 workInitializer) {
    }
}
