/*
 * Runs one of two jobs, and the constructor used fixes which one through kind. Kind 0 runs on
 * SeasonChatManager's executor: it posts the room state to the season chat pulse endpoint, wraps
 * the reply in a ManufactureCatalog and may send a queued MentionMessage. It then hands the
 * outcome, or the exception, to the main thread through a PulseResultHandler. Kind 1 dismisses a
 * dialog and then calls SeasonTaskPanel.enterRoom. The untyped fields mean different things for
 * each kind, so the casts in run must match the constructor that was used.
 */
package app.core;

import android.app.AlertDialog;

import java.util.List;

import org.json.JSONObject;

//kind 0：在后台线程拉取聊天室状态并发送待发消息；kind 1：关闭对话框后加入任务聊天室
public final class ChatPulseTask implements Runnable {
    public final int kind;
    public final AutoCloseable owner;
    public final Object target;
    public final int mode;
    public final Object request;
    public final Object extra;

    public ChatPulseTask(SeasonChatManager controller, ChatRoomState room,
                         int mode, RequestCanceller token, MentionMessage send) {
        this.kind = 0;
        this.owner = controller;
        this.target = room;
        this.mode = mode;
        this.request = token;
        this.extra = send;
    }


    public ChatPulseTask(SeasonTaskPanel controller, AlertDialog dialog,
                         GameCatalog result, TaskDefinition settings, int attempt) {
        this.kind = 1;
        this.owner = controller;
        this.target = dialog;
        this.request = result;
        this.extra = settings;
        this.mode = attempt;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SeasonChatManager controller = (SeasonChatManager) owner;
                ChatRoomState room = (ChatRoomState) target;
                RequestCanceller token = (RequestCanceller) request;
                MentionMessage send = (MentionMessage) extra;
                ManufactureCatalog data = null;
                boolean sent = false;
                Exception error = null;
                try {
                    ApiClient api = new ApiClient(controller.api, room.identity, 9);
                    // A closed snapshot is refused by throwing, so it goes through the same error
                    // path as a failed request.
                    if (!room.closed) {
                        // Only mode 2 reports the pc platform. Every other mode reports mobile,
                        // including the manager's default roomMode of 1.
                        String platform = mode == 2 ? "pc" : "mobile";
                        String path = "/api/v1/season-chat/pulse?profile_platform=".concat(platform);
                        JSONObject body = ApiClient.chatRoomJson(room);
                        JSONObject response = ((SignedRequester) api.host).request("POST", path, body, token);
                        data = new ManufactureCatalog(room, response);
                        // The queued message is sent only after the pulse succeeds, only while the
                        // store still matches this snapshot, and only if the message targets this
                        // room id. Otherwise sent stays false and the message stays pending in the
                        // manager.
                        if (send != null && controller.store.matches(room)
                                && send.second.equals(room.roomId)) {
                            api.sendChatMessage(room, (String) send.first, (String) send.third, (List) send.fourth, token);
                            sent = true;
                        }
                    } else throw new IllegalArgumentException("closed_chat_state");
                } catch (Exception ex) {
                    // Any failure is caught here, including a failed send after a good pulse. In
                    // that case data is already set, so the handler can still keep the pulse
                    // result.
                    error = ex;
                }
                // The handler is posted even on error because it is what clears busy and schedules
                // the next poll. Without it, startPulse would treat the manager as busy from then
                // on.
                controller.handler.post(new PulseResultHandler(controller, token, room, data, sent, send, error));
                break;
            }
            default: {
                ((AlertDialog) target).dismiss();
                ((SeasonTaskPanel) owner).enterRoom(
                        (GameCatalog) request, (TaskDefinition) extra, mode);
            }
        }
    }
}
