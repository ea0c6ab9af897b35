// Stand-in for the obfuscated emoji2 lookup tree node (androidx.emoji2.text.o): the constructor and
// a(entry, start, end). Nothing looks emoji up here, so entries are not indexed.
package androidx.emoji2.text;

public final class o {
    public o(int capacity) {
    }

    public void a(k_2 entry, int start, int end) {
    }
}
