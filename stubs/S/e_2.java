// Stand-in for an obfuscated datatransport interface (database function, S.e_2) that
// MultiPurposeHelper implements with apply.
package S;

public interface e_2 {
    Object apply(Object argument);
}
