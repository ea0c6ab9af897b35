/*
 * SignedRequester that hands each request unchanged to the AuthManager's callAuthorized, prefixed
 * with the stored alias, and returns its JSONObject. Both branches of the mode switch make the
 * identical call, so mode has no effect on the result.
 */
package app.core;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignedRequestHandler implements SignedRequester {

    public final int mode; public final AuthManager delegate;
    /**
     * Key alias passed as the first argument on every forwarded call.
     */
    public final String alias;
    public SignedRequestHandler(AuthManager delegate, String alias, int mode) {
        this.mode = mode;
        this.delegate = delegate; this.alias = alias;
    }

    @Override
    public JSONObject request(String method, String url, JSONObject body, RequestCanceller listener) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (mode) {
            default -> {
                return delegate.callAuthorized(alias, method, url, body, listener);
            }
            case 1 -> {
                return delegate.callAuthorized(alias, method, url, body, listener);
            }
        }
    }
}
