// Stand-in for an obfuscated datatransport type (transport, M.j_2): only the constructor
// MultiPurposeHelper.createEncoder calls.
package M;

public final class j_2 {
    public j_2(c_2 context, J.b encoding, J.e_2 transformer, k_2 runtime) {
    }
}
