/*
 * Performs HTTPS calls against one fixed host. fetchBytes downloads the JSON sync document or a
 * gzip snapshot package, supports ETag revalidation and caps both size and time. requestJson sends
 * an optional JSON body and parses a JSON reply of at most 1 MiB. request fetches the economy
 * catalog through a signed handler. Each method opens its own connection, does not follow
 * redirects and disconnects in a finally block, so calls share no connection state.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import price.feed.PriceFeedVerifier;

public final class ApiClient2 implements ChatApi {

/**
 * Returns the status, the response ETag and the body bytes. A 304 yields an empty body with
 * whatever ETag the server sent.
 */
public static TintedImageTarget fetchBytes(String path, int maxBytes, String etag) throws IOException {
    // Only two paths pass: the exact sync path, or a package path whose id segment is 36
    // characters of lowercase hex digits and dashes.
    PriceFeedVerifier.require("https_path", "/api/v1/channels/internal/prices/sync-v3".equals(path)
            || path.matches("/api/v1/prices/snapshots/[0-9a-f-]{36}/packages/v3/full"));
    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.pricefeed.example" + path).openConnection();
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    // Asking for identity encoding, together with the Content-Encoding check below, keeps the
    // returned bytes equal to the body as served, with no transport decompression.
    connection.setRequestProperty("Accept-Encoding", "identity");
    String expectedType = "/api/v1/channels/internal/prices/sync-v3".equals(path) ? "application/json" : "application/gzip";
    connection.setRequestProperty("Accept", expectedType);
    connection.setRequestProperty("User-Agent", "DeltaLoot-Android/m1.3.3");
    if (etag != null) {
        connection.setRequestProperty("If-None-Match", etag);
    }
    long startTime = System.nanoTime();
    try {
        // The 30 second budget starts before getResponseCode, so waiting for headers counts
        // against it. It is checked only after each read, and each read is still bounded by the 8
        // second read timeout.
        long deadline = startTime + 30000000000L;
        int responseCode = connection.getResponseCode();
        String responseEtag = connection.getHeaderField("ETag");
        if (responseCode == 304) {
            return new TintedImageTarget(responseCode, responseEtag, new byte[0]);
        }
        PriceFeedVerifier.require("http_" + responseCode, responseCode == 200);
        String contentEncoding = connection.getContentEncoding();
        PriceFeedVerifier.require("content_encoding",
                contentEncoding == null || contentEncoding.equalsIgnoreCase("identity"));
        // String.valueOf turns a missing header into the text null, which never matches.
        // Parameters are cut off, so "application/json; charset=utf-8" compares as
        // "application/json".
        String contentType = String.valueOf(connection.getContentType()).split(";", 2)[0].trim();
        PriceFeedVerifier.require("content_type", expectedType.equalsIgnoreCase(contentType));
        // An undeclared length is -1 and passes here; the read loop then enforces maxBytes on the
        // bytes actually received.
        PriceFeedVerifier.require("body_too_large", connection.getContentLengthLong() <= (long) maxBytes);
        try (InputStream inputStream = connection.getInputStream();
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            int read;
            byte[] buffer = new byte[8192];
            while ((read = inputStream.read(buffer)) != -1) {
                // Example: with maxBytes 1000, 900 bytes buffered and a 200-byte read, 1100
                // exceeds the cap and the check fails before that chunk is written.
                PriceFeedVerifier.require("response_limit", System.nanoTime() <= deadline && byteArrayOutputStream.size() + read <= maxBytes);
                byteArrayOutputStream.write(buffer, 0, read);
            }
            return new TintedImageTarget(responseCode, responseEtag, byteArrayOutputStream.toByteArray());
        }
    } finally {
        connection.disconnect();
    }
}

/**
 * Sends a POST when body is non-null and a GET otherwise. A non-null token is sent as a Bearer
 * Authorization header. Failures surface as IOException with a short code such as http_404 or
 * response_limit.
 */
public static JSONObject requestJson(String path, String token, JSONObject body) throws IOException, JSONException {
    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL("https://api.pricefeed.example" + path).openConnection();
    httpsURLConnection.setConnectTimeout(8000);
    httpsURLConnection.setReadTimeout(10000);
    httpsURLConnection.setInstanceFollowRedirects(false);
    httpsURLConnection.setRequestProperty("Accept", "application/json");
    httpsURLConnection.setRequestProperty("User-Agent", "DeltaLoot-Android/m1.3.3");
    if (token != null) {
        httpsURLConnection.setRequestProperty("Authorization", "Bearer " + token);
    }
    try {
        if (body != null) {
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            httpsURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length mode sends a Content-Length equal to the UTF-8 byte count, so the body
            // is not chunked.
            httpsURLConnection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream outputStream = httpsURLConnection.getOutputStream()) {
                outputStream.write(bytes);
            }
        }
        int responseCode = httpsURLConnection.getResponseCode();
        // A POST must answer 201 and a GET 200; any other status, including other 2xx codes, is an
        // error.
        if (responseCode != (body == null ? 200 : 201)) {
            throw new IOException("http_" + responseCode);
        }
        if (!String.valueOf(httpsURLConnection.getContentType()).toLowerCase(Locale.ROOT).startsWith("application/json")) {
            throw new IOException("invalid_content_type");
        }
        // 0x100000 is 1 MiB. An unknown length (-1) passes here, and the loop below enforces the
        // same cap.
        if (httpsURLConnection.getContentLengthLong() > 0x100000L) {
            throw new IOException("response_too_large");
        }
        try (InputStream inputStream = httpsURLConnection.getInputStream();
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            // Unlike in fetchBytes, this 15 second deadline starts only after the headers have
            // arrived.
            long deadline = System.nanoTime() + 15000000000L;
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                if (byteArrayOutputStream.size() + read > 0x100000 || System.nanoTime() > deadline) {
                    throw new IOException("response_limit");
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            return new JSONObject(byteArrayOutputStream.toString(StandardCharsets.UTF_8.name()));
        }
    } finally {
        httpsURLConnection.disconnect();
    }
}

/**
 * apiClient.host must be a SignedRequestHandler or the cast fails. Its alias and the canceller go
 * to the delegate's callAuthorized as a GET with no body, and the reply is wrapped in a
 * RuleCatalog.
 */
@Override
public Object request(ApiClient apiClient, RequestCanceller requestCanceller) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    SignedRequestHandler handler = (SignedRequestHandler) apiClient.host;
    return new RuleCatalog(handler.delegate.callAuthorized(handler.alias, "GET", "/api/v1/economy/catalog", null, requestCanceller));
}
}
