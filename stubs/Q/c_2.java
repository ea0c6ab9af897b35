// Stand-in for an obfuscated datatransport type (scheduler, Q.c_2): a type only.
package Q;

public interface c_2 {
}
