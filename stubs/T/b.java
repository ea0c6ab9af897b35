// Stand-in for an obfuscated interface (critical section, T.b) that MultiPurposeHelper implements with d().
package T;

public interface b {
    Object d();
}
