/*
 * Handles dialog button presses for three actions chosen by action, with owner, arg and extra cast
 * to the types that action expects. Action 0 starts a settings import on the activity's I/O
 * executor. Action 1 discards a pending chat message from the panel, the saved preferences and the
 * send queue. Any other action adds the player picked from a list as an @-mention.
 */
package app.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.cymetia.recognition.prototype.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class ChatClickListener implements DialogInterface.OnClickListener {
public final int action;
public final Object owner;
public final Object arg;
public final Object extra;

public ChatClickListener(Object owner, Object arg, Object extra, int action) {
    this.action = action;
    this.owner = owner;
    this.arg = arg;
    this.extra = extra;
}

@Override
public final void onClick(DialogInterface dialogInterface, int i) {
    switch (this.action) {
        case 0:
            final MainActivity mainActivity = (MainActivity) this.owner;
            final DocumentSession aiEvidenceCard = (DocumentSession) this.arg;
            final String str = (String) this.extra;
            // The import starts only if the session is still the activity's current request, and
            // its Future is stored on the session.
            if (mainActivity.isCurrentRequest(aiEvidenceCard)) {
                aiEvidenceCard.task = mainActivity.ioExecutor.submit(new ImportSettingsTask(mainActivity, aiEvidenceCard, str, 0));
            }
            return;
        case 1:
            final ChatRoomPanel chatRoomPanel = (ChatRoomPanel) this.owner;
            chatRoomPanel.pendingMessage = null;
            ((SharedPreferences) this.arg).edit().remove(chatRoomPanel.pendingKey).apply();
            chatRoomPanel.inputField.setEnabled(true);
            chatRoomPanel.sendButton.setText("发送");
            chatRoomPanel.discardButton.setVisibility(View.GONE);
            final SeasonChatManager seasonChatManager = (SeasonChatManager) this.extra;
            seasonChatManager.pendingSend = null;
            seasonChatManager.sendQueued = false;
            return;
        default:
            final ChatRoomPanel chatRoomPanel2 = (ChatRoomPanel) this.owner;
            final ArrayList<String> arrayList = (ArrayList<String>) this.arg;
            // i is the chosen list index. A player already mentioned can be picked again even when
            // 8 are mentioned; only a ninth distinct player is refused, with a status message.
            if (chatRoomPanel2.mentions.size() >= 8 && !chatRoomPanel2.mentions.containsKey(arrayList.get(i))) {
                chatRoomPanel2.statusText.setText("一条消息最多@8位玩家。");
                return;
            }
            final String s = arrayList.get(i);
            JSONObject optJSONObject = (JSONObject) ((LinkedHashMap) ((ManufactureCatalog) this.extra).profiles).get(s);
            // A player with no stored profile gets the placeholder nickname instead of causing a
            // failure.
            if (optJSONObject == null) {
                optJSONObject = new JSONObject();
            }
            final String optString = optJSONObject.optString("nickname", "未设置昵称");
            chatRoomPanel2.mentions.put(s, optString);
            // The whole mention map is saved as JSON on every pick, so the stored copy matches the
            // panel.
            chatRoomPanel2.prefs.edit().putString(chatRoomPanel2.mentionsKey, new JSONObject(chatRoomPanel2.mentions).toString()).apply();
            chatRoomPanel2.inputField.append("@" + optString + " ");
    }
}
}
