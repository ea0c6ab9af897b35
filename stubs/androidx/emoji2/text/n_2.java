// Stand-in for the obfuscated emoji2 font config (androidx.emoji2.text.n_2): its metadata loader a.
package androidx.emoji2.text;

public final class n_2 {
    public m_2 a;
}
