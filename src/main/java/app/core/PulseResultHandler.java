/*
 * Applies one ChatPulseTask outcome to SeasonChatManager and its SeasonTaskPanel, then decides
 * when the next pulse runs. The state updates happen only when all of these hold: the manager is
 * open and running, the store still matches the job snapshot, and the user key still equals the
 * signed-in account id. So results for a replaced room, mode or account are dropped. Rescheduling
 * needs only the manager to be open and running.
 */
package app.core;

import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

//在主线程处理一次拉取的结果
public final class PulseResultHandler implements Runnable {
    public final SeasonChatManager manager;
    public final RequestCanceller request;
    public final ChatRoomState job;
    public final ManufactureCatalog result;
    public final boolean success;
    public final MentionMessage pendingSend;
    public final Exception error;

    public PulseResultHandler(SeasonChatManager manager, RequestCanceller request,
                              ChatRoomState job, ManufactureCatalog result,
                              boolean success, MentionMessage pendingSend, Exception error) {
        this.manager = manager;
        this.request = request;
        this.job = job;
        this.result = result;
        this.success = success;
        this.pendingSend = pendingSend;
        this.error = error;
    }

    @Override
    public final void run() {
        final SeasonChatManager m = manager;
        final RequestCanceller request = this.request;
        final ChatRoomState job = this.job;
        final ManufactureCatalog result = this.result;
        final boolean success = this.success;
        final MentionMessage pending = this.pendingSend;
        final Exception error = this.error;
        // busy is cleared for every result, stale ones included, because startPulse will not start
        // a new pulse while busy is set.
        m.busy = false;
        // Only the request this pulse used is cleared. A newer activeRequest started in the
        // meantime stays in place.
        if (m.activeRequest == request) {
            m.activeRequest = null;
        }
        if (!m.closed && m.running && m.store.matches(job) && m.userKey.equals(m.api.state.accountId)) {
            if (result != null) {
                // A failed pulse brings a null result, and the previous lastResult is then kept.
                m.lastResult = result;
            }
            // The identity check makes sure the message cleared is the one this pulse sent. A
            // different message queued while the pulse was running stays pending.
            if (success && m.pendingSend == pending) {
                m.pendingSend = null;
                m.statusText = "已发送";
                ApiClient client = m.client;
                final String room = (String) pending.second;
                final SeasonTaskPanel detail = (SeasonTaskPanel) client.host;
                //发送成功后清除当前聊天室的消息草稿
                if (detail.chatView != null && room.equals(detail.chatController.roomKey)) {
                    ChatRoomPanel view = detail.chatView;
                    view.pendingMessage = null;
                    view.mentions.clear();
                    view.prefs.edit().remove(view.pendingKey).remove(view.draftKey)
                            .remove(view.mentionsKey).apply();
                    view.discardButton.setVisibility(View.GONE);
                    view.inputField.setEnabled(true);
                    view.inputField.setText("");
                    view.sendButton.setText("发送");
                }
            } else if (error != null && !request.cancelled) {
                //失败逻辑
                String message;
                // With no message in flight, the status text depends on the response. Code 404 and
                // code 401 each get their own text, then the server message chat_connection_limit
                // gets one. Any other code, or any exception that is not a ResponseException, gets
                // the general retry text.
                if (pending == null) {
                    if (error instanceof ResponseException) {
                        int status = ((ResponseException) error).code;
                        if (status == 404) {
                            message = "聊天室服务尚未接通";
                        } else if (status == 401) {
                            message = "登录已失效，请重新登录";
                        } else if ("chat_connection_limit".equals(((ResponseException) error).message)) {
                            message = "当前账号打开的聊天室过多，请关闭其他窗口后重试";
                        } else {
                            message = "聊天室连接未完成，稍后重试";
                        }
                    } else {
                        //兜底
                        message = "聊天室连接未完成，稍后重试";
                    }
                } else {
                    //有消息正在发送
                    message = "发送未确认，请点重试；不要重复新建消息。";
                }
                m.statusText = message;
            } else {
                // The error of a cancelled request ends up in this branch and leaves statusText
                // unchanged.
                if (error == null) {
                    //无错误，成功了
                    m.statusText = "聊天室已连接";
                }
            }
            SeasonTaskPanel detail = (SeasonTaskPanel) m.client.host;
            // While the panel is refreshing, each mention whose message id is new to pendingIds
            // raises one toast. add returns false for an id already seen, so repeated mentions
            // stay silent.
            if (detail.refreshing) {
                ManufactureCatalog r = detail.chatController.lastResult;
                if (r != null) {
                    for (JSONObject m1 : (ArrayList<JSONObject>) r.mentions) {
                        JSONObject msg = m1.optJSONObject("message");
                        if (msg != null && detail.pendingIds.add(msg.optString("id"))) {
                            DialogShower.showToast(detail.activity,
                                    android.widget.Toast.LENGTH_SHORT,
                                    m1.optString("author_name") + "在任务聊天室@了你");
                        }
                    }
                }
            }
            // An active panel refreshes its chat view if one is open, and otherwise renders the
            // whole panel.
            if (detail.active) {
                if (detail.chatView != null) {
                    detail.chatView.refresh();
                } else {
                    detail.render();
                }
            }
        }
        // Polling goes on whenever the manager is open and running, even when the result above was
        // dropped as stale.
        if (!m.closed && m.running) {
            //聊天室服务未接通(404)时不再定时拉取
            boolean unsupported = error instanceof ResponseException &&
                    ((ResponseException) error).code == 404;
            // A refresh asked for while busy, or a message just sent, posts the next pulse at
            // once. Otherwise the delay is 2 s after a clean pulse and 5 s after an error, and
            // after a 404 nothing is posted. For example, when setMode cancels a running request,
            // startPulse finds busy and sets pendingRefresh, so this posts pollTask at once
            // instead of waiting 5 s.
            if (m.pendingRefresh || success) {
                m.handler.post(m.pollTask);
            } else if (!unsupported) {
                m.handler.postDelayed(m.pollTask, error == null ? 2000L : 5000L);
            }
        }
    }
}
