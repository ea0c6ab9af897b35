// Stand-in for an obfuscated datatransport type (payload encoding, J.b): only the name the project's
// MultiPurposeHelper reads.
package J;

public final class b {
    public final String a;

    public b(String name) {
        this.a = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof b && ((b) other).a.equals(a);
    }

    @Override
    public int hashCode() {
        return a.hashCode();
    }

    @Override
    public String toString() {
        return "Encoding{name=\"" + a + "\"}";
    }
}
