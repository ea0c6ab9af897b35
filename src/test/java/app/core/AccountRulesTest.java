package app.core;

import static app.core.AccountJobsTest.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import support.Host;

/** The rules the account jobs rest on: the transport, the input checks, the login state, the integrity check. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    Context context;

    @Before
    public void start() {
        Host.backend();
        AuthManager.instance = null;
        DeviceKeyManager.instance = null;
        context = RuntimeEnvironment.getApplication();
    }

    static ResponseException refusal(String method, String path, JSONObject body) throws Exception {
        ExecutionException failed = assertThrows(ExecutionException.class, () -> offMain(() ->
                AccountCheck.sendRequest(method, path, null, body, new RequestCanceller())));
        return (ResponseException) failed.getCause();
    }

    @Test
    public void transportReportsStatusRetryAfterAndTheServersCode() throws Exception {
        JSONObject login = new JSONObject().put("login_name", AccountJobsTest.newPhone()).put("password", "nope-nope")
                .put("installation_id", UUID.randomUUID().toString()).put("device_name", "test");
        ResponseException wrong = refusal("POST", "/api/v1/auth/login", login);
        assertEquals(401, wrong.code);
        assertEquals("invalid_credentials", wrong.message);
        assertEquals(0, wrong.subcode);
        for (int i = 0; i < 4; i++) refusal("POST", "/api/v1/auth/login", login);
        ResponseException limited = refusal("POST", "/api/v1/auth/login", login);
        assertEquals(429, limited.code);
        assertEquals("too_many_login_attempts", limited.message);
        assertTrue(limited.subcode > 0 && limited.subcode <= 901);
        ResponseException missing = refusal("GET", "/api/v1/no-such-thing", null);
        assertEquals(404, missing.code);
        assertEquals("not_found", missing.message);
        // Network work never runs on the main thread, and a cancelled request is never sent.
        assertEquals("network_on_main_thread", assertThrows(IOException.class, () ->
                AccountCheck.sendRequest("GET", "/api/v1/me", null, null, new RequestCanceller())).getMessage());
        RequestCanceller cancelled = new RequestCanceller();
        cancelled.cancel();
        ExecutionException stopped = assertThrows(ExecutionException.class, () -> offMain(() ->
                AccountCheck.sendRequest("GET", "/api/v1/me", null, null, cancelled)));
        assertEquals("request_cancelled", stopped.getCause().getMessage());
    }

    @Test
    public void phoneTokenAndPasswordRules() throws Exception {
        assertEquals("13912345678", AuthManager.normalizePhone(" +86 (139) 1234-5678 "));
        assertEquals("13912345678", AuthManager.normalizePhone("8613912345678"));
        for (String bad : new String[] {null, "12912345678", "1391234567", "139123456789", "86139123456", "139-1234-567a"})
            assertThrows(bad, IllegalArgumentException.class, () -> AuthManager.normalizePhone(bad));
        AuthManager.validateToken("a".repeat(20));
        for (String bad : new String[] {"a".repeat(19), "a".repeat(16385), "a".repeat(20) + "/", "a".repeat(20) + " "})
            assertEquals("auth_token_invalid", assertThrows(IOException.class, () -> AuthManager.validateToken(bad)).getMessage());
        JSONObject tokens = new JSONObject().put("access_token", "A".repeat(32)).put("refresh_token", "R".repeat(32))
                .put("token_type", "bearer").put("expires_in", 3600);
        long before = System.currentTimeMillis();
        assertTrue(AuthManager.parseTokens(tokens).getLong("expires_at") >= before + 3_600_000L);
        for (JSONObject bad : new JSONObject[] {new JSONObject(tokens.toString()).put("token_type", "Bearer"),
                new JSONObject(tokens.toString()).put("expires_in", 29), new JSONObject(tokens.toString()).put("expires_in", 86401)})
            assertEquals("auth_token_response_invalid", assertThrows(IOException.class, () -> AuthManager.parseTokens(bad)).getMessage());
        // Passwords are checked before anything is sent: login takes 1-256 characters, registration
        // and a new password 6-256, and a new password must differ from the current one.
        AuthManager auth = AuthManager.getInstance(context);
        offMain(() -> {
            assertThrows(IllegalArgumentException.class, () -> auth.login("13912345678", ""));
            assertThrows(IllegalArgumentException.class, () -> auth.login("13912345678", "x".repeat(257)));
            assertThrows(IllegalArgumentException.class, () -> auth.registerAndLogin("13912345678", "12345"));
            assertThrows(IllegalArgumentException.class, () -> auth.changePassword("secret-1", "secret-1"));
            assertThrows(IllegalArgumentException.class, () -> auth.changePassword("secret-1", "short"));
            return null;
        });
    }

    @Test
    public void loginStateComesOnlyFromAWellFormedStoredSession() throws Exception {
        AuthState signedOut = new AuthState(null);
        assertFalse(signedOut.loggedIn);
        assertEquals("", signedOut.accountId);
        assertEquals("", signedOut.deviceId);
        String user = UUID.randomUUID().toString();
        JSONObject session = new JSONObject().put("access_token", "A".repeat(32)).put("refresh_token", "R".repeat(32))
                .put("expires_at", System.currentTimeMillis() - 1).put("user_id", user)
                .put("device_id", UUID.randomUUID().toString()).put("generation", UUID.randomUUID().toString())
                .put("login_name", "13912345678");
        MultiPurposeHelper store = new MultiPurposeHelper(context, "authentication");
        // An expired access token still signs in (it is refreshed on first use); the owner key is the user id.
        store.saveEncrypted(session);
        AuthState restored = new AuthManager(context).state;
        assertTrue(restored.loggedIn);
        assertEquals(user, restored.accountId);
        assertEquals("13912345678", restored.displayName);
        for (JSONObject bad : new JSONObject[] {new JSONObject(session.toString()).put("user_id", "me"),
                new JSONObject(session.toString()).put("expires_at", 0), new JSONObject(session.toString()).put("access_token", "short")}) {
            store.saveEncrypted(bad);
            assertFalse(new AuthManager(context).state.loggedIn);
        }
    }

    @Test
    public void theIntegrityCheckRefusesABuildWithoutTheMakersSignature() {
        String problem = AccountCheck.integrityProblem(context);
        assertNotNull(problem);
        assertTrue(problem, problem.startsWith("app_signature_"));
        assertEquals("应用完整性校验未通过，请从官方渠道重新安装。", AccountCheck.blockingReason(context));
    }
}
