// Stand-in for an obfuscated datatransport type (payload transformer, J.e_2): a type only.
package J;

public interface e_2 {
}
