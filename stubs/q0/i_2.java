// Stand-in for an obfuscated task type (q0.i_2) handed to q0.e_2: a type only.
package q0;

public interface i_2 {
}
