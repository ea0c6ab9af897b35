package app.core;

import static app.core.AccountJobsTest.find;
import static app.core.AccountJobsTest.latest;
import static app.core.AccountJobsTest.offMain;
import static app.core.AccountJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.cymetia.recognition.prototype.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import support.Host;

/** The profile card and editor of page 5, and another player's card. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    MainActivity activity;
    AuthManager auth;
    String phone;

    @Before
    public void start() throws Exception {
        Host.backend();
        AuthManager.instance = null;
        DeviceKeyManager.instance = null;
        RuntimeEnvironment.getApplication().getSharedPreferences("assistant_ui", Context.MODE_PRIVATE).edit().putInt("page", 5).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        auth = AuthManager.getInstance(activity);
        phone = AccountJobsTest.newPhone();
        offMain(() -> {
            auth.registerAndLogin(phone, "secret-123");
            return null;
        });
        activity.view.setPage(5);
    }

    View screen() {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void editsNicknameAvatarTagsAndGameIdFromTheCard() throws Exception {
        // The card loads the signed-in player's profile: the server's default nickname, no game id yet.
        String nickname = "玩家" + phone.substring(7);
        Host.waitUntil(() -> find(screen(), nickname) != null && find(screen(), "未填写") != null, 20_000);
        find(screen(), "我的约队资料").performClick();
        Host.waitUntil(() -> latest().isShowing() && find(latest().getWindow().getDecorView(), "编辑昵称") != null, 20_000);
        AlertDialog editor = latest();
        View form = editor.getWindow().getDecorView();
        AccountJobsTest.fill(editor, "编辑昵称", "夜行_猎手");
        find(form, "选择头像露娜").performClick();
        ProfileDialogController controller = activity.view.scanController.profileStore;
        controller.tagsField.setText("跑刀鼠鼠，贪吃鬼, 跑刀鼠鼠");
        controller.gameIdField.setText("夜猫");
        AccountJobsTest.fill(editor, "编辑游戏ID输入", "DL-20240517");
        ((CheckBox) find(form, "展示游戏ID")).setChecked(false);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> !editor.isShowing(), 20_000);
        assertEquals("资料已保存", ShadowToast.getTextOfLatestToast());
        JSONObject saved = offMain(() -> auth.callAuthorized(auth.state.accountId, "GET", "/api/v1/me/profile", null, new RequestCanceller()));
        assertEquals("夜行_猎手", saved.getString("nickname"));
        assertEquals("op_luna", saved.getString("avatar_id"));
        assertEquals("[\"跑刀鼠鼠\",\"贪吃鬼\"]", saved.getJSONArray("identity_tags").toString());
        assertEquals("[\"夜猫\"]", saved.getJSONArray("custom_identity_tags").toString());
        assertEquals("DL-20240517", saved.getString("game_id"));
        assertFalse(saved.getBoolean("show_game_id"));
        // The card shows the saved profile, and the game id can be copied from it.
        activity.view.setPage(5);
        Host.waitUntil(() -> find(screen(), "夜行_猎手") != null && find(screen(), "DL-20240517") != null, 20_000);
        assertTrue(texts(screen()).contains("跑刀鼠鼠，贪吃鬼"));
        assertTrue(texts(screen()).contains("已隐藏"));
        find(screen(), "复制游戏ID").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("DL-20240517", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void showsAnotherPlayersCard() throws Exception {
        JSONObject other = new JSONObject().put("user_id", java.util.UUID.randomUUID().toString())
                .put("nickname", "红狼本狼").put("avatar_id", "op_dwolf")
                .put("identity_tags", new org.json.JSONArray().put("欧美猛攻")).put("game_id", "RW-1");
        new PlayerProfileHelper(activity).showPlayerProfile(other);
        AlertDialog card = latest();
        View body = card.getWindow().getDecorView();
        assertTrue(card.isShowing());
        assertTrue(texts(body).contains("红狼本狼"));
        assertTrue(texts(body).contains("欧美猛攻"));
        assertTrue(texts(body).contains("游戏 ID：RW-1"));
        card.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.waitUntil(() -> !card.isShowing(), 20_000);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("RW-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A player who keeps the game id private gets no copy button.
        new PlayerProfileHelper(activity).showPlayerProfile(other.put("game_id", ""));
        assertTrue(texts(latest().getWindow().getDecorView()).contains("对方未公开游戏 ID"));
        assertFalse(latest().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
    }
}
