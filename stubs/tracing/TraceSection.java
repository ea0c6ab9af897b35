// Stand-in for the obfuscated trace helper (tracing.TraceSection): the platform's trace sections.
package tracing;

import android.os.Trace;

public final class TraceSection {
    public static void begin(String name) {
        Trace.beginSection(name);
    }

    public static void end() {
        Trace.endSection();
    }
}
