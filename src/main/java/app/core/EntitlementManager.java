/*
 * Keeps a short-lived record that the signed-in account may use the model. refreshSession fetches
 * /api/v1/me, checks the user, device and entitlements through validEntitlementMillis, and stores
 * the result in the volatile session field, clearing it on any failure. isSessionValid then checks
 * that record against the current account and against both the wall and monotonic clocks. It can
 * return true only after a refresh succeeded for the current account. getInstance lazily creates
 * one shared instance.
 */
package app.core;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EntitlementManager {
    public static EntitlementManager instance;
    public final AuthManager store;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean refreshing = new AtomicBoolean();
    public volatile PlayerState session;
    public volatile long lastCheckMillis;

    public EntitlementManager(AuthManager store) {
        this.store = store;
    }

    public static synchronized EntitlementManager getInstance(Context context) {
        if (instance == null) {
            instance = new EntitlementManager(AuthManager.getInstance(context));
        }
        return instance;
    }

    public final boolean isSessionValid() {
        PlayerState current = session;
        AuthState state = store.state;
        if (!state.loggedIn || current == null) return false;
        long nowWallMillis = System.currentTimeMillis();
        long nowMonoMillis = SystemClock.elapsedRealtime();
        // The session's age is the monotonic time elapsed since endMs, and it must fall within [0,
        // stepMs). Example: with startMs 1_000_000, endMs 50_000 and stepMs 300_000, at elapsed
        // 110_000 the age is 60_000. The wall time must then be at least 1_055_000 and below
        // 1_300_000.
        if (!current.name.equals(state.accountId) || nowMonoMillis < current.endMs
                || nowMonoMillis - current.endMs >= current.stepMs) return false;
        // 墙上时钟最多比按单调时钟推算的时间慢 5 秒，且未超过授权截止时间
        return nowWallMillis + 5_000L >= current.startMs + (nowMonoMillis - current.endMs)
                && nowWallMillis < current.startMs + current.stepMs;
    }

    public final void refreshSession() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        AuthState state = store.state;
        if (!state.loggedIn) throw new IOException("login_required");
        try {
            JSONObject data = store.callAuthorized(state.accountId, "GET", "/api/v1/me", null, new RequestCanceller());
            long wall = System.currentTimeMillis();
            long mono = SystemClock.elapsedRealtime();
            long valid = validEntitlementMillis(data, state.accountId, state.deviceId, wall);
            // Re-reads the store's state after the network call, so a sign-in change during the
            // request is rejected rather than saved as a session for the wrong account.
            if (!state.accountId.equals(store.state.accountId)) {
                throw new IOException("authentication_changed");
            }
            session = new PlayerState(state.accountId, wall, mono, valid);
        } catch (Exception e) {
            // Clearing the session first makes isSessionValid return false until a later refresh
            // succeeds. The exception is then rethrown unchanged.
            session = null;
            throw e;
        }
    }

    // 校验用户与设备均为 active，返回有效 model_use 授权的剩余毫秒数（最多 300000）。
    public static long validEntitlementMillis(JSONObject data, String userId, String deviceId, long nowMillis)
            throws IOException, JSONException {
        JSONObject user = data.getJSONObject("user"), device = data.getJSONObject("device");
        if (!userId.equals(user.getString("id")) || !deviceId.equals(device.getString("id"))
                || !"active".equals(user.getString("status")) || !"active".equals(device.getString("status"))) {
            throw new IOException("principal_inactive");
        }
        long valid = 0;
        JSONArray entitlements = data.getJSONArray("entitlements");
        for (int i = 0; i < entitlements.length(); i++) {
            JSONObject item = entitlements.getJSONObject(i);
            if (!"model_use".equals(item.optString("feature")) || !"active".equals(item.optString("status"))) continue;
            // Skips entries that have not started yet. Instant.parse needs an ISO-8601 instant
            // such as one ending in Z, and otherwise throws an unchecked DateTimeParseException.
            if (Instant.parse(item.getString("valid_from")).toEpochMilli() > nowMillis) continue;
            long remaining = item.isNull("valid_until") ? 300_000L
                    : Math.min(300_000L, Instant.parse(item.getString("valid_until")).toEpochMilli() - nowMillis);
            // The longest remaining time wins. An entry ending in 120_000 ms plus one with a null
            // valid_until give 300_000, and an expired entry's negative value never beats 0.
            valid = Math.max(valid, remaining);
        }
        if (valid <= 0) throw new IOException("recognition_entitlement_required");
        return valid;
    }
}
