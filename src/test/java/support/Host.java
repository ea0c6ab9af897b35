package support;

import androidkeystore.AndroidKeyStoreProvider;
import org.robolectric.shadows.ShadowLooper;
import replacement.ReplacementServer;

import java.util.function.BooleanSupplier;

/** What the host gives a test: the backend and device key store, and a main looper that runs while it waits. */
public final class Host {
    private Host() {
    }

    /** Starts the replacement server (once per JVM) and installs the keystore stand-in in this sandbox. */
    public static void backend() {
        ReplacementServer.ensureStarted();
        AndroidKeyStoreProvider.install();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            Thread.sleep(20);
        }
    }
}
