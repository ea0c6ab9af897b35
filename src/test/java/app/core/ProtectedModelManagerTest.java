package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import support.Host;

/** The licensed model's own guards: the offered package, anti-rollback and the device clock. */
@RunWith(RobolectricTestRunner.class)
public class ProtectedModelManagerTest {
    @Before
    public void start() {
        Host.backend();
    }

    static JSONObject offer(String version, String hash) throws Exception {
        return new JSONObject().put("channel", "android-stable").put("package_id", "delta-loot-android-7")
                .put("object_size_bytes", 1024).put("object_sha256", hash).put("package_version", version);
    }

    static String refusal(JSONObject current, JSONObject state) {
        return assertThrows(IOException.class, () -> ProtectedModelManager.validateModelMetadata(current, state)).getMessage();
    }

    @Test
    public void anOfferMustBeAnAndroidPackageNoOlderThanTheInstalledOne() throws Exception {
        String h = "a".repeat(64);
        JSONObject installed = new JSONObject().put("highest_version", "1.2.0").put("highest_hash", h);
        ProtectedModelManager.validateModelMetadata(offer("1.2.0", h), installed);
        ProtectedModelManager.validateModelMetadata(offer("1.3.0", "b".repeat(64)), installed);
        assertEquals("model_rollback_rejected", refusal(offer("1.1.9", "b".repeat(64)), installed));
        assertEquals("model_rollback_rejected", refusal(offer("1.2.0", "b".repeat(64)), installed));
        assertEquals("model_channel_invalid", refusal(offer("1.3.0", h).put("channel", "beta"), null));
        assertEquals("android_package_required", refusal(offer("1.3.0", h).put("package_id", "delta-loot-ios-7"), null));
        assertEquals("model_package_id_invalid", refusal(offer("1.3.0", h).put("package_id", "../models"), null));
        assertEquals("model_object_size_invalid", refusal(offer("1.3.0", h).put("object_size_bytes", 100663297L), null));
        assertEquals("model_object_hash_invalid", refusal(offer("1.3.0", "A".repeat(64)), null));
        assertEquals("version_invalid", refusal(offer("1.03.0", h), null));
    }

    @Test
    public void aClockSetBackMoreThanFiveSecondsIsRefused() throws Exception {
        ProtectedModelManager models = new ProtectedModelManager(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        models.checkClockRollback(new JSONObject().put("last_wall_ms", now + 4_000L));
        assertEquals("device_clock_rollback", assertThrows(IOException.class,
                () -> models.checkClockRollback(new JSONObject().put("last_wall_ms", now + 60_000L))).getMessage());
        models.recordClockWall(now + 60_000L);
        assertEquals("device_clock_rollback", assertThrows(IOException.class, () -> models.checkClockRollback(null)).getMessage());
        // The recorded time never moves back either (written at most once a minute).
        models.lastClockWriteElapsedMs = 0;
        assertEquals("device_clock_rollback", assertThrows(IOException.class, () -> models.recordClockWall(now)).getMessage());
    }
}
