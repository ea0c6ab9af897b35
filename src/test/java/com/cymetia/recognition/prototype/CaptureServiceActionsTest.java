package com.cymetia.recognition.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.core.ApiClient;
import app.core.AssistantPreferences;
import app.core.AuthManager;
import app.core.CaptureTask2;
import app.core.EntitlementManager;
import app.core.PlayerState;
import app.core.FloatingControls;
import device.ShadowScreenImageReader;
import device.ShadowScreenPowerManager;
import device.ShadowScreenProjection;
import device.ShadowScreenProjectionManager;
import device.ShadowScreenVirtualDisplay;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import support.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

/** The intents and the floating ball of a running session (the state a START that passed its checks leaves). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowScreenImageReader.class, ShadowScreenPowerManager.class, ShadowScreenProjection.class,
        ShadowScreenProjectionManager.class, ShadowScreenVirtualDisplay.class})
public class CaptureServiceActionsTest {
    private static final String PACKAGE = "com.cymetia.recognition.prototype.";
    private ServiceController<CaptureService> controller;

    @After
    public void tearDown() {
        if (controller != null && !controller.get().destroyed) controller.destroy();
        CaptureService.running = false;
        CaptureService.paused = false;
    }

    private CaptureService running() throws Exception {
        Host.backend();
        ShadowSettings.setCanDrawOverlays(true);
        Context app = RuntimeEnvironment.getApplication();
        new AssistantPreferences(app).prefs.edit().putBoolean("floating_window_enabled", true).commit();
        controller = Robolectric.buildService(CaptureService.class).create();
        CaptureService service = controller.get();
        service.mediaProjection = service.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, new Intent("consent-granted"));
        service.mediaProjection.registerCallback(service.projectionCallback, service.mainHandler);
        CaptureService.running = true;
        CaptureService.paused = false;
        CaptureService.exitRequested = false;
        CaptureService.statusText = "正在加载本机模型…";
        service.floatingControls = new FloatingControls(service, new ApiClient((Object) service));
        service.floatingControls.show();
        return service;
    }

    /** Delivers an intent as the system does, without running the main looper in between. */
    private void send(String action) {
        controller.get().onStartCommand(new Intent(action), 0, 1);
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void stopFromTheNotificationEndsTheSessionAndLeavesItsState() throws Exception {
        CaptureService service = running();
        CaptureService.stats.recordRejection(SystemClock.elapsedRealtime(), "页面确认", "WAIT");
        java.io.StringWriter dump = new java.io.StringWriter();
        service.dump(null, new java.io.PrintWriter(dump), new String[0]);
        assertTrue(dump.toString(), dump.toString().startsWith("version=m1.3.3 running=true paused=false")
                && dump.toString().contains("页面确认"));
        Notification notification = service.buildNotification();
        assertEquals("停止识别", notification.actions[0].title.toString());
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        MediaProjection projection = service.mediaProjection;
        FloatingControls ball = service.floatingControls;
        controller.destroy();
        assertFalse(CaptureService.running);
        assertTrue(((ShadowScreenProjection) Shadow.extract(projection)).stopped);
        assertTrue(ball.released);
        assertEquals("识别已停止，标注已清空。", CaptureService.statusText);
        File state = new File(service.getFilesDir(), "latest-capture-state.json");
        File support = new File(service.getFilesDir(), "last-session-support.txt");
        Host.waitUntil(() -> read(state).contains("\"stopped\": true") && support.isFile(), 20_000);
        assertEquals("识别已停止，标注已清空。", new JSONObject(read(state)).getString("status"));
        assertTrue(read(support).contains("上次识别会话快照"));
    }

    @Test
    public void resumeRunsTheGuardChainAndEndsInItsRefusal() throws Exception {
        CaptureService service = running();
        CaptureService.paused = true;
        send(PACKAGE + "RESUME");
        assertTrue(CaptureService.statusText, CaptureService.statusText.startsWith("识别已结束："));
        Host.waitUntil(() -> shadowOf(service).isStoppedBySelf(), 20_000);
        assertTrue(service.floatingControls.released);
        assertEquals("production_access_revoked", service.overlay.lastReason);
    }

    @Test
    public void ballPausesAndResumesRecognition() throws Exception {
        CaptureService service = running();
        FloatingControls ball = service.floatingControls;
        assertTrue(ball.attached);
        ball.collapsedButton.performClick();
        assertTrue(ball.expanded);
        assertEquals(View.VISIBLE, ball.expandedPanel.getVisibility());
        assertTrue(ball.recognitionSwitch.isChecked());
        ball.recognitionSwitch.performClick();
        assertTrue(CaptureService.paused);
        assertFalse(ball.recognitionSwitch.isChecked());
        assertEquals("recognition_paused", service.overlay.lastReason);
        assertEquals("识别已关闭，可从悬浮控制面板重新开启。", CaptureService.statusText);
        Notification shown = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("识别已暂停，可在助手首页继续", shadowOf(shown).getContentTitle().toString());
        File state = new File(service.getFilesDir(), "latest-capture-state.json");
        Host.waitUntil(() -> read(state).contains("\"phase\": \"recognition_paused\""), 20_000);

        ball.recognitionSwitch.performClick();
        assertEquals("recognition_resuming", service.overlay.lastReason);
        // The resumed session rebuilds its capture behind the service's checks, which refuse here.
        Host.waitUntil(() -> service.authBlocked, 20_000);
    }

    @Test
    public void ballNameSwitchDragAndExit() throws Exception {
        CaptureService service = running();
        FloatingControls ball = service.floatingControls;
        AssistantPreferences prefs = new AssistantPreferences(service);
        ball.setExpanded(true);
        boolean names = prefs.getFlag("label_names");
        ball.labelSwitch.performClick();
        assertEquals(!names, prefs.getFlag("label_names"));
        assertEquals(!names, ball.labelSwitch.isChecked());
        ball.setExpanded(false);

        // Dragged past the middle, the ball docks at the other (left) edge.
        View button = ball.collapsedButton;
        long t = SystemClock.uptimeMillis();
        int startX = ball.posX;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(ball.dragging);
        float far = 10 - ball.screenBounds.width() * 3 / 4f;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, far, 10, 0));
        assertNotEquals(startX, ball.posX);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, far, 10, 0));
        assertFalse(ball.dragging);
        assertEquals(ball.screenBounds.left, ball.posX);

        ball.setExpanded(true);
        View exit = ball.expandedPanel.getChildAt(ball.expandedPanel.getChildCount() - 1);
        exit.performClick();
        assertTrue(CaptureService.exitRequested);
        assertTrue(ball.released);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void floatingBallPreferenceHidesAndShowsTheBall() throws Exception {
        CaptureService service = running();
        AssistantPreferences prefs = new AssistantPreferences(service);
        prefs.prefs.edit().putBoolean("floating_window_enabled", false).commit();
        send(PACKAGE + "FLOATING_BALL");
        assertFalse(service.floatingControls.attached);
        Notification shown = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("悬浮球已隐藏，可在助手首页或通知中停止识别", shadowOf(shown).getContentText().toString());
        prefs.prefs.edit().putBoolean("floating_window_enabled", true).commit();
        send(PACKAGE + "FLOATING_BALL");
        assertTrue(service.floatingControls.attached);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void preferencesForegroundOverlayAndPerformanceWhileRunning() throws Exception {
        CaptureService service = running();
        // The device's thermal status is followed (recorded in the diagnostics).
        ((ShadowScreenPowerManager) Shadow.extract(service.powerManager)).setCurrentThermalStatus(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, service.thermalStatus);
        int epoch = service.epoch.get();
        send(PACKAGE + "PERFORMANCE");
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(epoch, service.epoch.get());

        send(PACKAGE + "OVERLAY");
        assertEquals("not_started", service.overlay.lastReason);
        new AssistantPreferences(service).prefs.edit().putBoolean("overlay_enabled", false).commit();
        send(PACKAGE + "OVERLAY");
        assertEquals("cleared", service.overlay.lastReason);

        send(PACKAGE + "ASSISTANT_FOREGROUND");
        assertEquals("assistant_foreground", service.overlay.lastReason);
        int afterForeground = service.epoch.get();
        assertTrue(afterForeground > epoch);

        send(PACKAGE + "PREFERENCES");
        assertEquals("preferences_changed", service.overlay.lastReason);
        assertTrue(service.epoch.get() > afterForeground);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Both rebuild the capture on the capture thread, behind the service's checks (which refuse here).
        Host.waitUntil(() -> service.authBlocked, 20_000);
    }

    @Test
    public void entitlementKeepAliveAsksTheServerBeforeTheWindowEnds() throws Exception {
        CaptureService service = running();
        AuthManager auth = AuthManager.getInstance(service);
        String phone = "139" + (10_000_000 + ThreadLocalRandom.current().nextInt(89_999_999));
        Executors.newSingleThreadExecutor().submit(() -> {
            auth.registerAndLogin(phone, "secret-123");
            return null;
        }).get();
        EntitlementManager entitlements = EntitlementManager.getInstance(service);
        // The state a passed entitlement check leaves: a 300 s model_use window with 50 s left.
        long mono = SystemClock.elapsedRealtime();
        entitlements.session = new PlayerState((String) auth.state.accountId, System.currentTimeMillis() - 250_000L,
                mono - 250_000L, 300_000L);
        assertTrue(entitlements.isSessionValid());
        // The ticker runs every second; within the last minute it refreshes from GET /api/v1/me,
        // which lists no entitlement here, so the session is dropped.
        long end = System.currentTimeMillis() + 20_000;
        while (entitlements.lastCheckMillis == 0L || entitlements.refreshing.get()) {
            assertTrue("no refresh", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue(auth.state.loggedIn);
        assertEquals(null, entitlements.session);
        assertFalse(entitlements.isSessionValid());
        assertTrue(entitlements.lastCheckMillis > SystemClock.elapsedRealtime());
    }

    @Test
    public void setUpBuildsTheCaptureAndFollowsResizeAndVisibility() throws Exception {
        CaptureService service = running();
        // The set-up task START posts on the capture thread.
        new CaptureTask2(service, 0).run();
        Point screen = service.getScreenSize();
        assertEquals(screen.x, service.screenWidth);
        assertEquals(screen.y, service.screenHeight);
        assertEquals(screen.x, service.imageReader.getWidth());
        ShadowScreenVirtualDisplay display = Shadow.extract(service.virtualDisplay);
        assertEquals(screen.y, display.height());
        assertTrue(service.engine != null);
        // The engine holds no licensed model, and the service's checks refuse before any capture loop.
        assertTrue(CaptureService.statusText, CaptureService.statusText.startsWith("识别已结束："));
        assertEquals(null, service.capture);

        // The captured content turns: reader and display follow the new size.
        service.projectionCallback.onCapturedContentResize(screen.y, screen.x);
        Host.waitUntil(() -> "屏幕方向已更新，等待新画面。".equals(CaptureService.statusText), 20_000);
        assertEquals(screen.y, service.imageReader.getWidth());
        assertEquals(screen.y, display.width());
        assertEquals(screen.x, service.screenHeight);

        int epoch = service.epoch.get();
        service.projectionCallback.onCapturedContentVisibilityChanged(false);
        assertFalse(service.captureContentVisible);
        assertEquals(epoch + 1, service.epoch.get());
        service.projectionCallback.onCapturedContentVisibilityChanged(false);
        assertEquals(epoch + 1, service.epoch.get());
    }

    @Test
    public void projectionEndStopsTheSession() throws Exception {
        CaptureService service = running();
        service.mediaProjection.stop();
        Host.waitUntil(() -> shadowOf(service).isStoppedBySelf(), 20_000);
        assertEquals("屏幕采集已结束，标注已清空。", CaptureService.statusText);
    }

    @Test
    public void captureSizePauseNoOpsSnapshotThrottleAndLateWrites() throws Exception {
        CaptureService service = running();
        // The frame's longest side is at most 1920, never upscaled, each side at least 2.
        assertEquals(1920, service.createImageReader(3200, 1440).getWidth());
        assertEquals(864, service.frameHeight);
        assertEquals(1280, service.createImageReader(1280, 720).getWidth());
        assertEquals(2, service.createImageReader(1, 1).getHeight());

        // Asking for the state already in force, or without a session, changes nothing.
        int epoch = service.epoch.get();
        service.setRecognitionPaused(true);
        assertEquals(epoch, service.epoch.get());
        CaptureService.running = false;
        service.setRecognitionPaused(false);
        assertFalse(CaptureService.paused);
        assertEquals(epoch, service.epoch.get());
        CaptureService.running = true;

        // Unforced session snapshots are written at most once a second.
        CaptureService.stats.recordRejection(SystemClock.elapsedRealtime(), "页面确认", "WAIT");
        service.saveLastSessionSnapshot(false);
        long saved = service.lastSaveMs;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        service.saveLastSessionSnapshot(false);
        assertEquals(saved, service.lastSaveMs);
        service.saveLastSessionSnapshot(true);
        assertEquals(saved + 500, service.lastSaveMs);

        // After destroy only the final stopped state reaches the state file.
        File state = new File(service.getFilesDir(), "latest-capture-state.json");
        controller.destroy();
        Host.waitUntil(() -> read(state).contains("\"stopped\": true"), 20_000);
        service.writeJsonFile("latest-capture-state", new JSONObject().put("phase", "late"));
        Thread.sleep(200);
        assertFalse(read(state).contains("late"));
    }

    @Test
    public void intentsWithoutARunningSessionStopTheService() throws Exception {
        String[] actions = {"PERFORMANCE", "OVERLAY", "ASSISTANT_FOREGROUND", "FLOATING_BALL", "PREFERENCES"};
        for (String action : actions) {
            running();
            CaptureService.running = false;
            send(PACKAGE + action);
            assertTrue(action, shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
        running();
        // A restart without an intent is treated as a stop.
        controller.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
