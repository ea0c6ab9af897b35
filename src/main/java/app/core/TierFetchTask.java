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

/**
 * Fetches the loadout plans of one tier through the signed requester hosted by the client. The
 * reply must name the same tier (lv), or CacheResponse rejects it.
 */
public final class TierFetchTask implements ChatApi {
    public final int tier;

    public TierFetchTask(int tier) {
        this.tier = tier;
    }

    @Override
    public Object request(ApiClient apiClient, RequestCanceller requestCanceller) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return new CacheResponse(((SignedRequester) apiClient.host).request("GET", "/api/v1/economy/loadouts?lv=" + tier, null, requestCanceller), tier);
    }
}
