package app.core;

import android.os.SystemClock;

import java.util.function.LongSupplier;

public final class ElapsedClock implements LongSupplier {
    @Override
    public long getAsLong() {
        // Milliseconds since boot, counting sleep and unaffected by wall-clock changes.
        return SystemClock.elapsedRealtime();
    }
}
