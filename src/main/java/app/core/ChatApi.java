/*
 * Declares one operation that runs a request through an ApiClient, can be stopped through a
 * RequestCanceller, and returns an untyped result. Implementations may raise I/O, JSON, key store,
 * certificate and cipher exceptions, so callers must catch each checked type or a shared
 * supertype.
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

public interface ChatApi {
    Object request(ApiClient api, RequestCanceller cancellable) throws IOException, JSONException,
            InvalidKeyException, InvalidAlgorithmParameterException, UnrecoverableKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException;
}
