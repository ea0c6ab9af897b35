/*
 * Manages the client's account session: password registration and login, a login through an
 * external authorization page using a random verifier and its SHA-256 challenge, authorized API
 * calls with token refresh and one retry on 401, password change, and session clearing. Every
 * login path ends in completeLogin, which checks the token response, confirms the account and
 * device over the API, binds the device public key, and only then stores the session. After
 * construction, session, state and authVersion are written under stateLock while network calls run
 * outside it. Resets and clears bump authVersion and cancel every RequestCanceller in
 * pendingCalls, and flows compare a snapshot of the version or owner before writing, so results
 * fetched for a superseded session are rejected.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import price.feed.PriceFeedVerifier;

// Singleton managing login, registration, token storage, and refresh lifecycle.
// Uses a volatile AuthState reference for reads, a dedicated refreshLock to
// serialize token refresh, and revalidation after network I/O to reject stale sessions.
public final class AuthManager {
    /**
     * Sent as the algorithm label when the device public key is bound during completeLogin.
     */
    private static final String ALGORITHM = "RSA-3072-ANDROID-KEYSTORE";
    /**
     * Agreement label sent with registration and with the authorization start request, and
     * required to match the stored consent record in buildQqAuthUrl.
     */
    private static final String AGREEMENT = "android-privacy-v1";
    /**
     * A cached access token is reused only while it has more than this many milliseconds left;
     * within the last 60 seconds refreshToken asks the server for a new pair.
     */
    private static final long REFRESH_SKEW_MS = 60_000L;
    /**
     * Created lazily by the synchronized getInstance, so only one manager exists once any caller
     * has gone through it.
     */
    public static AuthManager instance;
    public final Context context;
    /**
     * Holds the stored session object; its host file is deleted whenever the session is reset or
     * cleared.
     */
    public final ApiClient sessionStore;
    /**
     * Holds the pending record of the external login (verifier, state, expiry, expected identity)
     * between buildQqAuthUrl and loginWithQq.
     */
    public final ApiClient pendingStore;
    public final ApiClient2 api;
    // Guards all mutable auth state. Never held during network I/O.
    public final Object stateLock = new Object();
    // Serializes token refresh so only one thread calls /auth/refresh at a time.
    public final Object refreshLock = new Object();
    // Serializes login flows so concurrent callers don't interleave.
    public final Object loginLock = new Object();
    /**
     * Cancellers of in-flight authorized calls and refreshes; resetSession and
     * clearSessionIfCurrent cancel each one, and the calls remove themselves in finally blocks.
     */
    public final ConcurrentHashMap.KeySetView<RequestCanceller, Boolean> pendingCalls =
            ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write, so notifyListeners iterates a snapshot and listeners may be added or removed
     * while it runs.
     */
    public final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();
    /**
     * Replaced as a whole under stateLock and never changed in place; refreshToken copies it
     * before reading its fields outside the lock.
     */
    public JSONObject session;
    /**
     * Volatile, so readers such as ensureCurrent and changePassword see the latest object without
     * taking stateLock; each change publishes a new AuthState.
     */
    public volatile AuthState state = new AuthState(null);
    /**
     * Incremented by resetSession and clearSessionIfCurrent; login flows capture it first and
     * refuse to store tokens if it has moved on, e.g. capture 4, a logout bumps it to 5,
     * completeLogin then throws authentication_changed.
     */
    public long authVersion;

    /**
     * Restores any stored session at startup. The stored object must pass validateStoredSession;
     * if loading or validation throws for any reason, the manager starts logged out, and the file
     * is left in place until the next reset.
     */
    public AuthManager(Context context){this.context=context;sessionStore=new ApiClient(
            new MultiPurposeHelper(
                    context,
                    "authentication"
            )
    );pendingStore=new ApiClient(
            new MultiPurposeHelper(
                    context,
                    "qq-pending"
            )
    );api=new ApiClient2();try{JSONObject stored=((MultiPurposeHelper)sessionStore.host).loadEncrypted();if(stored!=null){
                                    // Throws on malformed identifiers, tokens or expiry, which
                                    // sends control to the catch below instead of adopting a
                                    // broken session.
                                    validateStoredSession(stored);
                                    session=stored;state=new AuthState(stored);}}catch(Exception e){session=null;state=new AuthState(null);}}
    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold on to a short-lived component.
     */
    public static synchronized AuthManager getInstance(Context context){if(instance==null)instance=new AuthManager(
            context.getApplicationContext()
    );return instance;}

    /**
     * Removes whitespace, parentheses and hyphens, then one country prefix, and requires an
     * 11-digit number starting with 1 and a second digit of 3 to 9. Example: "(+86) 139 0000 0000"
     * becomes "+8613900000000", the "+86" is cut, leaving "13900000000". A bare "86" prefix is cut
     * only when the whole string has 13 characters, so an 11-digit number that happens to start
     * with 86 is not shortened. Null or any non-matching result throws phone_invalid; normalizing
     * an already normalized number returns it unchanged.
     */
    public static String normalizePhone(String value){if(value==null)throw new IllegalArgumentException(
            "phone_invalid"
    );String normalized=value.trim().replaceAll("[\\s()-]","");if(normalized.startsWith(
            "+86"
    ))normalized=normalized.substring(
            3
    );
                                    else if(normalized.length()==13&&normalized.startsWith(
                                                    "86"))normalized=normalized.substring(
                                            2
                                    );if(!normalized.matches(
                                                    "1[3-9][0-9]{9}"))throw new IllegalArgumentException(
                                            "phone_invalid"
                                    );

                                    return normalized;
    }
    /**
     * Turns a server token response into the stored token shape. Both tokens must pass
     * validateToken, token_type must be exactly lowercase "bearer", and expires_in must lie from
     * 30 to 86400 seconds. The relative lifetime becomes an absolute expires_at in milliseconds:
     * with expires_in 3600 the result is now plus 3,600,000.
     */
    public static JSONObject parseTokens(JSONObject response)throws IOException,JSONException{
                                    String access=response.getString(
                                    "access_token"
            );validateToken(
                                    access
            );String refresh=response.getString(
                                    "refresh_token"
            );validateToken(
                                    refresh
            );long expiresIn=PriceFeedVerifier.requireLong(
                                    "expires_in",
                                    response
            );if(!"bearer".equals(
                                    response.getString(
                                            "token_type"
                                    )
                            )||expiresIn<30||expiresIn>86400)throw new IOException(
                                    "auth_token_response_invalid"
                            );
                                    // Only the three token fields are returned; identity fields
                                    // are added later by completeLogin or copied over by
                                    // refreshToken.
                                    return new JSONObject().put(
                                                    "access_token",
                                                    access
                                            )
                                            .put(
                                                    "refresh_token",
                                                    refresh
                                            )
                                            .put(
                                                    "expires_at",
                                                    System.currentTimeMillis()+expiresIn*1000
                                            );
    }

    /**
     * Accepts 20 to 16384 characters drawn only from letters, digits, dot, underscore, tilde and
     * hyphen; anything else, including a 19-character token, throws auth_token_invalid.
     */
    public static void validateToken(String token)throws IOException{if(token.length()<20||token.length()>16384||!token.matches(
                                    "[A-Za-z0-9._~-]+"))throw new IOException(
                                    "auth_token_invalid"
                            );}

    /**
     * Each identity field must parse as a UUID, both tokens must pass validateToken, and
     * expires_at must be positive; missing keys raise JSONException from the getters. login_name
     * is not checked.
     */
    public static void validateStoredSession(JSONObject value)throws IOException,JSONException{
                                    UUID.fromString(
                                            value.getString(
                                                    "user_id"
                                            )
                                    );UUID.fromString(
                                            value.getString(
                                                    "device_id"
                                            )
                                    );UUID.fromString(
                                            value.getString(
                                                    "generation"
                                            )
                                    );validateToken(
                                            value.getString(
                                                    "access_token"
                                            )
                                    );validateToken(
                                            value.getString(
                                                    "refresh_token"
                                            )
                                    );
                                    // An expired but positive expires_at still passes here;
                                    // refreshToken handles expiry when the token is first used.
                                    if(value.getLong(
                                                    "expires_at"
                                            )<=0)throw new IOException(
                                            "auth_storage_invalid"
                                    );
    }
    /**
     * Builds a label from the build manufacturer and model and cuts it to at most 120 characters;
     * shorter labels are returned whole.
     */
    public static String deviceName(){String value="Android · "+Build.MANUFACTURER+" "+Build.MODEL;return value.substring(
                                    0,
                                    Math.min(
                                            120,
                                            value.length()
                                    )
                            );}

    /**
     * Shared final step of every login. The new access token is used directly to read the account,
     * then the device key is created if needed and bound, and the server's fingerprint and device
     * id must match the local ones. Only if authVersion still equals expectedVersion is the
     * session written and published. On any failure the catch revokes the fresh refresh token with
     * a logout call and rethrows the original error.
     */
    public final void completeLogin(JSONObject response,long expectedVersion)throws IOException,
                                    InvalidAlgorithmParameterException,
                                    InvalidKeyException,
                                    KeyStoreException,
                                    NoSuchAlgorithmException,
                                    NoSuchProviderException,
                                    UnrecoverableKeyException,
                                    CertificateException,
                                    BadPaddingException,
                                    IllegalBlockSizeException,
                                    NoSuchPaddingException,
                                    JSONException{JSONObject candidate=parseTokens(response);String accessToken=candidate.getString(
                                    "access_token"
                            );try{JSONObject me=request(
                                    "GET",
                                    "/api/v1/me",
                                    accessToken,
                                    null
                            );JSONObject user=me.getJSONObject(
                                    "user"
                            );JSONObject device=me.getJSONObject(
                                    "device"
                            );if(!"active".equals(
                                            user.getString(
                                                    "status"
                                            )
                                    )||!"active".equals(
                                            device.getString(
                                                    "status"
                                            )
                                    ))throw new IOException(
                                                    "principal_inactive"
                                                    );
                                            // Parsing and re-printing the ids yields the canonical
                                            // lowercase UUID form and rejects any id that is not a
                                            // UUID before it is stored.
                                            String userId=UUID.fromString(
                                                    user.getString(
                                                            "id"
                                                    )
                                            ).toString();String deviceId=UUID.fromString(
                                                    device.getString(
                                                            "id"
                                                    )
                                            ).toString();DeviceKeyManager keys=
                                            DeviceKeyManager.getInstance(
                                                    context
                                            );keys.ensureDeviceKey();JSONObject bound=
                                            request(
                                                    "PUT",
                                                    "/api/v1/me/device-key",
                                                    accessToken,
                                                    new JSONObject().put(
                                                                    "algorithm",
                                                                    ALGORITHM
                                                            )
                                                            .put(
                                                                    "public_key_spki_base64",
                                                                    keys.getPublicKeyBase64()
                                                            )
                                            );if(!keys.getFingerprint().equals(
                                                            bound.getString(
                                                                    "public_key_sha256"
                                                            )
                                                    )||!deviceId.equals(
                                                            bound.getJSONObject(
                                                                    "device"
                                                            ).getString(
                                                                    "id"
                                                            )
                                                    ))throw new IOException(
                                                    "device_key_binding_invalid"
                                                    );

                                            // A fresh random generation UUID is stored with each
                                            // login; refreshToken carries it and the other
                                            // identity fields forward unchanged.
                                            candidate.put(
                                                            "user_id",
                                                            userId
                                                    )
                                                    .put(
                                                            "device_id",
                                                            deviceId
                                                    )
                                                    .put(
                                                            "generation",
                                                            UUID.randomUUID().toString()
                                                    )
                                                    .put(
                                                            "login_name",
                                                            user.getString(
                                                                    "login_name"
                                                            )
                                                    );synchronized(stateLock){if(authVersion!=expectedVersion)
                                                        throw new IOException(
                                                            "authentication_changed"
                                            );((MultiPurposeHelper)sessionStore.host).saveEncrypted(
                                                    candidate
                                            );session=candidate;state=new AuthState(
                                                    candidate
                                            );}
                                            // Runs after stateLock is released. The logout inside
                                            // the catch is best effort: its own failures are
                                            // swallowed so the caller sees the error that ended
                                            // the login, including authentication_changed.
                                            notifyListeners();}catch(Exception e){try{request(
                                    "POST",
                                    "/api/v1/auth/logout",
                                    null,
                                    new JSONObject().put(
                                            "refresh_token",
                                            candidate.getString(
                                                    "refresh_token"
                                            )
                                    )
                            );}catch(Exception ignored){}throw e;}}

    /**
     * Runs one API call for the session owned by acceptedOwner. The owner is checked before the
     * call, after each refresh and after the response, so a result obtained while the session
     * changed hands is not returned. A 401 triggers one forced refresh and one retry; a second 401
     * clears the session. The canceller is registered so a reset can cancel the call, and it is
     * removed in finally.
     */
    public final JSONObject callAuthorized(String acceptedOwner,String method,String path,
                                                   JSONObject body,
                                                   RequestCanceller canceller)throws IOException,
                                    InvalidAlgorithmParameterException,
                                    InvalidKeyException,
                                    KeyStoreException,
                                    NoSuchAlgorithmException,
                                    NoSuchProviderException,
                                    UnrecoverableKeyException,
                                    CertificateException,
                                    BadPaddingException,
                                    IllegalBlockSizeException,
                                    NoSuchPaddingException,
                                    JSONException{AccountCheck.verifyReady();canceller.throwIfCancelled();
                                                                                        // Checked before the canceller is registered, so a
                                                                                        // failure here leaves pendingCalls untouched.
                                                                                        ensureCurrent(
                                                                                acceptedOwner
                                            );pendingCalls.add(
                                                    canceller
                                            );JSONObject result;try{String access=refreshToken(
                                                    acceptedOwner,
                                                    null,
                                                    false
                                            );canceller.throwIfCancelled();ensureCurrent(
                                                    acceptedOwner
                                            );
                                                    // First attempt uses the cached or proactively
                                                    // refreshed token.
                                                    try{

                                                        result=AccountCheck.sendRequest(method,path,access,body,canceller);

                                                    }
                                                    catch(ResponseException unauthorized){

                                                        // Only 401 leads to a retry; every other response
                                                        // error goes straight to the terminal handler below.
                                                        if(unauthorized.code!=401)

                                                            throw unauthorized;

                                                    canceller.throwIfCancelled();
                                                    // Passing the token that just failed lets
                                                    // refreshToken return a newer one if another thread
                                                    // already refreshed, instead of spending the refresh
                                                    // token twice.
                                                    String retryAccess=refreshToken(acceptedOwner,access,true);
                                                    canceller.throwIfCancelled();ensureCurrent(
                                                    acceptedOwner
                                            );
                                                    try{

                                                        result=AccountCheck.sendRequest(method,path,retryAccess,body,canceller);

                                                    }
                                                    catch(ResponseException stillUnauthorized){

                                                        // A 401 even with a freshly refreshed token means
                                                        // the session is no longer accepted, so it is
                                                        // cleared when still owned by acceptedOwner.
                                                        if(stillUnauthorized.code==401)

                                                            clearSessionIfCurrent(acceptedOwner);

                                                        throw stillUnauthorized;

                                                    }
                                                    }
                                                    // Discards the response if the call was cancelled or
                                                    // the owner changed while it was in flight.
                                                    canceller.throwIfCancelled();ensureCurrent(
                                                    acceptedOwner
                                            );

                                                }

                                                catch(ResponseException terminal){

                                                    // These server error messages mean the account,
                                                    // device or session can no longer be used, so the
                                                    // local session is dropped; any other
                                                    // ResponseException is rethrown with the session
                                                    // kept.
                                                    if(Arrays.asList(new String[]{"user_inactive","device_revoked",
                                                            "principal_inactive","session_inactive",
                                                            "refresh_token_reused"}).contains(terminal.message))

                                                        clearSessionIfCurrent(acceptedOwner);

                                                    throw terminal;

                                                }

                                                finally{

                                                    // Runs on success and failure alike, so pendingCalls
                                                    // never keeps the canceller of a finished call.
                                                    pendingCalls.remove(

                                                            canceller
                                                            );

                                                }
                                                // Reached only after every cancellation and owner
                                                // check above has passed.
                                                return result;
    }

    /**
     * Registers a new account and then logs into it while holding loginLock, so no other login
     * interleaves.
     */
    public final void registerAndLogin(String loginName, String password)
            throws IOException, JSONException {
        AccountCheck.verifyReady();
        // Normalizes before any state changes, so an invalid number throws without touching the
        // current session.
        String normalized = normalizePhone(loginName); // validate + normalize
        if (password.length() < 6 || password.length() > 256)
            throw new IllegalArgumentException("password_invalid");
        synchronized (loginLock) {
            // The returned version ties the following login to this reset; a reset by another
            // caller in between makes the login fail with authentication_changed.
            long version = resetSession(); // clear any previous session first
            register(normalized, password);
            try {
                // Registration has already succeeded here, so a login failure is wrapped as
                // registered_login_incomplete to tell it apart from a failed registration, whose
                // exception propagates unwrapped.
                loginChecked(version, normalized, password);
            } catch (Exception e) {
                throw new ChatException("registered_login_incomplete", e);
            }
        }
    }

    /**
     * Sends the normalized number, the password and the agreement label without an access token.
     * Passwords must be 6 to 256 characters.
     */
    public final void register(String loginName, String password)
            throws IOException, JSONException {
        AccountCheck.verifyReady();
        String normalized = normalizePhone(loginName);
        if (password.length() < 6 || password.length() > 256)
            throw new IllegalArgumentException("password_invalid");
        JSONObject response = request("POST", "/api/v1/auth/register", null,
                new JSONObject().put("login_name", normalized)
                        .put("password", password)
                        .put("agreement_version", AGREEMENT));
        // optString yields an empty string when status is missing, so any answer other than
        // exactly "registered" counts as unconfirmed.
        if (!"registered".equals(response.optString("status")))
            throw new IOException("registration_unconfirmed");
    }

    /**
     * Performs the password login for a session reset to version. The version is checked before
     * the network call so a superseded login does not reach the server, and completeLogin checks
     * it again before storing tokens.
     */
    public final void loginChecked(long version, String loginName, String password)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        DeviceKeyManager keys = DeviceKeyManager.getInstance(context);
        JSONObject body = new JSONObject()
                .put("login_name", loginName)
                .put("password", password)
                .put("installation_id", keys.getInstallationId())
                .put("device_name", deviceName());
        synchronized (stateLock) {
            if (authVersion != version)
                throw new IOException("authentication_changed");
        }
        completeLogin(request("POST", "/api/v1/auth/login", null, body), version);
    }

    /**
     * Unlike registration, any non-empty password up to 256 characters is accepted here. The
     * previous session is dropped before the new login starts, so a failed login leaves the user
     * logged out.
     */
    public final void login(String loginName, String password)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        String normalized = normalizePhone(loginName);
        if (password.isEmpty() || password.length() > 256)
            throw new IllegalArgumentException("password_invalid");
        AccountCheck.verifyReady();
        synchronized (loginLock) {
            loginChecked(resetSession(), normalized, password);
        }
    }

    /**
     * Unconditionally logs out locally: bumps authVersion, drops the in-memory session and deletes
     * both stored files, each under its helper's monitor. Calls are cancelled and listeners run
     * after stateLock is released. Returns the new version for the caller's next login.
     */
    public final long resetSession() {
        long newVersion;
        synchronized (stateLock) {
            newVersion = ++authVersion;
            session = null;
            state = new AuthState(null);
            MultiPurposeHelper sessionFile = (MultiPurposeHelper) sessionStore.host;
            synchronized (sessionFile) {
                ((AtomicFile) sessionFile.primary).delete();
            }
            MultiPurposeHelper pendingFile = (MultiPurposeHelper) pendingStore.host;
            synchronized (pendingFile) {
                ((AtomicFile) pendingFile.primary).delete();
            }
        }
        // Iterates the concurrent set directly; a call registered after this loop starts may or
        // may not be cancelled.
        for (RequestCanceller c : pendingCalls) c.cancel();
        notifyListeners();
        return newVersion;
    }

    /**
     * Clears the session only while its account id still equals acceptedOwner, so a late failure
     * from an old owner's request cannot log out a user who has since signed in again. Performs
     * the same reset steps as resetSession, but snapshots the pending cancellers while stateLock
     * is held.
     */
    public final void clearSessionIfCurrent(String acceptedOwner) {
        ArrayList<RequestCanceller> callsToCancel;
        synchronized (stateLock) {
            // Returning here leaves authVersion, files, calls and listeners untouched.
            if (!state.accountId.equals(acceptedOwner)) return;
            authVersion++;
            session = null;
            state = new AuthState(null);
            MultiPurposeHelper sessionFile = (MultiPurposeHelper) sessionStore.host;
            synchronized (sessionFile) {
                ((AtomicFile) sessionFile.primary).delete();
            }
            MultiPurposeHelper pendingFile = (MultiPurposeHelper) pendingStore.host;
            synchronized (pendingFile) {
                ((AtomicFile) pendingFile.primary).delete();
            }
            // The snapshot taken under the lock fixes exactly which calls belong to the cleared
            // session; cancelling happens after the lock is released.
            callsToCancel = new ArrayList<>(pendingCalls);
        }
        for (RequestCanceller c : callsToCancel) c.cancel();
        notifyListeners();
    }

    /**
     * Starts the external login and returns the authorization page URL. It requires stored consent
     * for the current agreement, creates a random verifier and state, sends the SHA-256 challenge
     * of the verifier to the server, checks the returned URL, and finally stores the pending
     * record if no reset happened meanwhile.
     */
    public final String buildQqAuthUrl()
            throws IOException, URISyntaxException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        AccountCheck.verifyReady();
        // Consent must name the current agreement and have an accepted_at time that is positive
        // and not in the future; a missing record also throws qq_agreement_required.
        JSONObject consent = new MultiPurposeHelper(context,"qq-consent").loadEncrypted();
        if (consent==null||!AGREEMENT.equals(consent.optString("version"))
                ||consent.optLong("accepted_at")<=0
                ||consent.optLong("accepted_at")>System.currentTimeMillis())
            throw new IOException("qq_agreement_required");
        long version;String expectedIdentity;
        // The version and current account id are captured together so the pending record can later
        // be matched against the same identity.
        synchronized(stateLock){version=authVersion;expectedIdentity=state.accountId;}
        // 32 random bytes encode to 43 URL-safe characters without padding: 256 bits at 6 bits per
        // character rounds up to 43.
        byte[] verifierBytes=new byte[32];new SecureRandom().nextBytes(verifierBytes);
        String verifier=Base64.encodeToString(verifierBytes,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        byte[] stateBytes=new byte[32];new SecureRandom().nextBytes(stateBytes);
        String stateValue=Base64.encodeToString(stateBytes,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        // The challenge is the SHA-256 digest of the verifier's ASCII bytes, encoded the same way,
        // so only the challenge leaves the device now and the verifier is sent later at the
        // exchange.
        String challenge=Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)),Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        DeviceKeyManager keys=DeviceKeyManager.getInstance(context);
        // The pending record expires after 600,000 ms, that is ten minutes.
        JSONObject pending=new JSONObject().put("verifier",verifier).put("state",stateValue)
                .put("expires_at",System.currentTimeMillis()+600_000L);
        JSONObject response=request("POST","/api/v1/auth/qq/start",null,new JSONObject()
                .put("installation_id",keys.getInstallationId())
                .put("device_name",deviceName()).put("code_challenge",challenge)
                .put("app_state",stateValue).put("agreement_version",AGREEMENT));
        // The URL must use https on the expected host with the default port, no user info, exactly
        // the authorize path and no fragment; otherwise it is rejected before being returned or
        // stored.
        String url=response.getString("authorization_url");URI uri=new URI(url);
        if(!"https".equals(uri.getScheme())||!"graph.qq.com".equals(uri.getHost())
                ||uri.getPort()!=-1||uri.getUserInfo()!=null
                ||!"/oauth2.0/authorize".equals(uri.getPath())
                ||uri.getFragment()!=null)throw new IOException("qq_authorization_url_invalid");
        // Storing under stateLock with the version check means a reset during the start request
        // discards this attempt instead of leaving a pending record for an outdated identity.
        synchronized(stateLock){
            if(authVersion!=version)throw new IOException("authentication_changed");
            pending.put("expected_identity",expectedIdentity);
            ((MultiPurposeHelper)pendingStore.host).saveEncrypted(pending);
        }
        return url;
    }

    /**
     * Finishes the external login. The pending record must exist, be unexpired, belong to the
     * current identity and hold a state equal to returnedState, and the handoff code must be 43
     * URL-safe characters. The record is deleted before the exchange, so each start can be
     * completed at most once; a failed exchange needs a new start.
     */
    public final void loginWithQq(String handoffCode,String returnedState)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        AccountCheck.verifyReady();
        synchronized(loginLock){
            JSONObject pending;
            synchronized(stateLock){
                pending=((MultiPurposeHelper)pendingStore.host).loadEncrypted();
                // MessageDigest.isEqual compares the state bytes in time independent of where they
                // first differ; the null checks run before the values are used.
                if(pending==null||pending.getLong("expires_at")<System.currentTimeMillis()
                        ||!pending.getString("expected_identity").equals(state.accountId)
                        ||returnedState==null||!MessageDigest.isEqual(
                        returnedState.getBytes(StandardCharsets.UTF_8),
                        pending.getString("state").getBytes(StandardCharsets.UTF_8))
                        ||handoffCode==null||!handoffCode.matches("[A-Za-z0-9_-]{43}"))
                    throw new IOException("qq_callback_invalid");
                MultiPurposeHelper pendingFile=(MultiPurposeHelper)pendingStore.host;
                synchronized(pendingFile){
                    ((AtomicFile)pendingFile.primary).delete();
                }
            }
            // The session is reset only after the callback checks pass, so an invalid callback
            // leaves the current session intact.
            long version=resetSession();
            // The stored verifier is sent with the handoff code, letting the server compare it
            // with the challenge sent at the start.
            JSONObject response=request("POST","/api/v1/auth/qq/exchange",null,
                    new JSONObject().put("handoff_code",handoffCode)
                            .put("code_verifier",pending.getString("verifier"))
                            .put("installation_id",
                                    DeviceKeyManager.getInstance(context).getInstallationId()));
            completeLogin(response,version);
        }
    }

    /**
     * Changes the password through an authorized call on behalf of the current owner. The new
     * password must be 6 to 256 characters and differ from the current one, which must not be
     * empty.
     */
    public final void changePassword(String current,String next)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if(current.isEmpty()||next.length()<6
                ||next.length()>256||current.equals(next))
            throw new IllegalArgumentException("password_invalid");
        // Captured once, so the call and the later clear both act on the account that was current
        // when the change began.
        String acceptedOwner=state.accountId;
        JSONObject response=callAuthorized(acceptedOwner,"POST","/api/v1/me/password",
                new JSONObject().put("current_password",current).put("new_password",next),
                new RequestCanceller());
        // Any status other than exactly "password_changed" throws without clearing the session.
        if(!"password_changed".equals(response.optString("status")))
            throw new IOException("password_change_unconfirmed");
        // A confirmed change ends the local session, so the user has to log in again with the new
        // password.
        clearSessionIfCurrent(acceptedOwner);
    }

    // Runs every registered listener; a listener that throws does not stop the others.
    public final void notifyListeners() {
        // Only RuntimeException is caught; an Error thrown by a listener still stops the loop and
        // reaches the caller.
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException ignored) {}
        }
    }

    // Unauthenticated request with its own canceller.
    public final JSONObject request(String method, String path, String accessToken, JSONObject body)
            throws IOException, JSONException {
        // The canceller is never added to pendingCalls, so resetSession and clearSessionIfCurrent
        // cannot cancel these login and logout requests.
        RequestCanceller canceller = new RequestCanceller();
        return AccountCheck.sendRequest(method, path, accessToken, body, canceller);
    }

    /**
     * Throws authentication_changed when nobody is logged in or the logged-in account is not
     * acceptedOwner; used before and after every step that waits on the network.
     */
    public final void ensureCurrent(String acceptedOwner) throws IOException {
        if (!state.loggedIn || !state.accountId.equals(acceptedOwner))
            throw new IOException("authentication_changed");
    }

    // Returns a valid access token, refreshing if within 60 seconds of expiry.
    //
    // Concurrency design:
    // 1. stateLock is held briefly to snapshot the session (not during I/O).
    // 2. refreshLock serializes the actual /auth/refresh request so only one
    //    thread at a time calls the server; others wait and get the fresh token.
    // 3. After the refresh HTTP call completes (outside stateLock), we re-check
    //    ensureCurrent(principal) inside stateLock before writing new tokens.
    //    This prevents a stale refresh result from overwriting a session that
    //    was cleared by logout/resetSession during the I/O.
    public final String refreshToken(String acceptedOwner, String staleAccess, boolean required)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // While one thread refreshes, callers for the same session wait here and then usually
        // return early from the staleAccess or expiry check below with the token just stored.
        synchronized (refreshLock) {
            JSONObject current;
            synchronized (stateLock) {
                ensureCurrent(acceptedOwner);
                // Round-trips through a string to get an independent copy, so the fields used
                // outside stateLock cannot be affected by a later session replacement.
                current = new JSONObject(session.toString());
                String access = current.getString("access_token");
                // Another refresh-lock holder may already have a token newer than
                // the one that produced this 401.
                if (staleAccess != null && !access.equals(staleAccess)) return access;
                // Proactive refresh: if token has more than 60s left, reuse it.
                if (!required &&
                        System.currentTimeMillis() + REFRESH_SKEW_MS < current.getLong("expires_at"))
                    return access;
            }
            // Registered so a reset or clear during the refresh request can cancel it.
            RequestCanceller refreshCanceller = new RequestCanceller();
            pendingCalls.add(refreshCanceller);
            try {
                // Any rejection from parseTokens, such as an expires_in of 20 seconds, lands in
                // the catch below and clears the session.
                JSONObject parsed = parseTokens(AccountCheck.sendRequest(
                        "POST", "/api/v1/auth/refresh", null,
                        new JSONObject().put("refresh_token", current.getString("refresh_token")),
                        refreshCanceller));
                // Carry over identity fields from the old session.
                for (String field : new String[]{"user_id", "device_id", "generation", "login_name"})
                    parsed.put(field, current.get(field));
                // Saving to storage happens only after this re-check, so a session cleared during
                // the request is not written back to disk.
                synchronized (stateLock) {
                    // Re-validate: session may have been cleared during the HTTP call.
                    ensureCurrent(acceptedOwner);
                    ((MultiPurposeHelper) sessionStore.host).saveEncrypted(parsed);
                    session = parsed;
                    // Listeners are not notified on refresh, since the account and device stay the
                    // same.
                    state = new AuthState(parsed);
                }
                return parsed.getString("access_token");
            } catch (Exception error) {
                // Every failure clears the session if it still belongs to acceptedOwner; when the
                // final owner check failed, the owner already differs and this call does nothing.
                clearSessionIfCurrent(acceptedOwner);
                throw error;
            } finally {
                // Removed even on failure.
                pendingCalls.remove(refreshCanceller);
            }
        }
    }
}
