package app.core;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.net.ConnectivityManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What first and second hold depends on the method called: a TaskStore and an account for request,
 * an OrtEnvironment and model bytes for createSession, and a PriceSyncManager and a listener for
 * unregister. Calling the wrong method throws ClassCastException.
 */
public final class RequestRunnerAdapter implements SessionOptionsProvider, KeyRequester {
    public final Object first;
    public final Object second;

    public RequestRunnerAdapter(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public JSONObject request(String method, String path, JSONObject body,
                              RequestCanceller canceller)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return ((TaskStore) first).accountStore.callAuthorized((String) second, method, path, body, canceller);
    }

    @Override
    public OrtSession createSession(OrtSession.SessionOptions options) throws OrtException {
        return ((OrtEnvironment) first).createSession((byte[]) second, options);
    }

    public void unregister() {
        PriceSyncManager manager = (PriceSyncManager) first;
        Runnable listener = (Runnable) second;
        // Same lock as TaskRunner's membership check, so the two cannot interleave.
        synchronized (manager) {
            manager.listeners.remove(listener);
            // Removing the last listener stops polling and network monitoring.
            if (manager.listeners.isEmpty()) {
                Future poll = manager.pollFuture;
                if (poll != null) {
                    // false lets a poll that is already running finish.
                    poll.cancel(false);
                    manager.pollFuture = null;
                }
                if (manager.networkCallback != null) {
                    try {
                        manager.context.getSystemService(ConnectivityManager.class)
                                .unregisterNetworkCallback(manager.networkCallback);
                    } catch (RuntimeException e) {
                        // Failures while unregistering are ignored.
                    }
                    // Cleared even when unregistering threw, so a later call does not try again.
                    manager.networkCallback = null;
                }
            }
        }
    }

}
