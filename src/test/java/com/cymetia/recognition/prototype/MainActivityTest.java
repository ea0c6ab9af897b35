package com.cymetia.recognition.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.core.ActivityUpdateTask;
import app.core.AuthManager;
import app.core.CaptureSpeed;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import support.Host;
import support.Ui;

/** The shell, the recognition start and the document jobs, driven from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        Host.backend();
        // Each test starts logged out, whatever an earlier one left.
        AuthManager.getInstance(RuntimeEnvironment.getApplication()).resetSession();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void reset() {
        CaptureService.running = false;
        CaptureService.paused = false;
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private Context app() {
        return RuntimeEnvironment.getApplication();
    }


    @Test
    public void tabsPagesBackAndTheSavedPath() {
        assertEquals(0, activity.view.currentPage);
        Ui.click(root(), "我的");
        assertEquals(5, activity.view.currentPage);
        Ui.click(root(), "权限与更新");
        assertEquals(2, activity.view.currentPage);
        Ui.click(root(), "返回");
        assertEquals(5, activity.view.currentPage);
        Ui.click(root(), "标注样式");
        assertEquals(6, activity.view.currentPage);
        Ui.click(root(), "价格显示");
        assertEquals(8, activity.view.currentPage);

        // A new start restores page 8 with its way back through 6 and 5.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals(8, activity.view.currentPage);
        activity.onBackPressed();
        assertEquals(6, activity.view.currentPage);
        activity.onBackPressed();
        assertEquals(5, activity.view.currentPage);
        // A tab page has no path: back goes home, and back at home leaves the app.
        activity.onBackPressed();
        assertEquals(0, activity.view.currentPage);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startAsLoggedInUserEndsInTheEntitlementRefusal() throws Exception {
        // Logged out, the start asks for the login first.
        Ui.click(root(), "登录并开始");
        assertEquals("手机号登录", Ui.dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Host.logIn(app());
        activity.view.refresh();
        Ui.click(root(), "▶ 开始识别");
        assertTrue(activity.startInProgress);
        Ui.awaitMessage("未能取得有效识别授权，请检查账号授权和网络后重试。");
        assertFalse(activity.startInProgress);
        assertFalse(activity.captureFlow.isActive());
        assertTrue(Ui.shows(root(), "▶ 开始识别"));
    }

    @Test
    @Config(shadows = device.ShadowScreenProjectionManager.class)
    public void behindTheEntitlementCheckTheOverlayAndConsentStepsStartTheService() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowSettings.setCanDrawOverlays(false);
        // What a passed entitlement and model check hands back to the activity.
        activity.startInProgress = true;
        new ActivityUpdateTask(activity, activity.requestSerial, null, 2).run();
        assertFalse(activity.startInProgress);
        assertEquals(MainActivity.StartFlow.OVERLAY, activity.captureFlow.step);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadow.getNextStartedActivity().getAction());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(Ui.shows(root(), "取消开始"));

        // Back from the system settings with the permission: the ticker asks for the capture consent.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SCREEN_CAPTURE, consent.requestCode);

        // A refused consent ends the start with a message.
        shadow.receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("未获得屏幕采集授权。", Ui.dialogMessage());
        assertFalse(activity.captureFlow.isActive());

        activity.resumeStartFlow();
        consent = shadow.getNextStartedActivityForResult();
        Intent granted = new Intent("granted");
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, granted);
        Intent start = shadow.getNextStartedService();
        assertEquals("com.cymetia.recognition.prototype.START", start.getAction());
        assertEquals(Activity.RESULT_OK, start.getIntExtra("projection_result_code", 0));
        assertEquals("granted", ((Intent) start.getParcelableExtra("projection_result_data")).getAction());
        assertEquals("首页开始识别", start.getStringExtra("capture_start_origin"));
        assertEquals(MainActivity.StartFlow.STARTING, activity.captureFlow.step);

        // The service reports running: the flow is complete. A stale entitlement result is dropped.
        CaptureService.running = true;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.captureFlow.isComplete());
        new ActivityUpdateTask(activity, activity.requestSerial - 1, "x", 2).run();
        assertTrue(activity.captureFlow.isComplete());
    }

    @Test
    public void stopAndResumeARunningCapture() {
        ShadowActivity shadow = shadowOf(activity);
        CaptureService.running = true;
        CaptureService.paused = true;
        activity.view.refreshState(true, false);
        assertTrue(Ui.shows(root(), "识别已关闭"));
        Ui.click(root(), "▶  继续识别");
        assertEquals("com.cymetia.recognition.prototype.RESUME", shadow.getNextStartedService().getAction());

        CaptureService.paused = false;
        activity.view.refreshState(true, false);
        assertTrue(Ui.shows(root(), "识别已开启"));
        Ui.click(root(), "■  停止识别");
        assertEquals("com.cymetia.recognition.prototype.STOP", shadow.getNextStartedService().getAction());
    }

    @Test
    public void speedAndInferenceModeReachTheCaptureStore() {
        Ui.click(root(), "慢速");
        assertEquals(CaptureSpeed.SLOW.level, app().getSharedPreferences("capture_preferences", 0)
                .getInt("recognition_performance_mode", -1));
        Ui.click(root(), "GPU");
        assertEquals("gpu", app().getSharedPreferences("capture_preferences", 0).getString("inference_mode", ""));
        assertEquals("推理方式已保存，下次开始识别时生效。", Ui.dialogMessage());
    }

    private Uri pick(String label, String action, String name) throws Exception {
        Ui.Documents.dir = folder.getRoot();
        Robolectric.setupContentProvider(Ui.Documents.class, "test.documents");
        Ui.click(root(), label);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        File file = new File(folder.getRoot(), name);
        if (!file.exists()) file.createNewFile();
        Uri uri = Uri.parse("content://test.documents/" + name);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    @Test
    public void exportThenImportDisplaySettings() throws Exception {
        activity.view.setPage(2);
        app().getSharedPreferences("capture_preferences", 0).edit().putInt("label_font", 15).commit();
        pick("导出显示设置", Intent.ACTION_CREATE_DOCUMENT, "settings.json");
        Ui.awaitMessage("显示设置已导出");
        File file = new File(folder.getRoot(), "settings.json");
        JSONObject exported = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("deltaloot-android-settings", exported.getString("type"));
        assertEquals(15, exported.getJSONObject("settings").getInt("label_font"));

        app().getSharedPreferences("capture_preferences", 0).edit().putInt("label_font", 11).commit();
        pick("导入显示设置", Intent.ACTION_OPEN_DOCUMENT, "settings.json");
        Host.waitUntil(() -> "导入显示设置".equals(Ui.dialogTitle()), 20_000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.awaitMessage("显示设置已导入。");
        assertEquals(15, app().getSharedPreferences("capture_preferences", 0).getInt("label_font", 0));

        // A file that is not a settings file is refused and changes nothing.
        Files.write(new File(folder.getRoot(), "other.json").toPath(), "{\"type\":\"x\"}".getBytes(StandardCharsets.UTF_8));
        pick("导入显示设置", Intent.ACTION_OPEN_DOCUMENT, "other.json");
        Ui.awaitMessage("无法处理此设置文件");
        assertEquals(15, app().getSharedPreferences("capture_preferences", 0).getInt("label_font", 0));
    }

    @Test
    public void onlyTheLatestDocumentJobReports() throws Exception {
        activity.view.setPage(2);
        int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        // A second pick before the first reported: the first one's result is dropped.
        pick("导出显示设置", Intent.ACTION_CREATE_DOCUMENT, "first.json");
        pick("导出显示设置", Intent.ACTION_CREATE_DOCUMENT, "second.json");
        Ui.awaitMessage("显示设置已导出");
        Host.waitUntil(() -> activity.documentSession.task.isDone(), 20_000);
        ShadowLooper.idleMainLooper();
        assertEquals(shown + 1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        assertTrue(new File(folder.getRoot(), "second.json").length() > 0);
    }

    @Test
    public void diagnosticsExport() throws Exception {
        activity.view.setPage(3);
        pick("导出本机诊断信息", Intent.ACTION_CREATE_DOCUMENT, "diagnostics.txt");
        File file = new File(folder.getRoot(), "diagnostics.txt");
        Host.waitUntil(() -> file.length() > 0, 20_000);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("游戏识别助手 · 本机诊断"));
    }
}
