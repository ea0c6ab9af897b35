package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.cymetia.recognition.prototype.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import support.Host;
import support.Screen;

/** The price sync as the user meets it: at the start, on page 2 and on 更新价格. */
@RunWith(RobolectricTestRunner.class)
public class PriceSyncJobTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        PriceSyncManager.instance = null;
    }

    @Test
    public void theStartSyncsAndRejectsTheReplacementServersSignature() throws Exception {
        Host.backend();
        // A revision stored below the floor: the sync still asks for 649 or later.
        RuntimeEnvironment.getApplication().getSharedPreferences("price_sync", Context.MODE_PRIVATE)
                .edit().putLong("revision", 500).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        PriceSyncManager sync = PriceSyncManager.getInstance(activity);
        Host.waitUntil(() -> sync.active && !sync.syncing, 20_000);
        // The server signs with a key id of its own: the app refuses it before the package.
        assertEquals("signing_key_untrusted", sync.lastError);
        assertSame(PriceCatalog.EMPTY, sync.snapshot);
        assertEquals(649L, sync.cacheStore.highestRevision);
        assertEquals(30_000L, sync.nextDelayMillis);
        assertTrue(sync.pendingSync != null && !sync.pendingSync.isDone());
        JSONObject state = new JSONObject(new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "price-sync-state.json").toPath()), "UTF-8"));
        assertEquals("signing_key_untrusted", state.getString("error"));
        assertEquals(0, activity.getSharedPreferences("price_sync", Context.MODE_PRIVATE).getLong("last_success", 0));

        // 我的 → 权限与更新: the status line tells the user no price could be taken.
        View root = activity.getWindow().getDecorView();
        Screen.click(root, "我的");
        Screen.click(root, "权限与更新");
        Host.waitUntil(() -> activity.view.priceStatus != null, 20_000);
        assertEquals("价格暂不可用 · 将自动重试", activity.view.priceStatus.getText().toString());

        // 更新价格 runs the sync again and ends in the same refusal.
        Screen.click(root, "更新价格");
        assertTrue(sync.syncing);
        Host.waitUntil(() -> !sync.syncing, 20_000);
        Host.waitUntil(() -> "价格暂不可用 · 将自动重试".contentEquals(activity.view.priceStatus.getText()), 20_000);
        assertEquals("signing_key_untrusted", sync.lastError);
        assertEquals(60_000L, sync.nextDelayMillis);

        // A newly validated network after a failed sync starts it again at once.
        android.net.NetworkCapabilities validated = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        org.robolectric.Shadows.shadowOf(validated).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        sync.networkCallback.onCapabilitiesChanged(org.robolectric.shadows.ShadowNetwork.newInstance(7), validated);
        assertTrue(sync.syncing);
        Host.waitUntil(() -> !sync.syncing, 20_000);

        // Leaving the app removes its listener: no further sync is scheduled and the network is let go.
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(sync.listeners.isEmpty());
        assertNull(sync.pendingSync);
        assertNull(sync.networkCallback);
    }
}
