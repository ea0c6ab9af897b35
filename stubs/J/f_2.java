// Stand-in for an obfuscated datatransport interface (J.f_2) that MultiPurposeHelper implements:
// no member of it is called.
package J;

public interface f_2 {
}
