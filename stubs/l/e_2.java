// Stand-in for an obfuscated font family entry (l.e_2): a type only.
package l;

public interface e_2 {
}
