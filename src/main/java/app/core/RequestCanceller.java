/*
 * Cancellation handle for an HTTPS request. cancel sets a volatile flag and disconnects the
 * current connection while holding this object's lock. throwIfCancelled turns that flag, or an
 * interrupted thread, into an IOException. clearConnection detaches a connection only if it is
 * still the current one.
 */
package app.core;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public final class RequestCanceller {
    public volatile boolean cancelled;
    public HttpsURLConnection connection;

    public final synchronized void cancel() {
        cancelled = true;
        HttpURLConnection activeConnection = connection;
        if (activeConnection != null) {
            activeConnection.disconnect();
        }
    }

    public final void throwIfCancelled() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new IOException("request_cancelled");
        }
    }

    public final synchronized void clearConnection(HttpsURLConnection value) {
        if (connection == value) {
            connection = null;
        }
    }
}
