/*
 * Builds and refreshes the view of one chat room: mention buttons, a strip of member avatars,
 * status text, message bubbles and an input row with @, send or retry, reconnect and discard
 * buttons. The constructor restores per-room state from SharedPreferences under keys suffixed with
 * the room id: a draft, a pending unsent message and the saved mentions. A restored pending
 * message locks the input. refresh() reads SeasonChatManager's status and last result and skips
 * rebuilding when the result's JSON string is unchanged. Otherwise it rebuilds every list and
 * scrolls to the newest message if the reader was near the bottom.
 */
package app.core;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cymetia.recognition.prototype.MainActivity;

import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatRoomPanel {
    public final MainActivity activity;
    public final ViewFactory viewFactory;
    public final SeasonChatManager chatData;
    public final ValueSink statusSource;
    public final SharedPreferences prefs;
    public final String roomId;
    public final PlayerProfileHelper avatarLoader;
    public final String draftKey;
    public final String pendingKey;
    public final String mentionsKey;
    /**
     * Draft mentions loaded from the JSON object saved under mentionsKey, kept in insertion order.
     */
    public final LinkedHashMap mentions = new LinkedHashMap();
    public final LinearLayout root;
    public final LinearLayout messageList;
    public final LinearLayout memberRow;
    public final TextView statusText;
    public final LinearLayout messageContainer;
    public final EditText inputField;
    public final Button sendButton;
    public final Button discardButton;
    public MentionMessage pendingMessage;
    /**
     * The string form of the last rendered result, compared in refresh() so that an unchanged
     * result does not rebuild the views.
     */
    public String lastRenderedJson = "";
    /**
     * True until the first render inside a ScrollView, so that render always jumps to the newest
     * message.
     */
    public boolean autoScroll = true;

    public ChatRoomPanel(
            MainActivity activity,
            SeasonChatManager chatData,
            int accentColor,
            SharedPreferences prefs,
            String roomId,
            ValueSink statusSource) {
        this.activity = activity;
        viewFactory = new ViewFactory(activity);
        this.chatData = chatData;
        this.statusSource = statusSource;
        this.prefs = prefs;
        this.roomId = roomId;
        avatarLoader = new PlayerProfileHelper(activity);
        // Each key includes the room id, so every room keeps its own draft, pending message and
        // mentions.
        draftKey = "draft:" + roomId;
        pendingKey = "pending:" + roomId;
        mentionsKey = "draft_mentions:" + roomId;
        root = viewFactory.createColumn();
        messageList = viewFactory.createColumn();
        root.addView(messageList);
        memberRow = viewFactory.createColumn();
        root.addView(memberRow);
        int textDim = MainScreen.COLOR_TEXT_DIM;
        statusText = viewFactory.createText("正在进入聊天室…", 11, textDim);
        viewFactory.addSpacedView(root, statusText, 8);
        messageContainer = viewFactory.createColumn();
        messageContainer.setMinimumHeight(viewFactory.dp(240.0F));
        viewFactory.addSpacedView(root, messageContainer, 18);
        inputField =
                viewFactory.createInput("说点什么…", "");
        inputField.setTextColor(MainScreen.COLOR_TEXT);
        inputField.setHintTextColor(textDim);
        inputField.setHint("和队友说点什么…");
        inputField.setContentDescription("任务聊天输入");
        inputField.setMaxLines(5);
        // A missing or unparsable pending message is ignored, and the panel starts with none.
        try {
            String savedJson = prefs.getString(pendingKey, "");
            if (!savedJson.isEmpty()) {
                pendingMessage = MentionMessage.fromJson(savedJson);
            }
        } catch (Exception ignored) {
        }
        // A parse error stops the loading but keeps any entries already read.
        try {
            JSONObject savedMentions = new JSONObject(prefs.getString(mentionsKey, "{}"));
            Iterator<String> keys = savedMentions.keys();
            while (keys.hasNext()) {
                String nick = keys.next();
                mentions.put(nick, savedMentions.getString(nick));
            }
        } catch (JSONException ignored) {
        }
        // When a message is pending, the input shows that message's text (third) instead of the
        // saved draft.
        inputField.setText(
                pendingMessage == null ? prefs.getString(draftKey, "") : (String) pendingMessage.third);
        // Ids from the pending message keep their saved name; an id without one gets the default
        // nickname, as the @ picker gives it, so that an empty name cannot match any "@".
        if (pendingMessage != null) {
            for (String nick : (List<String>) pendingMessage.fourth) {
                mentions.putIfAbsent(nick, "未设置昵称");
            }
        }
        // The input stays disabled while a message is pending, so the text shown matches what a
        // retry resends.
        inputField.setEnabled(pendingMessage == null);
        inputField.addTextChangedListener(
                new TextChangeListener(this, prefs));
        LinearLayout row = viewFactory.createRow();
        View mentionButton =
                viewFactory.createSecondaryButton("@",
                        new ChatActionTask(this, 0));
        mentionButton.setContentDescription("@玩家");
        row.addView(mentionButton, new LinearLayout.LayoutParams(viewFactory.dp(36.0F), viewFactory.dp(44.0F)));
        ViewFactory.addWeightedView(row, inputField, 1.0F);
        viewFactory.addSpacer(row, 7);
        // The label reads 重试 (retry) when a pending message was restored.
        sendButton =
                viewFactory.createButton(
                        pendingMessage == null ? "发送" : "重试",
                        true,
                        new ChatActionTask(this, 1));
        row.addView(sendButton);
        viewFactory.addSpacedView(root, row, 15);
        viewFactory.addSpacedView(
                root,
                viewFactory.createSecondaryButton(
                        "重新连接",
                        new UiTaskRunner(chatData, 3)),
                4);
        discardButton =
                viewFactory.createSecondaryButton(
                        "放弃此条待发消息",
                        new ProfileTask(this, activity, prefs, chatData, 1));
        // The discard button is visible only while a pending message exists.
        discardButton.setVisibility(pendingMessage == null ? View.GONE : View.VISIBLE);
        root.addView(discardButton);
        // Renders whatever the chat manager already holds, so the panel is not empty until the
        // next update.
        refresh();
    }

    public final void refresh() {
        // The status text is updated on every call, even when there is no result or nothing has
        // changed.
        statusText.setText(chatData.statusText);
        ManufactureCatalog data = chatData.lastResult;
        if (data == null) {
            return;
        }
        String json = data.data.toString();
        // Returning here keeps the current views and scroll position when the data is the same as
        // last time.
        if (lastRenderedJson.equals(json)) {
            return;
        }
        // Bottom test worked through: if dp(80) is 240 px and the content is 2000 px tall, scrollY
        // 1000 plus height 800 gives 1800. That is at least 2000 − 240 = 1760, so the panel keeps
        // following new messages.
        ScrollView scroller = null;
        // Walks up to the nearest ScrollView ancestor. There is none while the panel is not
        // attached, and the bottom test then counts as true.
        for (ViewParent parent = root.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollView) {
                scroller = (ScrollView) parent;
                break;
            }
        }
        // Follow new messages on the first render or when the list was already scrolled to the bottom.
        boolean wasAtBottom =
                scroller == null
                        || autoScroll
                        || scroller.getScrollY() + scroller.getHeight()
                                >= scroller.getChildAt(0).getHeight() - viewFactory.dp(80.0F);
        lastRenderedJson = json;
        // All three containers are cleared and rebuilt from scratch on each change.
        memberRow.removeAllViews();
        messageContainer.removeAllViews();
        messageList.removeAllViews();
        // Each mention entry that has a "message" object becomes a button labelled "author：text";
        // entries without one are skipped.
        for (JSONObject m : (ArrayList<JSONObject>) data.mentions) {
            JSONObject msg = m.optJSONObject("message");
            if (msg != null) {
                View btn =
                        viewFactory.createSecondaryButton(
                                m.optString("author_name") + "：" + msg.optString("text"),
                                new TaskRunner(7, this, m));
                messageList.addView(btn);
            }
        }
        LinearLayout roomHeader = viewFactory.createRow();
        // A room missing from data.rooms shows a count of 0.
        JSONObject room = (JSONObject) ((LinkedHashMap) data.rooms).get(roomId);
        roomHeader.addView(
                viewFactory.createText(
                        "房间成员 · " + (room == null ? 0 : room.optInt("count", 0)) + " 人",
                        11,
                        MainScreen.COLOR_TEXT_DIM));
        memberRow.addView(roomHeader);
        JSONObject currentRoom = (JSONObject) ((LinkedHashMap) data.rooms).get(roomId);
        // optJSONArray gives null when "members" is absent or not an array, hence the null check
        // below.
        JSONArray members = currentRoom == null ? new JSONArray() : currentRoom.optJSONArray("members");
        LinearLayout memberList = viewFactory.createRow();
        if (members != null) {
            for (int i = 0; i < members.length(); ++i) {
                JSONObject membership = members.optJSONObject(i);
                JSONObject member = membership == null ? null : membership.optJSONObject("profile");
                // Memberships without a "profile" object add no avatar.
                if (member != null) {
                    View badge = avatarLoader.createAvatarView(34, member.optString("avatar_id"));
                    badge.setContentDescription(member.optString("nickname", "玩家") + "的头像");
                    badge.setOnClickListener(new ClickDispatcher(this, member, 0));
                    memberList.addView(badge);
                    viewFactory.addSpacer(memberList, 8);
                }
            }
        }
        // Spacers are added only after an avatar, so a non-zero child count means at least one
        // avatar exists.
        if (memberList.getChildCount() > 0) {
            HorizontalScrollView scrollView = new HorizontalScrollView(activity);
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.addView(memberList);
            viewFactory.addSpacedView(memberRow, scrollView, 10);
        }
        viewFactory.addDivider(memberRow, 12);
        // Shows the empty-state text when there are no messages; the loop below then adds nothing.
        if (((ArrayList) data.messages).isEmpty()) {
            viewFactory.addSpacedView(
                    messageContainer,
                    viewFactory.createText("还没有消息，和队友打个招呼吧。", 12, MainScreen.COLOR_TEXT_DIM),
                    15);
        }
        // Own messages are recognised by comparing author_id with the signed-in account id.
        String myId = AuthManager.getInstance(activity).state.accountId;
        for (JSONObject message : (ArrayList<JSONObject>) data.messages) {
            // A missing profile becomes an empty JSONObject, so the optString calls below fall
            // back to their defaults.
            JSONObject profile = (JSONObject) ((LinkedHashMap) data.profiles).get(message.optString("author_id"));
            JSONObject authorProfile = profile == null ? new JSONObject() : profile;
            boolean isSelf = myId.equals(message.optString("author_id"));
            LinearLayout row = viewFactory.createRow();
            // Gravity.END for own messages and Gravity.START for others, both combined with
            // Gravity.TOP.
            row.setGravity((isSelf ? 8388613 : 8388611) | 48);
            LinearLayout bubbleColumn = viewFactory.createColumn();
            TextView name =
                    viewFactory.createText(
                            isSelf ? "我" : authorProfile.optString("nickname", "未设置昵称"), 11, MainScreen.COLOR_TEXT_DIM);
            name.setGravity(isSelf ? 8388613 : 8388611);
            name.setOnClickListener(new ClickDispatcher(this, authorProfile, 1));
            bubbleColumn.addView(name);
            TextView bubble =
                    viewFactory.createText(
                            message.optString("text"), 14, isSelf ? -1385547 : MainScreen.COLOR_TEXT);
            bubble.setTextIsSelectable(true);
            bubble.setLineSpacing(viewFactory.dp(3.0F), 1.0F);
            bubble.setPadding(viewFactory.dp(12.0F), viewFactory.dp(10.0F), viewFactory.dp(12.0F), viewFactory.dp(10.0F));
            bubble.setBackground(
                    viewFactory.createRoundedBackground(
                            isSelf ? -13357022 : MainScreen.COLOR_BUBBLE,
                            10,
                            isSelf ? -11845076 : MainScreen.COLOR_BORDER));
            // Caps the bubble at the smaller of 258dp and the screen width minus 112dp. On a
            // 360dp-wide screen, 360 − 112 = 248dp, which is below 258dp, so the cap is 248dp.
            bubble.setMaxWidth(Math.min(viewFactory.dp(258.0F), activity.getResources().getDisplayMetrics().widthPixels - viewFactory.dp(112.0F)));
            viewFactory.addSpacedView(bubbleColumn, bubble, 6);
            String time = "";
            // Parses sent_at as an ISO date-time with offset and shows it as local HH:mm. A
            // missing or malformed value throws a DateTimeException subclass, so time stays empty
            // and no time line is added.
            try {
                time =
                        OffsetDateTime.parse(message.optString("sent_at"))
                                .atZoneSameInstant(ZoneId.systemDefault())
                                .format(DateTimeFormatter.ofPattern("HH:mm"));
            } catch (DateTimeException ignored) {
            }
            if (!time.isEmpty()) {
                TextView timeText =
                        viewFactory.createText(time, 10, MainScreen.COLOR_TEXT_DIM);
                timeText.setGravity(isSelf ? 8388613 : 8388611);
                viewFactory.addSpacedView(bubbleColumn, timeText, 5);
            }
            View avatar =
                    avatarLoader.createAvatarView(32, authorProfile.optString("avatar_id"));
            avatar.setOnClickListener(new ClickDispatcher(this, authorProfile, 2));
            // Own messages place the avatar on the right after the bubble; others place it on the
            // left.
            if (isSelf) {
                row.addView(bubbleColumn);
                viewFactory.addSpacer(row, 8);
                row.addView(avatar);
            } else {
                row.addView(avatar);
                viewFactory.addSpacer(row, 8);
                row.addView(bubbleColumn);
            }
            viewFactory.addSpacedView(messageContainer, row, 16);
        }
        // autoScroll is cleared only once a ScrollView exists, so renders before attachment still
        // jump to the bottom on their first pass.
        if (scroller != null) {
            autoScroll = false;
            if (wasAtBottom) {
                // Posted with a 32 ms delay, so it runs after this pass returns and the new rows
                // have had a chance to be laid out.
                root.postDelayed(new TaskRunner(8, this, scroller), 32L);
            }
        }
    }
}
