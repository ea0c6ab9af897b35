package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cymetia.recognition.prototype.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import support.Host;

/** The account jobs of page 5 (login dialog and account menu), run from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    MainActivity activity;
    AuthManager auth;

    @Before
    public void start() throws Exception {
        Host.backend();
        AuthManager.instance = null;
        DeviceKeyManager.instance = null;
        EntitlementManager.instance = null;
        ProtectedModelManager.instance = null;
        SettingsRepository.instance = null;
        RuntimeEnvironment.getApplication().getSharedPreferences("assistant_ui", Context.MODE_PRIVATE).edit().putInt("page", 5).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        auth = AuthManager.getInstance(activity);
        Host.waitUntil(() -> true, 50);
    }

    static String newPhone() {
        return "139" + (10_000_000 + ThreadLocalRandom.current().nextInt(89_999_999));
    }

    /** Runs work off the main thread (network work refuses the main thread) and returns its result. */
    static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    static View find(View root, String label) {
        if (label.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        if (root instanceof TextView) out.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(texts(((ViewGroup) root).getChildAt(i)));
        return out.toString();
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void fill(AlertDialog dialog, String label, String text) {
        ((EditText) find(dialog.getWindow().getDecorView(), label)).setText(text);
    }

    AlertDialog openAccount() throws Exception {
        AlertDialog before = latest();
        find(activity.getWindow().getDecorView(), "账号与授权").performClick();
        Host.waitUntil(() -> latest() != before && latest().isShowing(), 20_000);
        return latest();
    }

    void signIn(String phone, String password) throws Exception {
        offMain(() -> {
            auth.registerAndLogin(phone, password);
            return null;
        });
        activity.view.setPage(5);
    }

    @Test
    public void registersAndIsSignedIn() throws Exception {
        AlertDialog login = openAccount();
        assertEquals("手机号登录", String.valueOf(org.robolectric.Shadows.shadowOf(login).getTitle()));
        login.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.waitUntil(() -> latest() != login, 20_000);
        AlertDialog register = latest();
        String phone = newPhone();
        fill(register, "注册手机号", "+86 " + phone);
        fill(register, "注册密码", "secret-123");
        fill(register, "确认注册密码", "secret-124");
        ((CheckBox) find(register.getWindow().getDecorView(), "我已阅读并同意隐私与数据说明")).setChecked(true);
        register.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(find(register.getWindow().getDecorView(), "两次输入的密码不一致。"));
        fill(register, "注册密码", "secret-123");
        fill(register, "确认注册密码", "secret-123");
        register.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> !register.isShowing(), 20000);
        assertTrue(auth.state.loggedIn);
        assertEquals(phone, auth.state.displayName);
        JSONObject stored = ((MultiPurposeHelper) auth.sessionStore.host).loadEncrypted();
        assertEquals(auth.state.accountId, stored.getString("user_id"));
        // The device key was made in the keystore (RSA-3072, decrypt only); the login went through
        // only because the server echoed this key's fingerprint for this device.
        DeviceKeyManager keys = DeviceKeyManager.getInstance(activity);
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        assertEquals(3072, ((java.security.interfaces.RSAPublicKey) store.getCertificate(keys.currentAlias()).getPublicKey()).getModulus().bitLength());
        assertEquals(auth.state.deviceId, stored.getString("device_id"));
        // The screen is rebuilt for the signed-in account: its own name replaces the login prompt.
        Host.waitUntil(() -> find(activity.getWindow().getDecorView(), "登录账号") == null, 20_000);
    }

    @Test
    public void logsOutAndLogsInAgainFromTheLoginDialog() throws Exception {
        String phone = newPhone();
        signIn(phone, "secret-123");
        String refresh = auth.session.getString("refresh_token");
        openAccount();
        ShadowAlertDialog menu = org.robolectric.Shadows.shadowOf(latest());
        assertEquals(phone, String.valueOf(menu.getTitle()));
        menu.clickOnItem(1);
        assertFalse(auth.state.loggedIn);
        // The refresh token is revoked on the server by the best-effort logout.
        Host.waitUntil(() -> {
            try {
                offMain(() -> AccountCheck.sendRequest("POST", "/api/v1/auth/refresh", null,
                        new JSONObject().put("refresh_token", refresh), new RequestCanceller()));
                return false;
            } catch (Exception e) {
                return e.getCause() instanceof ResponseException && ((ResponseException) e.getCause()).code == 401;
            }
        }, 5000);
        activity.view.setPage(5);
        AlertDialog login = openAccount();
        fill(login, "登录手机号", phone);
        fill(login, "登录密码", "wrong-pass");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> login.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(), 20_000);
        assertNotNull(find(login.getWindow().getDecorView(), "手机号或密码不正确。"));
        fill(login, "登录密码", "secret-123");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> !login.isShowing(), 20_000);
        assertTrue(auth.state.loggedIn);
        assertEquals(phone, auth.state.displayName);
    }

    @Test
    public void changesThePasswordAndAsksForANewLogin() throws Exception {
        String phone = newPhone();
        signIn(phone, "secret-123");
        openAccount();
        org.robolectric.Shadows.shadowOf(latest()).clickOnItem(0);
        AlertDialog change = latest();
        fill(change, "当前密码", "secret-999");
        fill(change, "新密码", "secret-456");
        fill(change, "确认新密码", "secret-456");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> change.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(), 20_000);
        assertNotNull(find(change.getWindow().getDecorView(), "当前密码不正确。"));
        fill(change, "当前密码", "secret-123");
        fill(change, "新密码", "secret-456");
        fill(change, "确认新密码", "secret-456");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> !change.isShowing(), 20_000);
        assertFalse(auth.state.loggedIn);
        AlertDialog login = latest();
        assertTrue(login.isShowing());
        assertNotNull(find(login.getWindow().getDecorView(), "登录手机号"));
        ResponseException old = (ResponseException) assertThrows(java.util.concurrent.ExecutionException.class,
                () -> offMain(() -> {
                    auth.login(phone, "secret-123");
                    return null;
                })).getCause();
        assertEquals(401, old.code);
        offMain(() -> {
            auth.login(phone, "secret-456");
            return null;
        });
        assertTrue(auth.state.loggedIn);
    }

    @Test
    public void refreshesOnA401AndRetriesButEndsTheSessionOnATerminalCode() throws Exception {
        signIn(newPhone(), "secret-123");
        String owner = auth.state.accountId;
        // A token with less than a minute left is renewed before the call goes out.
        String issued = auth.session.getString("refresh_token");
        synchronized (auth.stateLock) {
            auth.session.put("expires_at", System.currentTimeMillis() + 30_000L);
        }
        offMain(() -> auth.callAuthorized(owner, "GET", "/api/v1/me", null, new RequestCanceller()));
        assertNotEquals(issued, auth.session.getString("refresh_token"));
        JSONObject first = new JSONObject(auth.session.toString());
        // The server no longer knows the access token (as after its expiry): the call is refused
        // with 401, the session is refreshed and the call retried with the new token.
        synchronized (auth.stateLock) {
            auth.session.put("access_token", "forgotten-access-token-0000");
        }
        JSONObject profile = offMain(() -> auth.callAuthorized(owner, "GET", "/api/v1/me/profile", null, new RequestCanceller()));
        assertEquals(owner, profile.getString("user_id"));
        assertTrue(auth.state.loggedIn);
        assertEquals(owner, auth.state.accountId);
        assertNotEquals(first.getString("refresh_token"), auth.session.getString("refresh_token"));
        assertEquals(first.getString("generation"), auth.session.getString("generation"));
        // A refresh token used a second time ends the session on the server (refresh_token_reused),
        // and the app clears its own.
        synchronized (auth.stateLock) {
            auth.session.put("access_token", "forgotten-access-token-0000").put("refresh_token", first.getString("refresh_token"));
        }
        ResponseException reused = (ResponseException) assertThrows(java.util.concurrent.ExecutionException.class,
                () -> offMain(() -> auth.callAuthorized(owner, "GET", "/api/v1/me/profile", null, new RequestCanceller()))).getCause();
        assertEquals("refresh_token_reused", reused.message);
        assertFalse(auth.state.loggedIn);
        assertEquals("", auth.state.accountId);
        activity.view.setPage(5);
        assertNotNull(find(activity.getWindow().getDecorView(), "登录账号"));
    }
}
