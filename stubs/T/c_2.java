// Stand-in for an obfuscated datatransport type (synchronization guard, T.c_2): a type only.
package T;

public interface c_2 {
}
