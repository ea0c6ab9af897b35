package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.cymetia.recognition.prototype.CaptureService;
import com.cymetia.recognition.prototype.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import support.Host;
import support.Ui;

/** The settings pages, news, feedback and the update check, from the main screen as a user works them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainScreen screen;

    @Before
    public void start() {
        Host.backend();
        // Each test starts logged out, whatever an earlier one left.
        AuthManager.getInstance(RuntimeEnvironment.getApplication()).resetSession();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        screen = activity.view;
    }

    @After
    public void reset() {
        CaptureService.running = false;
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private static SharedPreferences capture() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("capture_preferences", Context.MODE_PRIVATE);
    }


    private MainScreen restart(int page, String path) {
        controller.pause().stop().destroy();
        activity.getSharedPreferences("assistant_ui", 0).edit().putInt("page", page).putString("page_path", path).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return screen = activity.view;
    }

    @Test
    public void pageHistoryRules() throws Exception {
        // The saved page is clamped, and a broken or overlong path is dropped.
        assertEquals(9, restart(12, "[5]").currentPage);
        assertEquals(0, restart(-3, "[]").currentPage);
        assertEquals(2, restart(2, "[0,5,x]").currentPage);
        assertEquals(0, ((java.util.ArrayDeque<?>) screen.pageHistory.owner).size());
        // With no path, page 2 goes back to 我的 and the style pages to 识别.
        screen.handleBack();
        assertEquals(5, screen.currentPage);
        assertEquals(7, restart(7, "[" + "6,".repeat(16) + "6]").currentPage);
        assertEquals(0, ((java.util.ArrayDeque<?>) screen.pageHistory.owner).size());
        screen.handleBack();
        assertEquals(0, screen.currentPage);

        // The path keeps the last 16 pages and is saved with each step; a tab page clears it.
        for (int i = 0; i < 10; i++) {
            screen.setPage(6);
            screen.setPage(8);
        }
        org.json.JSONArray saved = new org.json.JSONArray(screen.prefs.prefs.getString("page_path", ""));
        assertEquals(16, saved.length());
        assertEquals(6, saved.getInt(15));
        assertTrue(Ui.find(root(), "识别").isSelected());
        screen.setPage(4);
        assertEquals("[]", screen.prefs.prefs.getString("page_path", ""));
    }

    @Test
    public void launchTheGame() {
        Ui.click(root(), "一键启动游戏");
        assertEquals("未找到三角洲行动，请先安装游戏。", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.tencent.tmgp.dfm");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.tencent.tmgp.dfm";
        info.activityInfo.name = "com.tencent.tmgp.dfm.Game";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(main, info);
        Ui.click(root(), "一键启动游戏");
        assertEquals("com.tencent.tmgp.dfm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void labelStyleReachesTheCaptureService() {
        ShadowActivity shadow = shadowOf(activity);
        CaptureService.running = true;
        Ui.click(root(), "标注样式");
        assertEquals(6, screen.currentPage);
        boolean names = capture().getBoolean("label_names", true);
        Ui.click(root(), "显示物品名称");
        assertEquals(!names, capture().getBoolean("label_names", names));
        assertEquals("com.cymetia.recognition.prototype.PREFERENCES", shadow.getNextStartedService().getAction());

        SeekBar font = (SeekBar) Ui.find(root(), "标注字号");
        shadowOf(font).getOnSeekBarChangeListener().onProgressChanged(font, 4, true);
        assertEquals(14, capture().getInt("label_font", 0));
        assertTrue(Ui.shows(root(), "标注字号  ·  14"));
        assertTrue(screen.samplePreview != null && screen.samplePreview.getParent() != null);
    }

    @Test
    public void recognitionSettingsAndTheFloatingBallPermission() {
        ShadowActivity shadow = shadowOf(activity);
        screen.setPage(5);
        Ui.click(root(), "识别设置");
        assertEquals(7, screen.currentPage);
        boolean warehouse = capture().getBoolean("warehouse_enabled", true);
        Ui.click(root(), "仓库识别");
        assertEquals(!warehouse, capture().getBoolean("warehouse_enabled", warehouse));

        // Without the overlay permission the ball stays off and the system settings open.
        ShadowSettings.setCanDrawOverlays(false);
        capture().edit().putBoolean("floating_window_enabled", false).commit();
        screen.setPage(7);
        Ui.click(root(), "悬浮球");
        assertFalse(capture().getBoolean("floating_window_enabled", true));
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadow.getNextStartedActivity().getAction());
        assertFalse(((Switch) Ui.find(root(), "悬浮球")).isChecked());

        ShadowSettings.setCanDrawOverlays(true);
        CaptureService.running = true;
        Ui.click(root(), "悬浮球");
        assertTrue(capture().getBoolean("floating_window_enabled", false));
        assertEquals("com.cymetia.recognition.prototype.FLOATING_BALL", shadow.getNextStartedService().getAction());
    }

    @Test
    public void priceDisplayColoursOffsetsAndReset() {
        Ui.click(root(), "价格显示");
        assertEquals(8, screen.currentPage);
        Ui.click(root(), "显示价格");
        assertFalse(capture().getBoolean("label_prices", true));
        Ui.click(root(), "价格水平偏移增加");
        Ui.click(root(), "价格水平偏移增加");
        Ui.click(root(), "价格垂直偏移减少");
        assertEquals(2, capture().getInt("price_offset_x", 0));
        assertEquals(-1, capture().getInt("price_offset_y", 0));
        assertTrue(Ui.shows(root(), "2 像素"));

        Ui.click(root(), "价格颜色 " + ColorScheme.LABELS[0]);
        ShadowLooper.idleMainLooper();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View content = editor.getWindow().getDecorView();
        EditText hex = (EditText) Ui.find(content, "价格颜色代码");
        assertEquals(ColorScheme.toHex(ColorScheme.DEFAULT_COLORS[0]), hex.getText().toString());
        // An incomplete code keeps the editor open and stores nothing.
        hex.setText("#1234");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(editor.isShowing());
        assertFalse(capture().contains("price_blue"));
        hex.setText("#112233");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(editor.isShowing());
        assertEquals(0xFF112233, capture().getInt("price_blue", 0));
        assertTrue(Ui.shows(root(), ColorScheme.toHex(0xFF112233)));

        Ui.click(root(), "恢复默认价格设置");
        assertFalse(capture().contains("price_blue"));
        assertFalse(capture().contains("price_offset_x"));
        assertFalse(capture().contains("label_prices"));
        assertTrue(((Switch) Ui.find(root(), "显示价格")).isChecked());
    }

    @Test
    public void statisticsConsentAndTheUpdateCheck() throws Exception {
        screen.setPage(2);
        SettingsRepository repository = SettingsRepository.getInstance(activity);
        Switch consent = (Switch) Ui.find(root(), "帮助改进识别稳定性");
        boolean before = repository.tracker.config.allowsCollection();
        assertEquals(before, consent.isChecked());
        consent.performClick();
        assertEquals(!before, repository.tracker.config.allowsCollection());

        // The update feed is refused here by the app's own integrity check.
        Ui.click(root(), "当前版本");
        Ui.awaitMessage("未能取得有效的安卓更新信息，请稍后重试。");
        assertEquals("更新暂不可用", Ui.dialogTitle());
        assertFalse(screen.checkingUpdate);
        assertTrue(Ui.shows(root(), "m1.3.3 · 检查更新"));
    }

    @Test
    public void updateChecksAreThrottled() throws Exception {
        // The start's own automatic check fails quietly and sets a one-minute pause.
        Host.waitUntil(() -> !screen.checkingUpdate && screen.lock.firstSeen >= 0, 15000);
        assertEquals("", Ui.dialogMessage());
        screen.checkUpdate(false);
        assertFalse(screen.checkingUpdate);

        // A manual check goes ahead; pressing again meanwhile only says to wait.
        screen.setPage(2);
        Ui.click(root(), "当前版本");
        assertTrue(screen.checkingUpdate);
        Ui.click(root(), "当前版本");
        assertEquals("正在处理更新，请稍候。", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Ui.awaitMessage("未能取得有效的安卓更新信息");

        // After the pause the automatic check runs again, unless automatic checks are off.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(61));
        screen.autoUpdateEnabled = false;
        screen.checkUpdate(false);
        assertFalse(screen.checkingUpdate);
        screen.autoUpdateEnabled = true;
        screen.checkUpdate(false);
        assertTrue(screen.checkingUpdate);
        Host.waitUntil(() -> !screen.checkingUpdate, 15000);
    }

    @Test
    public void behindTheFeedCheckTheDownloadIsRefused() throws Exception {
        Host.waitUntil(() -> !screen.checkingUpdate, 15000);
        // What a verified feed with a newer release leaves: a manual check's result with its manifest.
        JSONObject manifest = new JSONObject().put("schema_version", 1).put("platform", "android")
                .put("application_id", activity.getPackageName()).put("version_code", 184).put("version", "m1.3.4")
                .put("size_bytes", 1000).put("download_url", "https://api.pricefeed.example/u.apk")
                .put("sha256", "ab".repeat(32)).put("certificate_sha256", AccountCheck.SIGNER_CERTIFICATE_SHA256)
                .put("notes", "修复若干问题").put("min_sdk", 29)
                .put("issued_at", java.time.Instant.now().minusSeconds(60).toString())
                .put("expires_at", java.time.Instant.now().plusSeconds(86400).toString());
        UpdateManifest2 update = new UpdateManifest2(manifest);
        update.manifestJson = new JSONObject().put("manifest", manifest).toString();
        screen.setPage(2);
        new UpdateCheckTask(screen, false, update, true, false).run();
        assertTrue(Ui.dialogTitle().startsWith("发现新版本"));
        assertEquals("修复若干问题", Ui.dialogMessage());
        assertEquals(View.VISIBLE, screen.updateBadge.getVisibility());
        assertTrue(Ui.shows(root(), "有新版本 " + AccountCheck.formatVersion("m1.3.4") + " · 检查更新"));

        // The download checks the app's integrity first, and that refuses here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.awaitMessage("安装包未通过完整校验或网络中断");
        assertFalse(screen.installingUpdate);
    }

    @Test
    public void announcementsAndUnreadMarks() throws Exception {
        Ui.click(root(), "公告");
        assertEquals(1, screen.currentPage);
        Host.waitUntil(() -> !screen.fetchingNews, 15000);
        assertTrue(Ui.shows(root(), "测试服务已开启"));
        View unread = root();
        assertTrue(Ui.shows(unread, "置顶  ·  " + screen.prefs.getNews().getJSONArray("items")
                .getJSONObject(0).getString("published_at").substring(0, 10) + "  ·  未读"));
        screen.setPage(5);
        assertTrue(Ui.shows(root(), "有未读消息"));

        Ui.click(root(), "公告");
        Ui.click(root(), "测试服务已开启");
        assertEquals("测试服务已开启", Ui.dialogTitle());
        assertFalse(screen.prefs.isUnread(screen.prefs.getNews().getJSONArray("items").getJSONObject(0)));
        screen.setPage(5);
        assertFalse(Ui.shows(root(), "有未读消息"));
    }

    @Test
    public void importantNoticeThenTheDailyShareDialog() throws Exception {
        JSONObject notice = new JSONObject().put("id", "7d3f0c2e-4b1a-4f7e-9c61-2a5b8e0d9f13").put("revision", 2)
                .put("title", "维护通知").put("content", "今晚维护").put("published_at", "2026-01-01T00:00:00Z")
                .put("pinned", false).put("important", true);
        screen.prefs.prefs.edit().putString("news", new JSONObject().put("schema_version", 1)
                .put("items", new org.json.JSONArray().put(notice)).toString())
                .putLong("news_time", System.currentTimeMillis()).commit();
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("重要公告 · 维护通知", Ui.dialogTitle());
        assertEquals(2, screen.prefs.prefs.getInt("prompted_" + notice.getString("id"), 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.prefs.isUnread(notice));

        // Once the notice is closed, the share dialog follows, at most once a day.
        assertEquals("谢谢你，让这个小助手被更多人看见", Ui.dialogTitle());
        assertEquals(LocalDate.now().toString(), screen.prefs.prefs.getString("share_day", ""));
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        share.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(screen.currentDialog);
        assertTrue(share == ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String clip() {
        android.content.ClipboardManager clipboard = RuntimeEnvironment.getApplication()
                .getSystemService(android.content.ClipboardManager.class);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void helpContactsAndSharingTheSite() {
        screen.setPage(5);
        Ui.click(root(), "帮助与反馈");
        assertEquals(3, screen.currentPage);
        Ui.click(root(), "后台被关闭或连接中断怎么办？");
        assertEquals("屏幕采集与后台运行", Ui.dialogTitle());
        // Each contact row copies the value it shows.
        Ui.click(root(), "反馈 QQ 群");
        assertEquals("123456789", clip());
        Ui.click(root(), "微信");
        assertEquals("helper_contact", clip());

        Ui.click(root(), "分享官网");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.helper-site.example"));
        // Without the app, the dialog offers the same link to copy.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Ui.click(root(), "分享官网");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("暂时无法分享到微信", Ui.dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://www.helper-site.example", clip());
    }

    @Test
    public void feedbackSubmission() throws Exception {
        screen.setPage(3);
        // Logged out, submitting asks for the login.
        EditText text = (EditText) Ui.find(root(), "例如：仓库滚动后，某件物品没有显示名称…");
        text.setText("仓库第二页的物品没有名称");
        assertEquals("仓库第二页的物品没有名称", screen.prefs.prefs.getString("draft", ""));
        Ui.click(root(), "提交反馈");
        assertEquals("手机号登录", Ui.dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Host.logIn(activity);
        Ui.click(root(), "提交反馈");
        String submission = screen.prefs.prefs.getString("submission_id", "");
        assertEquals(36, submission.length());
        Ui.awaitMessage("反馈已提交。");
        assertEquals("", screen.prefs.prefs.getString("draft", null));
        assertNull(screen.prefs.prefs.getString("submission_id", null));

        // Too short a text is refused before anything is sent.
        ((EditText) Ui.find(root(), "例如：仓库滚动后，某件物品没有显示名称…")).setText("短");
        Ui.click(root(), "提交反馈");
        assertFalse(screen.prefs.prefs.contains("submission_id"));
    }
}
