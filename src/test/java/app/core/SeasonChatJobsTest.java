package app.core;

import static app.core.SeasonTaskJobsTest.background;
import static app.core.SeasonTaskJobsTest.find;
import static app.core.SeasonTaskJobsTest.findText;
import static app.core.SeasonTaskJobsTest.login;
import static app.core.SeasonTaskJobsTest.phone;
import static app.core.SeasonTaskJobsTest.shows;
import static app.core.SeasonTaskJobsTest.syncedPanel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import support.Host;

/** Season chat in a task's room, with a second player on another device, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SeasonChatJobsTest {
    static final String ROOM = "room-s1-recon-t1-mobile";

    /** Another player: own account and device, talking through the app's request call. */
    static final class Peer {
        final String nickname;
        String token;
        String id;
        final String connection = UUID.randomUUID().toString();
        long sequence;

        Peer(String phone) throws Exception {
            nickname = "玩家" + phone.substring(7);
            background(() -> {
                id = AccountCheck.sendRequest("POST", "/api/v1/auth/register", null, new JSONObject()
                        .put("login_name", phone).put("password", "secret123")
                        .put("agreement_version", "android-privacy-v1"), new RequestCanceller()).getString("user_id");
                token = AccountCheck.sendRequest("POST", "/api/v1/auth/login", null, new JSONObject()
                        .put("login_name", phone).put("password", "secret123")
                        .put("installation_id", UUID.randomUUID().toString()).put("device_name", "peer"),
                        new RequestCanceller()).getString("access_token");
                return null;
            });
        }

        JSONObject pulse(String room) throws Exception {
            return background(() -> AccountCheck.sendRequest("POST", "/api/v1/season-chat/pulse?profile_platform=mobile",
                    token, new JSONObject().put("connection_id", connection).put("sequence", ++sequence)
                            .put("room_id", room == null ? JSONObject.NULL : room), new RequestCanceller()));
        }

        void say(String room, String text, String... mentions) throws Exception {
            background(() -> AccountCheck.sendRequest("POST", "/api/v1/season-chat/messages", token, new JSONObject()
                    .put("connection_id", connection).put("sequence", sequence).put("room_id", room)
                    .put("client_message_id", UUID.randomUUID().toString()).put("text", text)
                    .put("mention_ids", new JSONArray(mentions)), new RequestCanceller()));
        }
    }

    /** Lets the main looper's clock run on, so the chat's timed pulse comes due. */
    static void runClockUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met");
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    static void enterRoom(SeasonTaskPanel panel) throws Exception {
        find(panel.container, "任务 s1-recon:t1").performClick();
        find(panel.container, "进入任务聊天室").performClick();
        Dialog team = ShadowDialog.getLatestDialog();
        findText(team.getWindow().getDecorView(), "手游约队").performClick();
        Host.waitUntil(() -> panel.chatView != null && panel.chatController.lastResult != null, 15_000);
    }

    static JSONArray mentionsOf(JSONObject pulse) throws Exception {
        return pulse.getJSONArray("mentions");
    }

    @After
    public void leave() {
        SeasonTaskJobsTest.leaveActivity();
    }

    @Test
    public void talksAndMentionsAcrossTwoPlayers() throws Exception {
        Host.backend();
        Peer peer = new Peer(phone());
        String me = login(phone());
        SeasonTaskPanel panel = syncedPanel();
        peer.pulse(ROOM);
        enterRoom(panel);
        Host.waitUntil(() -> shows(panel.container, "房间成员 · 2 人"), 15_000);
        // @ picker: the other player, then the text, then 发送.
        find(panel.container, "@玩家").performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] labels = org.robolectric.Shadows.shadowOf(picker).getItems();
        int index = 0;
        while (!labels[index].toString().startsWith(peer.nickname)) index++;
        org.robolectric.Shadows.shadowOf(picker).clickOnItem(index);
        assertEquals("@" + peer.nickname + " ", panel.chatView.inputField.getText().toString());
        panel.chatView.inputField.append("一起撤离");
        panel.chatView.sendButton.performClick();
        // Sent once the pending message is cleared (a later pulse may already say 聊天室已连接).
        Host.waitUntil(() -> panel.chatController.pendingSend == null
                && panel.chatView.inputField.getText().length() == 0, 15_000);
        JSONArray received = mentionsOf(peer.pulse(ROOM));
        assertEquals(1, received.length());
        assertEquals("@" + peer.nickname + " 一起撤离", received.getJSONObject(0).getJSONObject("message").getString("text"));
        // The pulse every 2 s brings the other player's reply, which @-mentions this one.
        peer.say(ROOM, "收到 @我", me);
        runClockUntil(() -> findText(panel.container, peer.nickname + "：收到 @我") != null);
        assertTrue(shows(panel.container, "收到 @我"));
        // Reading the mention: the button takes this player to the room and marks it read.
        findText(panel.container, peer.nickname + "：收到 @我").performClick();
        Host.waitUntil(() -> panel.chatController.lastResult != null
                && ((java.util.List<?>) panel.chatController.lastResult.mentions).isEmpty()
                && panel.chatView != null, 15_000);
        assertEquals(null, findText(panel.container, peer.nickname + "：收到 @我"));
    }

    @Test
    public void retriesAndDiscardsAPendingMessage() throws Exception {
        Host.backend();
        Peer peer = new Peer(phone());
        login(phone());
        SeasonTaskPanel panel = syncedPanel();
        peer.pulse(ROOM);
        // A message whose send was not confirmed before the app closed, mentioning the other player.
        String first = UUID.randomUUID().toString();
        panel.prefs.edit().putString("pending:" + ROOM, new JSONObject().put("id", first).put("room", ROOM)
                .put("text", "@" + peer.nickname + " 在吗").put("mentions", new JSONArray().put(peer.id)).toString()).commit();
        enterRoom(panel);
        ChatRoomPanel chat = panel.chatView;
        assertFalse(chat.inputField.isEnabled());
        assertEquals("重试", chat.sendButton.getText().toString());
        assertEquals(View.VISIBLE, chat.discardButton.getVisibility());
        chat.sendButton.performClick();
        Host.waitUntil(() -> panel.chatController.pendingSend == null && panel.chatView.inputField.getText().length() == 0, 15_000);
        assertTrue(chat.inputField.isEnabled());
        assertEquals(View.GONE, chat.discardButton.getVisibility());
        assertEquals(1, mentionsOf(peer.pulse(ROOM)).length());
        // Another unconfirmed message; this time the player gives it up.
        find(panel.container, "离开聊天室").performClick();
        panel.prefs.edit().putString("pending:" + ROOM, new JSONObject().put("id", UUID.randomUUID().toString())
                .put("room", ROOM).put("text", "@" + peer.nickname + " 还在吗")
                .put("mentions", new JSONArray().put(peer.id)).toString()).commit();
        findText(panel.container, "找人一起做").performClick();
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "手游约队").performClick();
        Host.waitUntil(() -> panel.chatView != null && !panel.chatView.inputField.isEnabled(), 15_000);
        chat = panel.chatView;
        chat.discardButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(chat.inputField.isEnabled());
        assertEquals("发送", chat.sendButton.getText().toString());
        assertEquals("", panel.prefs.getString("pending:" + ROOM, ""));
        // The given-up mention is not revived by a later "@" in new text.
        chat.inputField.setText("@ 集合");
        chat.sendButton.performClick();
        Host.waitUntil(() -> panel.chatController.pendingSend == null && panel.chatView.inputField.getText().length() == 0, 15_000);
        JSONObject seen = peer.pulse(ROOM);
        assertEquals(1, mentionsOf(seen).length());
        JSONArray messages = seen.getJSONArray("messages");
        assertEquals("@ 集合", messages.getJSONObject(messages.length() - 1).getString("text"));
        assertEquals(0, messages.getJSONObject(messages.length() - 1).getJSONArray("mention_ids").length());
    }

    @Test
    public void showsTheCardReconnectsAndLeaves() throws Exception {
        Host.backend();
        Peer peer = new Peer(phone());
        String me = login(phone());
        SeasonTaskPanel panel = syncedPanel();
        peer.pulse(ROOM);
        peer.say(ROOM, "有人吗");
        enterRoom(panel);
        Host.waitUntil(() -> shows(panel.container, "有人吗"), 15_000);
        // The player card of the other player.
        find(panel.container, peer.nickname + "的头像").performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), peer.nickname));
        ShadowDialog.getLatestDialog().dismiss();
        // 重新连接 pulses at once, without waiting for the timer.
        peer.say(ROOM, "我先走了");
        findText(panel.container, "重新连接").performClick();
        Host.waitUntil(() -> shows(panel.container, "我先走了"), 15_000);
        // Leaving the room: the task detail again, and the other player no longer sees this one there.
        assertTrue(peer.pulse(ROOM).getJSONArray("participants").toString().contains(me));
        find(panel.container, "离开聊天室").performClick();
        assertTrue(find(panel.container, "进入任务聊天室") != null);
        Host.waitUntil(() -> panel.chatController.lastResult != null
                && ((JSONObject) panel.chatController.lastResult.data).isNull("room_id"), 15_000);
        assertFalse(peer.pulse(ROOM).getJSONArray("participants").toString().contains(me));
        // On the task list, a mention shows as "@我" with a toast; its button leads back into the room.
        find(panel.container, "返回任务列表").performClick();
        peer.say(ROOM, "回来 @我", me);
        runClockUntil(() -> shows(panel.container, "有 1 条@我的消息"));
        assertEquals(peer.nickname + "在任务聊天室@了你", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        findText(panel.container, peer.nickname + "：回来 @我").performClick();
        Host.waitUntil(() -> panel.chatView != null && panel.chatController.lastResult != null
                && ((java.util.List<?>) panel.chatController.lastResult.mentions).isEmpty()
                && shows(panel.container, "回来 @我"), 15_000);
        assertEquals(ROOM, panel.chatController.roomKey);
    }

    @Test
    public void joinsThePcRoomAndKeepsThePlatform() throws Exception {
        Host.backend();
        Peer peer = new Peer(phone());
        String me = login(phone());
        SeasonTaskPanel panel = syncedPanel();
        find(panel.container, "任务 s1-recon:t1").performClick();
        find(panel.container, "进入任务聊天室").performClick();
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "电脑端约队").performClick();
        Host.waitUntil(() -> panel.chatView != null && panel.chatController.lastResult != null, 15_000);
        assertTrue(shows(panel.container, "电脑端 · 任务聊天室"));
        assertEquals("pc", panel.prefs.getString("mode", ""));
        assertTrue(peer.pulse("room-s1-recon-t1-pc").getJSONArray("participants").toString().contains(me));
        assertFalse(peer.pulse(ROOM).getJSONArray("participants").toString().contains(me));
    }
}
