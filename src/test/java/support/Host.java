package support;

import androidkeystore.AndroidKeyStoreProvider;
import org.robolectric.shadows.ShadowLooper;
import replacement.ReplacementServer;

import app.core.AuthManager;
import android.content.Context;

import java.util.concurrent.ThreadLocalRandom;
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

    /** Registers a new phone account on the replacement server and logs in, off the main thread as the app does. */
    public static void logIn(Context context) throws Exception {
        String phone = "139" + (10000000 + ThreadLocalRandom.current().nextInt(89999999));
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                AuthManager.getInstance(context).registerAndLogin(phone, "secret-123");
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        thread.join(20000);
        if (failure[0] != null) throw failure[0];
    }
}
