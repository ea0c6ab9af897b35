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

    static MainActivity openTasks() {
        RuntimeEnvironment.getApplication().getSharedPreferences("assistant_ui", Context.MODE_PRIVATE)
                .edit().putInt("page", 9).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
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

    @Test
    public void marksAGoalAndTheCloudKeepsIt() throws Exception {
        Host.backend();
        login(phone());
        MainActivity activity = openTasks();
        SeasonTaskPanel panel = activity.view.scanController;
        Host.waitUntil(() -> "云端进度已读取".equals(panel.taskStore.statusText), 15_000);
        View root = panel.container;
        assertTrue(shows(root, "侦察前哨"));
        find(root, "任务 s1-recon:t1").performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        CheckBox goal = (CheckBox) find(root, "任务目标 994d1dfe-7b4e-5704-a793-ba0d32fb9ff6");
        assertNotNull(goal);
        goal.performClick();
        Host.waitUntil(() -> shows(panel.container, "已保存，切换设备仍可继续")
                && ((java.util.Map<?, ?>) panel.taskStore.progressStore.pending).isEmpty(), 15_000);
        JSONObject cloud = background(() -> AuthManager.getInstance(activity).callAuthorized(
                AuthManager.getInstance(activity).state.accountId, "GET",
                "/api/v1/me/season-progress?catalog_id=s7-sample", null, new RequestCanceller()));
        assertEquals(cloud.toString(), true, cloud.getJSONArray("items").toString().contains(
                "\"goal_id\":\"994d1dfe-7b4e-5704-a793-ba0d32fb9ff6\",\"completed\":true"));
    }
}
