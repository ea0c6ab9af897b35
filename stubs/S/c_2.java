// Stand-in for an obfuscated datatransport type (event store, S.c_2): a type only.
package S;

public interface c_2 {
}
