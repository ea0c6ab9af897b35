// Stand-in for an obfuscated datatransport type (backend registry, N.f_2): a type only.
package N;

public interface f_2 {
}
