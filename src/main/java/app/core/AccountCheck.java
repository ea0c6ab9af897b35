package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.math.BigDecimal;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import android.content.SharedPreferences;

import price.feed.PriceFeedVerifier;

/**
 * The backend transport and the checks that run before account, device-key and update work.
 */
public final class AccountCheck {
    /**
     * Every /api/v1 call goes to this host.
     */
    public static final String API_BASE = "https://api.pricefeed.example";
    /**
     * SHA-256 of the maker's signing certificate. A release must carry the same certificate
     * (UpdateManifest2), and the running app is compared with it by integrityProblem.
     */
    public static final String SIGNER_CERTIFICATE_SHA256 = "88589c0a4d4d8a831453bdb5094221e0854be07ad468ddabc47dbd984f905c5d";
    /**
     * Responses, including error bodies, are capped at 1 MiB.
     */
    private static final int MAX_RESPONSE_BYTES = 0x100000;

    private AccountCheck() {
    }

    /**
     * Sends one JSON request to API_BASE + path. A token adds "Authorization: Bearer". A 2xx
     * answer returns its JSON object. Any other status throws ResponseException carrying the HTTP
     * status, the Retry-After seconds (0 when absent), the server's error code (the body's
     * "error", or http_STATUS when the body has none) and the error body. The connection is
     * published to canceller, so cancel() aborts a request that is waiting.
     */
    public static JSONObject sendRequest(String method, String path, String token, JSONObject body,
            RequestCanceller canceller) throws IOException, JSONException {
        verifyReady();
        canceller.throwIfCancelled();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(API_BASE + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "DeltaLoot-Android/m1.3.3");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        synchronized (canceller) {
            canceller.throwIfCancelled();
            canceller.connection = connection;
        }
        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Not in streaming mode: a streamed request that gets 401 loses its error body, and
                // with it the server's error code (refresh_token_reused, device_revoked ...).
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            canceller.throwIfCancelled();
            if (code >= 200 && code < 300) {
                try (InputStream input = connection.getInputStream()) {
                    return PriceFeedVerifier.parseJsonObject(readBounded(input, canceller), MAX_RESPONSE_BYTES, true);
                }
            }
            JSONObject error = null;
            try (InputStream input = connection.getErrorStream()) {
                if (input != null) error = PriceFeedVerifier.parseJsonObject(readBounded(input, canceller), MAX_RESPONSE_BYTES, true);
            } catch (IOException | JSONException ignored) {
                // An unreadable error body still reports the status.
            }
            String errorCode = "http_" + code;
            if (error != null) {
                Object value = error.opt("error");
                if (value instanceof JSONObject) value = ((JSONObject) value).opt("code");
                if (value instanceof String) errorCode = (String) value;
            }
            int retryAfter = 0;
            String header = connection.getHeaderField("Retry-After");
            if (header != null && header.trim().matches("[0-9]{1,6}")) retryAfter = Integer.parseInt(header.trim());
            throw new ResponseException(code, retryAfter, errorCode, error);
        } finally {
            canceller.clearConnection(connection);
            connection.disconnect();
        }
    }

    public static byte[] readBounded(InputStream input, RequestCanceller canceller) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            canceller.throwIfCancelled();
            if (output.size() + read > MAX_RESPONSE_BYTES) throw new IOException("response_too_large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Network work never runs on the main thread.
     */
    public static void verifyReady() throws IOException {
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper())
            throw new IOException("network_on_main_thread");
    }

    /**
     * The device key lives in the Android keystore; without it there is no device identity.
     */
    public static void verify() throws IOException {
        if (Security.getProvider("AndroidKeyStore") == null) throw new IOException("android_keystore_unavailable");
    }

    /**
     * Progress files are read and written off the main thread only.
     */
    public static void checkStorageAccess() {
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("storage_on_main_thread");
    }

    /**
     * Null when this app is signed by exactly one certificate, the maker's; otherwise the
     * problem found.
     */
    public static String integrityProblem(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signing = info.signingInfo;
            if (signing == null) return "app_signature_missing";
            if (signing.hasMultipleSigners()) return "app_signature_multiple";
            Signature[] signers = signing.getApkContentsSigners();
            if (signers == null || signers.length != 1) return "app_signature_missing";
            String actual = toHex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()));
            if (!SIGNER_CERTIFICATE_SHA256.equals(actual)) return "app_signature_mismatch";
            return null;
        } catch (Exception e) {
            return "app_signature_unreadable";
        }
    }

    /**
     * The text that ends recognition before anything else is checked, or null.
     */
    public static String blockingReason(Context context) {
        return integrityProblem(context) == null ? null : "应用完整性校验未通过，请从官方渠道重新安装。";
    }

    /**
     * Lowercase hex, two digits per byte.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * Versions are shown as the app shows its own, "m1.3.3".
     */
    public static String formatVersion(String version) {
        return version.startsWith("m") ? version : "m" + version;
    }

    /**
     * Three dot-separated numbers without leading zeros, each at most 9 digits, such as "1.3.3".
     */
    public static boolean isValidVersionName(String version) {
        return version != null && version.matches("(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})");
    }

    /**
     * Crafting items whose reference price is read from www.yunmaku.com: {yunmaku object id, item
     * name, price label on the page}. Callers read the first two rows.
     */
    public static final String[][] LOOKUPS = {{"13110000057", "3_7可调倍率狙击镜", "参考价"},
            {"13110000070", "6_12神射手变倍狙击镜", "参考价"}};

    /**
     * A voucher's source must be the reference site's crafting search: https on the default port,
     * host www.yunmaku.com, path /crafting, no user info or fragment.
     */
    public static boolean checkUri(URI uri) {
        return "https".equals(uri.getScheme()) && "www.yunmaku.com".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
                && uri.getFragment() == null && "/crafting".equals(uri.getPath());
    }

    /**
     * Reads the reference price of one item from the crafting search page: the first whole number
     * that follows the price label after the item's name (HTML tags are ignored, thousands
     * separators allowed). The voucher is keyed "yunmaku-object:" + id, carries the page address
     * as its source and is valid for one hour from fetchedAt. Null when the page has no such
     * price.
     */
    public static Voucher parseVoucher(String html, String id, String name, String label, String url, long fetchedAt) {
        if (html == null || name.isEmpty()) return null;
        String text = html.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&");
        int at = text.indexOf(name);
        if (at < 0) return null;
        at += name.length();
        if (!label.isEmpty()) {
            at = text.indexOf(label, at);
            if (at < 0) return null;
            at += label.length();
        }
        Matcher matcher = Pattern.compile("[0-9][0-9,]*").matcher(text);
        if (!matcher.find(at) || matcher.start() - at > 200) return null;
        BigDecimal amount = new BigDecimal(matcher.group().replace(",", ""));
        if (amount.signum() <= 0) return null;
        return new Voucher("yunmaku-object:" + id, name, amount, fetchedAt, fetchedAt + 3_600_000L, url);
    }

    /**
     * For a result that only removes items: the indices of the old items still present, in order
     * (empty when none is left). Null when any new item is not among the old ones, so the result
     * cannot be shown by removing items alone.
     */
    public static int[] diffIndices(List oldItems, List newItems) {
        boolean[] kept = new boolean[oldItems.size()];
        int count = 0;
        for (Object item : newItems) {
            if (item == null) return null;
            int found = -1;
            for (int i = 0; i < oldItems.size(); i++) {
                if (!kept[i] && item.equals(oldItems.get(i))) {
                    found = i;
                    break;
                }
            }
            if (found < 0) return null;
            kept[found] = true;
            count++;
        }
        int[] indices = new int[count];
        for (int i = 0, j = 0; i < kept.length; i++) if (kept[i]) indices[j++] = i;
        return indices;
    }

    /**
     * The display settings as the file SettingsCodec.importSettings reads back: only the keys it
     * accepts, as stored in capture_preferences.
     */
    public static String exportSettings(Context context) throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences("capture_preferences", Context.MODE_PRIVATE);
        JSONObject settings = new JSONObject();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (SettingsCodec.BOOL_KEYS.contains(key) ? value instanceof Boolean
                    : (SettingsCodec.COLOR_KEYS.contains(key) || "label_font".equals(key)
                    || "price_offset_x".equals(key) || "price_offset_y".equals(key)) && value instanceof Integer)
                settings.put(key, value);
        }
        return new JSONObject().put("schema_version", 1).put("type", "deltaloot-android-settings")
                .put("settings", settings).toString(2);
    }
}
