package price.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.core.AuthManager;
import app.core.PriceSyncManager;
import com.cymetia.recognition.prototype.MainActivity;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import support.Host;
import support.Screen;

/** 公告 (validateNews) and 帮助与反馈 → 提交反馈 (submitFeedback) against the server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndNewsJobTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        PriceSyncManager.instance = null;
        AuthManager.instance = null;
    }

    @Test
    public void announcementsAndFeedbackReachTheServer() throws Exception {
        Host.backend();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // 我的 → 公告: fetched, checked and listed.
        Screen.click(root, "我的");
        Screen.click(root, "公告");
        Host.waitUntil(() -> Screen.findText(root, "线上公告 · 与 PC 端共用公告源") != null, 20_000);
        assertTrue(Screen.texts(root).contains("测试服务已开启"));
        assertEquals(1, new JSONObject(activity.getSharedPreferences("assistant_ui", 0).getString("news", "")).getJSONArray("items").length());

        // Signed in (the account's own job), then 帮助与反馈 → 提交反馈.
        AuthManager auth = AuthManager.getInstance(activity);
        Thread login = new Thread(() -> {
            try {
                auth.registerAndLogin("139" + (10_000_000 + new java.util.Random().nextInt(90_000_000)), "secret-123");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        login.start();
        login.join(20_000);
        Host.waitUntil(() -> auth.state.loggedIn, 20_000);
        Screen.click(root, "我的");
        Screen.click(root, "帮助与反馈");
        Screen.find(root, EditText.class).setText("仓库滚动后，某件物品没有显示名称");
        Screen.click(root, "提交反馈");
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20_000);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("反馈已提交。", org.robolectric.Shadows.shadowOf(result).getMessage().toString());
        assertEquals("", activity.getSharedPreferences("assistant_ui", 0).getString("draft", "?"));
    }

    private static void fails(String code, org.junit.function.ThrowingRunnable action) {
        assertEquals(code, assertThrows(IOException.class, action).getMessage());
    }

    private static JSONObject news(int count) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < count; i++)
            items.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("revision", 1).put("title", "t")
                    .put("content", "c").put("published_at", "2026-12-16T10:00:00Z"));
        return new JSONObject().put("schema_version", 1).put("items", items);
    }

    @Test
    public void newsAndFeedbackRules() throws Exception {
        PriceFeedVerifier.validateNews(news(100));
        fails("too_many_news", () -> PriceFeedVerifier.validateNews(news(101)));
        fails("unsupported_news", () -> PriceFeedVerifier.validateNews(news(1).put("schema_version", 2)));
        JSONObject zero = news(1);
        zero.getJSONArray("items").getJSONObject(0).put("revision", 0);
        fails("invalid_news", () -> PriceFeedVerifier.validateNews(zero));
        JSONObject longTitle = news(1);
        longTitle.getJSONArray("items").getJSONObject(0).put("title", "t".repeat(501));
        fails("invalid_news", () -> PriceFeedVerifier.validateNews(longTitle));
        JSONObject badId = news(1);
        badId.getJSONArray("items").getJSONObject(0).put("id", "not-a-uuid");
        assertThrows(IllegalArgumentException.class, () -> PriceFeedVerifier.validateNews(badId));

        // Feedback: a token that is not blank, 5..2000 code points after trimming, checked before sending.
        PriceFeedVerifier feedback = new PriceFeedVerifier(3, false);
        JSONObject request = new JSONObject().put("submission_id", UUID.randomUUID().toString())
                .put("category", "bug").put("message", "五个字符呀").put("client_version", "m1.3.3");
        fails("login_required", () -> feedback.submitFeedback(null, request));
        fails("login_required", () -> feedback.submitFeedback(" \t", request));
        fails("invalid_feedback", () -> feedback.submitFeedback("token", new JSONObject(request.toString()).put("message", "  四个字 ")));
        fails("invalid_feedback", () -> feedback.submitFeedback("token", new JSONObject(request.toString()).put("message", "x".repeat(2001))));
        assertThrows(IllegalArgumentException.class,
                () -> feedback.submitFeedback("token", new JSONObject(request.toString()).put("submission_id", "x")));
    }
}
