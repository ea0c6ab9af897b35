// Stand-in for an obfuscated datatransport type (work initializer, R.j_2): a type only.
package R;

public interface j_2 {
}
