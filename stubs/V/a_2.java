// Stand-in for an obfuscated datatransport type (priority mapping, V.a_2): priority to its stored number.
package V;

import transport.Priority;

public final class a_2 {
    public static int a(Priority priority) {
        return priority.ordinal();
    }
}
