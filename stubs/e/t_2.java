// Stand-in for an obfuscated font callback (e.t_2): a(), the failure call MultiPurposeHelper.getFont makes.
package e;

public interface t_2 {
    void a();
}
