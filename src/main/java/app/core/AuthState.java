package app.core;

import org.json.JSONObject;

/**
 * Read-only snapshot of the login state, built from the stored session (null when signed out).
 * accountId is the owner key: the user's UUID, which stays the same across token refreshes and is
 * "" when signed out. It is not the access token.
 */
public final class AuthState {
    public final boolean loggedIn;
    public final String accountId;
    public final String deviceId;
    public final String displayName;

    public AuthState(JSONObject session) {
        loggedIn = session != null;
        accountId = session == null ? "" : session.optString("user_id", "");
        deviceId = session == null ? "" : session.optString("device_id", "");
        displayName = session == null ? "" : session.optString("login_name", "");
    }
}
