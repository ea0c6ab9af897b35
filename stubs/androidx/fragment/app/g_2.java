// Stand-in for an obfuscated library helper (androidx.fragment.app.g_2) reached on the season chat path
// (SeasonTaskPanel, BackgroundTask2 kind 15): b(n) gives the first n platform codes, {1, ..., n}.
package androidx.fragment.app;

public final class g_2 {
    public static int[] b(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }
}
