package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

/** The recognition entitlement: what /me must list, and how long a checked session counts. */
@RunWith(RobolectricTestRunner.class)
public class EntitlementRulesTest {
    static JSONObject me(JSONArray entitlements) throws Exception {
        return new JSONObject().put("user", new JSONObject().put("id", "u").put("status", "active"))
                .put("device", new JSONObject().put("id", "d").put("status", "active")).put("entitlements", entitlements);
    }

    static JSONObject modelUse(String from, Object until) throws Exception {
        return new JSONObject().put("feature", "model_use").put("status", "active").put("valid_from", from).put("valid_until", until);
    }

    @Test
    public void onlyAnActiveModelUseEntitlementCountsForAtMostFiveMinutes() throws Exception {
        long now = Instant.parse("2026-12-16T12:00:00Z").toEpochMilli();
        String past = "2026-12-01T00:00:00Z";
        assertEquals("recognition_entitlement_required", assertThrows(IOException.class,
                () -> EntitlementManager.validEntitlementMillis(me(new JSONArray()), "u", "d", now)).getMessage());
        assertEquals(300_000L, EntitlementManager.validEntitlementMillis(me(new JSONArray().put(modelUse(past, JSONObject.NULL))), "u", "d", now));
        assertEquals(120_000L, EntitlementManager.validEntitlementMillis(me(new JSONArray().put(modelUse(past, "2026-12-16T12:02:00Z"))), "u", "d", now));
        for (JSONObject refused : new JSONObject[] {modelUse("2026-12-16T12:00:01Z", JSONObject.NULL),
                modelUse(past, "2026-12-16T11:59:00Z"), modelUse(past, JSONObject.NULL).put("status", "revoked"),
                modelUse(past, JSONObject.NULL).put("feature", "chat")})
            assertEquals("recognition_entitlement_required", assertThrows(IOException.class,
                    () -> EntitlementManager.validEntitlementMillis(me(new JSONArray().put(refused)), "u", "d", now)).getMessage());
        JSONObject paid = me(new JSONArray().put(modelUse(past, JSONObject.NULL)));
        assertEquals("principal_inactive", assertThrows(IOException.class,
                () -> EntitlementManager.validEntitlementMillis(paid, "other", "d", now)).getMessage());
        paid.getJSONObject("device").put("status", "revoked");
        assertEquals("principal_inactive", assertThrows(IOException.class,
                () -> EntitlementManager.validEntitlementMillis(paid, "u", "d", now)).getMessage());
    }

    @Test
    public void aCheckedSessionEndsWithItsTimeTheAccountOrAClockThatDisagrees() throws Exception {
        AuthManager auth = new AuthManager(RuntimeEnvironment.getApplication());
        EntitlementManager entitlement = new EntitlementManager(auth);
        auth.state = new AuthState(new JSONObject().put("user_id", "u").put("device_id", "d"));
        long wall = System.currentTimeMillis(), mono = SystemClock.elapsedRealtime();
        entitlement.session = new PlayerState("u", wall, mono, 300_000L);
        assertTrue(entitlement.isSessionValid());
        entitlement.session = new PlayerState("other", wall, mono, 300_000L);
        assertFalse(entitlement.isSessionValid());
        // Recorded after the present monotonic time: the device restarted since the check.
        entitlement.session = new PlayerState("u", wall, mono + 1, 300_000L);
        assertFalse(entitlement.isSessionValid());
        // The wall clock runs more than 5 s behind the monotonic time since the check.
        entitlement.session = new PlayerState("u", wall + 10_000L, mono, 300_000L);
        assertFalse(entitlement.isSessionValid());
        entitlement.session = new PlayerState("u", wall, mono, 300_000L);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300_000L));
        assertFalse(entitlement.isSessionValid());
        entitlement.session = new PlayerState("u", wall, SystemClock.elapsedRealtime(), 300_000L);
        auth.state = new AuthState(null);
        assertFalse(entitlement.isSessionValid());
    }
}
