/*
 * Runs one of two chat-room actions on a shared ChatRoomPanel, chosen by mode: 0 opens a
 * participant picker for an @-mention, and any other value sends or resends the composed message.
 * Both paths read the panel's pendingMessage. While a message is held, the picker is refused and
 * sending reuses that message instead of reading the input again.
 */
package app.core;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatActionTask implements Runnable {
    public final int mode;
    public final ChatRoomPanel owner;

    public ChatActionTask(ChatRoomPanel panel, int mode) { this.mode = mode; owner = panel; }

    @Override
    public void run() {
        switch (mode) {

    case 0: {
                // The picker needs a finished room load. Participants come from the last result's
                // JSON, and an absent or empty array shows nothing.
                if (owner.pendingMessage != null || owner.chatData.lastResult == null) return; JSONArray participants = ((JSONObject) owner.chatData.lastResult.data).optJSONArray("participants"); if (participants == null || participants.length() == 0) return;
                ArrayList<String> userIds = new ArrayList<>(), labels = new ArrayList<>();
                // Entries without a profile are skipped for both lists, so userIds and labels stay
                // index-aligned for the click listener. For example, user "a1b2c3d4" with no
                // nickname becomes "未设置昵称 · a1b2c3".
                for (int i = 0; i < participants.length(); i++) { JSONObject participant = participants.optJSONObject(i); if (participant != null) { String userId = participant.optString("user_id"); JSONObject profile = participant.optJSONObject("profile"); if (profile != null) { userIds.add(userId); labels.add(profile.optString("nickname", "未设置昵称") + " · " + userId.substring(0, Math.min(6, userId.length()))); } } }
                new AlertDialogBuilder(owner.activity).setTitle("@房间参与者（含历史成员）").setItems(labels.toArray(new String[0]), new ChatClickListener(owner, userIds, owner.chatData.lastResult, 2)).setNegativeButton("取消", null).show();

    return;
    }
    default: {
                // Length is counted in code points, so an emoji counts once toward the 500 limit.
                // Mentions are found by a plain substring test for "@" plus each stored display
                // value. The message is written with commit() before any UI change or queueing, so
                // a failed write leaves nothing pending. Later taps queue the same stored message
                // again, with the same UUID.
                SeasonChatManager chatData = owner.chatData; TextView status = owner.statusText; String text; String failure; try { if (owner.pendingMessage == null) { String input = owner.inputField.getText().toString(); if (input.trim().isEmpty() || input.codePointCount(0, input.length()) > 500) { status.setText("请输入1～500字的消息。"); return; } ArrayList<String> mentioned = new ArrayList<>(); for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) owner.mentions.entrySet()) if (input.contains("@" + entry.getValue())) mentioned.add(entry.getKey()); owner.pendingMessage = new MentionMessage(UUID.randomUUID().toString(), owner.roomId, input, mentioned); if (!owner.prefs.edit().putString(owner.pendingKey, owner.pendingMessage.toJson().toString()).commit()) { owner.pendingMessage = null; status.setText("消息未能保存，请重试。"); return; } } owner.inputField.setEnabled(false); owner.discardButton.setVisibility(View.VISIBLE); owner.sendButton.setText("重试"); chatData.queueSend(owner.pendingMessage); text = chatData.statusText; status.setText(text); return; } catch (Exception e) { failure = "发送未完成，消息已保留。"; } status.setText(failure);

                break;
    }
}
    }
}
