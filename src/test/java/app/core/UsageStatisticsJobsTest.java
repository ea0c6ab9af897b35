package app.core;

import static app.core.AccountJobsTest.find;
import static app.core.AccountJobsTest.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Switch;

import com.cymetia.recognition.prototype.CaptureService;
import com.cymetia.recognition.prototype.MainActivity;

import device.ShadowScreenPowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import support.Host;

/** Usage-statistics consent on page 2, and the heartbeat and usage batches a capture service sends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenPowerManager.class)
public class UsageStatisticsJobsTest {
    MainActivity activity;
    SettingsRepository repository;
    final List<String> statuses = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        Host.backend();
        AuthManager.instance = null;
        DeviceKeyManager.instance = null;
        SettingsRepository.instance = null;
        RuntimeEnvironment.getApplication().getSharedPreferences("assistant_ui", Context.MODE_PRIVATE).edit().putInt("page", 2).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        offMain(() -> {
            AuthManager.getInstance(activity).registerAndLogin(AccountJobsTest.newPhone(), "secret-123");
            return null;
        });
        repository = SettingsRepository.getInstance(activity);
        repository.listeners.add(() -> statuses.add(repository.statusMessage));
    }

    /** What CaptureService's START does once its checks have passed: a run begins. */
    void runBegins() {
        RunTimer timer = repository.runTimer;
        synchronized (timer) {
            timer.sessions += 1L;
            timer.running = true;
            timer.paused = false;
        }
        repository.applyState();
    }

    /**
     * Lets time pass on the device. Its elapsed-realtime clock moves in steps, so it runs 5% ahead
     * of the wall clock: a step never leaves a tick's elapsed gap shorter than its wall gap, which
     * would cut each segment of a 1 s tick below the tracker's 1 s minimum.
     */
    static void passTime(long millis) throws InterruptedException {
        long last = System.nanoTime(), end = last + millis * 1_000_000L;
        while (last < end) {
            Thread.sleep(10);
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos((now - last) * 21 / 20));
            last = now;
        }
    }

    @Test
    public void heartbeatAndUsageBatchReachTheServerWhileStatisticsAreAllowed() throws Exception {
        Switch consent = (Switch) find(activity.getWindow().getDecorView(), "帮助改进识别稳定性");
        assertTrue(consent.isChecked());
        ServiceController<CaptureService> service = Robolectric.buildService(CaptureService.class).create();
        Host.waitUntil(() -> statuses.contains("监控已连接"), 15000);
        assertTrue(repository.tracker.eligible);
        runBegins();
        passTime(3500);
        repository.stop();
        // The run's final batch is sent and accepted.
        Host.waitUntil(() -> statuses.size() >= 2 && repository.tracker.pending.isEmpty() && repository.pendingCancel == null, 15000);
        assertEquals("监控已连接", statuses.get(statuses.size() - 1));
        assertEquals(0, repository.tracker.retryCount);
        service.destroy();
        assertEquals("监控已停止", repository.statusMessage);
        assertEquals(0, repository.handleCount);
    }

    @Test
    public void turningStatisticsOffKeepsOnlyTheHeartbeat() throws Exception {
        Switch consent = (Switch) find(activity.getWindow().getDecorView(), "帮助改进识别稳定性");
        consent.setChecked(false);
        SharedPreferences stored = activity.getSharedPreferences("usage_statistics", Context.MODE_PRIVATE);
        assertEquals("user_opt_out", stored.getString("source", null));
        assertFalse(stored.contains("consented_at"));
        ServiceController<CaptureService> service = Robolectric.buildService(CaptureService.class).create();
        Host.waitUntil(() -> statuses.contains("监控已连接"), 15000);
        assertFalse(repository.tracker.eligible);
        runBegins();
        passTime(3500);
        repository.stop();
        passTime(1500);
        // No batch is queued or sent while the user has opted out.
        assertTrue(repository.tracker.pending.isEmpty());
        assertEquals(List.of("已关闭使用统计，保留在线心跳", "监控已连接"), statuses);
        service.destroy();
        // A new start of the app reads the choice back.
        SettingsRepository.instance = null;
        assertFalse(SettingsRepository.getInstance(activity).tracker.config.allowsCollection());
    }
}
