package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cymetia.recognition.prototype.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import support.Host;

/** The season task page (tab 任务, page 9), driven from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SeasonTaskJobsTest {

    static String phone() {
        return "139" + String.format("%08d", new Random().nextInt(100_000_000));
    }

    /** Runs network work off the main thread, as the app's own calls require, pumping the main looper. */
    static <T> T background(Callable<T> work) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(work);
        Host.waitUntil(result::isDone, 20_000);
        return result.get();
    }

    static String login(String phone) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return background(() -> {
            AuthManager.getInstance(app).registerAndLogin(phone, "secret123");
            return AuthManager.getInstance(app).state.accountId;
        });
    }

    static org.robolectric.android.controller.ActivityController<MainActivity> started;

    static MainActivity openTasks() {
        RuntimeEnvironment.getApplication().getSharedPreferences("assistant_ui", Context.MODE_PRIVATE)
                .edit().putInt("page", 9).commit();
        started = Robolectric.buildActivity(MainActivity.class).setup();
        return started.get();
    }

    @org.junit.After
    public void leave() {
        leaveActivity();
    }

    static void leaveActivity() {
        if (started != null) started.pause().stop().destroy();
        started = null;
    }

    static View find(View root, String description) {
        List<View> found = new ArrayList<>();
        root.findViewsWithText((ArrayList<View>) found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)
                && root.isShown()) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    static final String CATALOG = "s7-sample";
    static final String G1 = "994d1dfe-7b4e-5704-a793-ba0d32fb9ff6";
    static final String G2 = "2156d9fc-7d70-5541-8279-b838d2912d38";

    static JSONObject cloud(Context context) throws Exception {
        AuthManager auth = AuthManager.getInstance(context);
        return background(() -> auth.callAuthorized(auth.state.accountId, "GET",
                "/api/v1/me/season-progress?catalog_id=" + CATALOG, null, new RequestCanceller()));
    }

    static JSONObject goal(JSONObject progress, String goalId) throws Exception {
        for (int i = 0; i < progress.getJSONArray("items").length(); i++)
            if (goalId.equals(progress.getJSONArray("items").getJSONObject(i).getString("goal_id")))
                return progress.getJSONArray("items").getJSONObject(i);
        throw new AssertionError(goalId);
    }

    /** A second device of the same account: its own installation id, its own session, the app's request call. */
    static void secondDevice(String phone, String goalId, boolean... values) throws Exception {
        background(() -> {
            String token = AccountCheck.sendRequest("POST", "/api/v1/auth/login", null, new JSONObject()
                    .put("login_name", phone).put("password", "secret123")
                    .put("installation_id", java.util.UUID.randomUUID().toString())
                    .put("device_name", "second"), new RequestCanceller()).getString("access_token");
            long revision = goal(AccountCheck.sendRequest("GET", "/api/v1/me/season-progress?catalog_id=" + CATALOG,
                    token, null, new RequestCanceller()), goalId).getLong("revision");
            for (boolean value : values) {
                AccountCheck.sendRequest("POST", "/api/v1/me/season-progress/operations", token, new JSONObject()
                        .put("catalog_id", CATALOG).put("catalog_revision", "2026-12-01.1")
                        .put("operation_id", java.util.UUID.randomUUID().toString())
                        .put("changes", new org.json.JSONArray().put(new JSONObject().put("task_id", "s1-recon:t1")
                                .put("goal_id", goalId).put("completed", value).put("expected_revision", revision++))),
                        new RequestCanceller());
            }
            return null;
        });
    }

    static SeasonTaskPanel syncedPanel() throws Exception {
        MainActivity activity = openTasks();
        SeasonTaskPanel panel = activity.view.scanController;
        Host.waitUntil(() -> "云端进度已读取".equals(panel.taskStore.statusText), 15_000);
        return panel;
    }

    static boolean settled(SeasonTaskPanel panel) {
        return !panel.taskStore.syncScheduled && ((java.util.Map<?, ?>) panel.taskStore.progressStore.pending).isEmpty();
    }

    @Test
    public void keepsTheLocalChoiceInAConflict() throws Exception {
        Host.backend();
        String phone = phone();
        login(phone);
        SeasonTaskPanel panel = syncedPanel();
        find(panel.container, "任务 s1-recon:t1").performClick();
        // Another device of this account ticks the goal and clears it again after this one read the cloud.
        secondDevice(phone, G2, true, false);
        find(panel.container, "任务目标 " + G2).performClick();
        Host.waitUntil(() -> find(panel.container, "处理冲突") != null || shows(panel.container, "处理冲突"), 15_000);
        assertTrue(shows(panel.container, "其他设备已修改，需要处理"));
        assertTrue(shows(panel.container, "存在冲突"));
        findText(panel.container, "处理冲突").performClick();
        android.app.AlertDialog choice = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> settled(panel) && shows(panel.container, "已保存，切换设备仍可继续"), 15_000);
        JSONObject kept = goal(cloud(panel.activity), G2);
        assertEquals(true, kept.getBoolean("completed"));
        assertEquals(3, kept.getLong("revision"));
        assertTrue(((CheckBox) find(panel.container, "任务目标 " + G2)).isChecked());
        // Next time the cloud's value is taken: 采用云端, after the other device ticked the first goal.
        secondDevice(phone, G1, true);
        find(panel.container, "任务目标 " + G1).performClick();
        Host.waitUntil(() -> findText(panel.container, "处理冲突") != null, 15_000);
        findText(panel.container, "处理冲突").performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitUntil(() -> settled(panel) && findText(panel.container, "处理冲突") == null, 15_000);
        assertTrue(((CheckBox) find(panel.container, "任务目标 " + G1)).isChecked());
        assertEquals(1, goal(cloud(panel.activity), G1).getLong("revision"));
        // 刷新 reads the cloud again: the other device's later change shows here.
        secondDevice(phone, G1, false);
        find(panel.container, "返回任务列表").performClick();
        find(panel.container, "刷新进度").performClick();
        Host.waitUntil(() -> shows(panel.container, "• 未完成 · 1 / 3"), 15_000);
    }

    @Test
    public void resubmitsAnOldVersionRecordUnderTheCurrentCatalogue() throws Exception {
        Host.backend();
        String user = login(phone());
        // A change the old version queued under an earlier catalogue revision, still on disk.
        RuntimeEnvironment.getApplication().getSharedPreferences("season_progress_" + user, Context.MODE_PRIVATE)
                .edit().putString("checkpoint", new JSONObject().put("schema", 1).put("account", user)
                        .put("confirmed", new org.json.JSONArray())
                        .put("pending", new org.json.JSONArray().put(new JSONObject().put("id", java.util.UUID.randomUUID().toString())
                                .put("key", new TaskRef("df", CATALOG, "s7", "s1-recon:t1", G1).toKey()).put("completed", true).put("expected_revision", 0)
                                .put("catalog_revision", "2026-11-01.1").put("conflict", false))).toString()).commit();
        MainActivity activity = openTasks();
        SeasonTaskPanel panel = activity.view.scanController;
        // A sync under way shows 正在同步… for a moment; the migration message follows it.
        Host.waitUntil(() -> findText(panel.container, "处理旧版待同步记录") != null
                && "任务资料已更新，待同步记录需要确认迁移。".equals(panel.taskStore.statusText), 15_000);
        findText(panel.container, "处理旧版待同步记录").performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> settled(panel) && "云端进度已读取".equals(panel.taskStore.statusText), 15_000);
        assertEquals(null, findText(panel.container, "处理旧版待同步记录"));
        assertEquals(true, goal(cloud(activity), G1).getBoolean("completed"));
    }

    static View findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void marksAGoalAndTheCloudKeepsIt() throws Exception {
        Host.backend();
        login(phone());
        SeasonTaskPanel panel = syncedPanel();
        View root = panel.container;
        // Stage tabs: stage two lists its own tasks only.
        find(root, "任务阶段2").performClick();
        assertTrue(shows(root, "小队行动") && !shows(root, "侦察前哨"));
        find(root, "任务阶段1").performClick();
        // Group picker: the support group alone.
        android.widget.Spinner groups = (android.widget.Spinner) find(root, "独立任务组");
        assertEquals("后勤准备 · 支线", groups.getAdapter().getItem(2));
        groups.setSelection(2);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(shows(root, "第一次制造") && !shows(root, "侦察前哨"));
        // The whole task at once: 标记完成.
        find(root, "任务 s1-craft:t1").performClick();
        assertTrue(shows(root, "在特勤处任意工位完成一次制造。") || shows(root, "领取一次制造产出"));
        find(root, "标记整项完成").performClick();
        Host.waitUntil(() -> settled(panel) && find(panel.container, "取消整项完成") != null, 15_000);
        assertTrue(goal(cloud(panel.activity), "1a1b3138-ebeb-5b92-9304-f4566715df7a").getBoolean("completed"));
        find(root, "返回任务列表").performClick();
        assertTrue(shows(root, "已完成 · 1 / 1"));
        // One goal box of another task.
        groups = (android.widget.Spinner) find(root, "独立任务组");
        groups.setSelection(0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        find(root, "任务 s1-recon:t1").performClick();
        CheckBox goal = (CheckBox) find(root, "任务目标 " + G1);
        goal.performClick();
        Host.waitUntil(() -> settled(panel) && shows(panel.container, "已保存，切换设备仍可继续"), 15_000);
        JSONObject cloud = goal(cloud(panel.activity), G1);
        assertTrue(cloud.getBoolean("completed"));
        assertEquals(1, cloud.getLong("revision"));
        assertTrue(shows(root, "1 / 3"));
    }

    @Test
    public void signedOutShowsTheCatalogueAndSignsInFromThePage() throws Exception {
        Host.backend();
        String phone = phone();
        String user = login(phone);
        background(() -> AuthManager.getInstance(RuntimeEnvironment.getApplication()).resetSession());
        MainActivity activity = openTasks();
        SeasonTaskPanel panel = activity.view.scanController;
        View root = panel.container;
        Host.waitUntil(() -> panel.taskStore.session != null && shows(root, "侦察前哨"), 15_000);
        assertTrue(shows(root, "登录后同步进度"));
        assertTrue(shows(root, "— / 3"));
        // The source link opens the catalogue's page.
        findText(root, "任务资料：三角洲小涛查 · 请以游戏内为准").performClick();
        android.content.Intent view = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.yunmaku.com/season-tasks", view.getDataString());
        // Goals can't be ticked before the cloud progress is read.
        find(root, "任务 s1-recon:t1").performClick();
        assertTrue(!find(root, "任务目标 " + G1).isEnabled());
        find(root, "返回任务列表").performClick();
        // 登录 on the page opens the sign-in; after it the page reads the cloud progress.
        findText(root, "登录").performClick();
        android.app.AlertDialog signIn = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        View form = signIn.getWindow().getDecorView();
        ((android.widget.EditText) find(form, "登录手机号")).setText(phone);
        ((android.widget.EditText) find(form, "登录密码")).setText("secret123");
        // The refresh that the sign-in's reset posts runs while the sign-in completes: the sign-in
        // waits until that refresh renders (bindUser read the signed-out account), and the render
        // waits for the sign-in, before start() reads the account again.
        AuthManager auth = AuthManager.getInstance(activity);
        java.util.concurrent.CountDownLatch rendering = new java.util.concurrent.CountDownLatch(1);
        Runnable holdSignIn = () -> {
            try {
                if (!auth.state.loggedIn) rendering.await(15, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        auth.listeners.add(holdSignIn);
        ((ViewGroup) root).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) {}
            @Override public void onChildViewRemoved(View parent, View child) {
                if (rendering.getCount() == 0) return;
                rendering.countDown();
                for (long end = System.currentTimeMillis() + 15_000; !auth.state.loggedIn
                        && System.currentTimeMillis() < end; ) Thread.onSpinWait();
            }
        });
        signIn.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> "云端进度已读取".equals(panel.taskStore.statusText) && panel.taskStore.progressStore != null, 15_000);
        auth.listeners.remove(holdSignIn);
        assertEquals(user, auth.state.accountId);
        Host.waitUntil(() -> shows(panel.container, "进度随账号同步") && shows(panel.container, "0 / 3"), 20_000);
        // 资料: this player's own card from the cloud.
        find(panel.container, "我的约队资料").performClick();
        Host.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "编辑昵称") != null, 15_000);
        assertEquals("玩家" + phone.substring(7), ((android.widget.EditText) find(org.robolectric.shadows.ShadowDialog
                .getLatestDialog().getWindow().getDecorView(), "编辑昵称")).getText().toString());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // Leaving the page stops the sync and the chat.
        find(activity.getWindow().getDecorView(), "识别").performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(!panel.active && !panel.taskStore.running && !panel.chatController.running);
    }
}
