// Stand-in for an obfuscated provider interface (A0.a_2): get().
package A0;

public interface a_2 {
    Object get();
}
