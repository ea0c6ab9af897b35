package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cymetia.recognition.prototype.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import support.Host;

/** Mention, pending-message and pulse rules of the season chat, on the app's own chat classes (signed out, page 0). */
@RunWith(RobolectricTestRunner.class)
public class SeasonChatRulesTest {
    static final String ROOM = "room-s1-recon-t1-mobile";
    static final String ID1 = "11111111-1111-4111-8111-111111111111";
    static final String ID2 = "22222222-2222-4222-8222-222222222222";
    ActivityController<MainActivity> controller;
    SeasonTaskPanel panel;
    SeasonChatManager chat;
    SharedPreferences prefs;

    @Before
    public void open() {
        Host.backend();
        RuntimeEnvironment.getApplication().getSharedPreferences("assistant_ui", Context.MODE_PRIVATE)
                .edit().putInt("page", 0).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        panel = controller.get().view.scanController;
        panel.bindUser();
        chat = panel.chatController;
        prefs = panel.prefs;
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    ChatRoomPanel room() {
        return new ChatRoomPanel(panel.activity, chat, 1, prefs, ROOM, new ValueSink(panel, 2));
    }

    static JSONObject pulse(ChatRoomState state, String... participants) throws JSONException {
        JSONArray people = new JSONArray();
        JSONArray profiles = new JSONArray();
        for (int i = 0; i < participants.length; i += 2) {
            JSONObject person = new JSONObject().put("user_id", participants[i])
                    .put("profile", new JSONObject().put("nickname", participants[i + 1]));
            people.put(person);
            profiles.put(person);
        }
        return new JSONObject().put("room_id", state.roomId == null ? JSONObject.NULL : state.roomId)
                .put("sequence", state.sequence).put("profiles", profiles).put("rooms", new JSONArray())
                .put("messages", new JSONArray()).put("mentions", new JSONArray()).put("participants", people);
    }

    @Test
    public void mentionsCountOnlyNamesWrittenAfterAnAt() throws Exception {
        ChatRoomPanel view = room();
        view.mentions.put(ID1, "阿强");
        view.mentions.put(ID2, "小李");
        view.inputField.setText("阿强 @小李 集合");
        new ChatActionTask(view, 1).run();
        assertEquals(Collections.singletonList(ID2), view.pendingMessage.fourth);
        assertEquals("阿强 @小李 集合", MentionMessage.fromJson(prefs.getString("pending:" + ROOM, "")).third);
        assertFalse(view.inputField.isEnabled());
        assertEquals("重试", view.sendButton.getText().toString());
        // Blank or over-long text is not turned into a message.
        ChatRoomPanel other = new ChatRoomPanel(panel.activity, chat, 1, prefs, "room-b", new ValueSink(panel, 2));
        other.inputField.setText("   ");
        new ChatActionTask(other, 1).run();
        assertNull(other.pendingMessage);
        assertEquals("请输入1～500字的消息。", other.statusText.getText().toString());
        other.inputField.setText(new String(new char[501]).replace('\0', '字'));
        new ChatActionTask(other, 1).run();
        assertNull(other.pendingMessage);
    }

    @Test
    public void aRestoredPendingMessageKeepsItsMentionsWithoutReviving() throws Exception {
        prefs.edit().putString("pending:" + ROOM, new MentionMessage("33333333-3333-4333-8333-333333333333", ROOM,
                "@阿强 @某人 在吗", new java.util.ArrayList<>(Arrays.asList(ID1, ID2))).toJson().toString())
                .putString("draft_mentions:" + ROOM, new JSONObject().put(ID1, "阿强").toString())
                .putString("draft:" + ROOM, "草稿").commit();
        ChatRoomPanel view = room();
        assertEquals("@阿强 @某人 在吗", view.inputField.getText().toString());
        assertFalse(view.inputField.isEnabled());
        assertEquals("阿强", view.mentions.get(ID1));
        // An id whose name was not saved takes the picker's default name, never an empty one.
        assertEquals("未设置昵称", view.mentions.get(ID2));
        // Retrying resends the same message unchanged.
        MentionMessage pending = view.pendingMessage;
        new ChatActionTask(view, 1).run();
        assertSame(pending, view.pendingMessage);
        // After giving it up, a bare "@" mentions nobody; a written name still does.
        new ChatClickListener(view, prefs, chat, 1).onClick(null, 0);
        assertTrue(view.inputField.isEnabled());
        assertEquals("", prefs.getString("pending:" + ROOM, ""));
        view.inputField.setText("@ 都来 @阿强");
        new ChatActionTask(view, 1).run();
        assertEquals(Collections.singletonList(ID1), view.pendingMessage.fourth);
        // A corrupt saved message is ignored and the draft comes back instead.
        prefs.edit().putString("pending:room-c", "{").putString("draft:room-c", "草稿C").commit();
        ChatRoomPanel broken = new ChatRoomPanel(panel.activity, chat, 1, prefs, "room-c", new ValueSink(panel, 2));
        assertNull(broken.pendingMessage);
        assertEquals("草稿C", broken.inputField.getText().toString());
        assertTrue(broken.inputField.isEnabled());
    }

    @Test
    public void thePickerStopsAtEightPlayers() throws Exception {
        ChatRoomPanel view = room();
        chat.store.setIdentity("me");
        ChatRoomState state = chat.store.newSnapshot();
        ManufactureCatalog result = new ManufactureCatalog(state, pulse(state, ID1, "阿强"));
        for (int i = 0; i < 8; i++) view.mentions.put("id" + i, "n" + i);
        java.util.ArrayList<String> ids = new java.util.ArrayList<>(Arrays.asList(ID1, "id3"));
        new ChatClickListener(view, ids, result, 2).onClick(null, 0);
        assertFalse(view.mentions.containsKey(ID1));
        assertEquals("一条消息最多@8位玩家。", view.statusText.getText().toString());
        // Picking one already mentioned is still allowed; a player without a profile gets the default name.
        new ChatClickListener(view, ids, result, 2).onClick(null, 1);
        assertEquals("@未设置昵称 ", view.inputField.getText().toString());
        view.mentions.remove("id0");
        new ChatClickListener(view, ids, result, 2).onClick(null, 0);
        assertEquals("阿强", view.mentions.get(ID1));
        assertEquals("阿强", new JSONObject(prefs.getString("draft_mentions:" + ROOM, "{}")).getString(ID1));
    }

    @Test
    public void pulseResultsApplyOnlyToTheCurrentSnapshot() throws Exception {
        chat.running = true;
        chat.store.setIdentity("me");
        ChatRoomState old = chat.store.newSnapshot();
        ChatRoomState current = chat.store.newSnapshot();
        // A stale snapshot's answer is dropped, and its room must match the answer's.
        new PulseResultHandler(chat, new RequestCanceller(), old, new ManufactureCatalog(old, pulse(old)), false, null, null).run();
        assertNull(chat.lastResult);
        assertThrows(JSONException.class, () -> new ManufactureCatalog(current, pulse(current).put("room_id", ROOM)));
        ManufactureCatalog result = new ManufactureCatalog(current, pulse(current));
        new PulseResultHandler(chat, new RequestCanceller(), current, result, false, null, null).run();
        assertSame(result, chat.lastResult);
        assertEquals("聊天室已连接", chat.statusText);
        assertTrue(chat.handler.hasCallbacks(chat.pollTask));
        // A failed send keeps the message and asks for a retry, not a new message.
        MentionMessage message = new MentionMessage("44444444-4444-4444-8444-444444444444", ROOM, "hi", new java.util.ArrayList<String>());
        chat.pendingSend = message;
        new PulseResultHandler(chat, new RequestCanceller(), current, null, false, message,
                new ResponseException(500, 0, "http_500", null)).run();
        assertSame(message, chat.pendingSend);
        assertEquals("发送未确认，请点重试；不要重复新建消息。", chat.statusText);
        // A confirmation for a message that has since been replaced leaves the new one pending.
        MentionMessage replaced = new MentionMessage("55555555-5555-4555-8555-555555555555", ROOM, "hi", new java.util.ArrayList<String>());
        chat.pendingSend = replaced;
        new PulseResultHandler(chat, new RequestCanceller(), current, null, true, message, null).run();
        assertSame(replaced, chat.pendingSend);
        chat.pendingSend = message;
        new PulseResultHandler(chat, new RequestCanceller(), current, null, true, message, null).run();
        assertNull(chat.pendingSend);
        assertEquals("已发送", chat.statusText);
        // Without the chat service (404) polling stops; the connection limit has its own text.
        new PulseResultHandler(chat, new RequestCanceller(), current, null, false, null,
                new ResponseException(404, 0, "not_found", null)).run();
        assertEquals("聊天室服务尚未接通", chat.statusText);
        chat.handler.removeCallbacks(chat.pollTask);
        new PulseResultHandler(chat, new RequestCanceller(), current, null, false, null,
                new ResponseException(404, 0, "not_found", null)).run();
        assertFalse(chat.handler.hasCallbacks(chat.pollTask));
        new PulseResultHandler(chat, new RequestCanceller(), current, null, false, null,
                new ResponseException(429, 10, "chat_connection_limit", null)).run();
        assertEquals("当前账号打开的聊天室过多，请关闭其他窗口后重试", chat.statusText);
        assertTrue(chat.handler.hasCallbacks(chat.pollTask));
        // Switching platform invalidates every earlier snapshot.
        chat.store.setMode(2);
        assertFalse(chat.store.matches(current));
    }
}
