/*
 * Runs the season chat polling loop for one signed-in account. startPulse takes a fresh room
 * snapshot from SessionState and runs a ChatPulseTask on a single background thread. The task's
 * PulseResultHandler then clears busy and posts pollTask again on the main Handler. startPulse
 * starts at most one pulse at a time; a call made while busy sets pendingRefresh, and that call is
 * replayed when the running pulse ends. Account, mode and room changes reset the cached result and
 * any queued message, cancel the active request and restart the pulse, while close stops the loop.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import com.cymetia.recognition.prototype.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SeasonChatManager implements AutoCloseable {
    public final ApiClient client;
    public final AuthManager api;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SessionState store = new SessionState();
    public final UiTaskRunner pollTask = new UiTaskRunner(this, 3);
    public boolean running;
    public boolean closed;
    /**
     * userKey starts empty, so the first onUserChanged with a non-empty account id counts as a
     * change.
     */
    public String userKey = "";
    public String roomKey;
    public int roomMode = 1;
    public ManufactureCatalog lastResult;
    public boolean busy;
    public boolean pendingRefresh;
    public MentionMessage pendingSend;
    public boolean sendQueued;
    public RequestCanceller activeRequest;
    public String statusText = "登录后参与约队";

    public SeasonChatManager(MainActivity activity, ApiClient api) {
        store.identity = "";
        store.mode = 1;
        this.api = AuthManager.getInstance(activity);
        this.client = api;
    }

    public final void onUserChanged() {
        // One reading of the account, so that the key and the signed-in state agree.
        AuthState state = api.state;
        String newUserKey = state.accountId;
        // An unchanged account id leaves everything as it is. On a change, the old session is
        // closed before the new key is stored.
        if (!userKey.equals(newUserKey)) {
            cancelPending();
            userKey = newUserKey;
            lastResult = null;
            roomKey = null;
            pendingSend = null;
            sendQueued = false;
            statusText = state.loggedIn ? "正在连接聊天室…" : "登录后参与约队";
            //重连登录成功后继续拉取
            if (running && state.loggedIn) {
                // Identity and mode are written to the store before startPulse takes its snapshot
                // from it.
                store.setIdentity(userKey);
                store.setMode(roomMode);
                startPulse();
            }
        }
    }

    public final void cancelPending() {
        // The posted pollTask is removed first, so a scheduled pulse cannot start while the
        // session is being closed.
        handler.removeCallbacks(pollTask);
        if (activeRequest != null) {
            activeRequest.cancel();
        }
        SessionState store = this.store;
        ChatRoomState stopped;
        // Under the store lock, a live session (one with a non-null sessionId) becomes a closed
        // ChatRoomState with the next sequence number. The store's session fields are cleared in
        // the same step, so each session produces this close at most once.
        synchronized (store) {
            stopped = store.sessionId == null ? null : new ChatRoomState(store.sequence += 1L,
                    store.identity, store.sessionId, null, true);
            if (stopped != null) {
                store.sessionId = null;
                store.token = null;
                store.identity = "";
            }
        }
        // The close goes to the executor only while it still accepts work. close() calls this
        // method before shutdown, so the last session is still closed.
        if (stopped != null && !executor.isShutdown()) {
            executor.execute(new TaskRunner(6, this, stopped));
        }
    }

    public final void clearRoom() {
        // With no room selected there is nothing to leave, so no pulse is restarted.
        if (roomKey == null) {
            return;
        }
        roomKey = null;
        lastResult = null;
        pendingSend = null;
        sendQueued = false;
        SessionState store = this.store;
        synchronized (store) {
            store.token = null;
            store.newSnapshot();
        }
        if (activeRequest != null) {
            activeRequest.cancel();
        }
        startPulse();
    }

    public final void setMode(int mode) {
        // Choosing the current mode again is a no-op: the queued message is kept and polling is
        // not restarted.
        if (roomMode == mode) {
            return;
        }
        roomMode = mode;
        roomKey = null;
        lastResult = null;
        pendingSend = null;
        sendQueued = false;
        store.setMode(mode);
        if (activeRequest != null) {
            activeRequest.cancel();
        }
        startPulse();
    }

    public final void startPulse() {
        handler.removeCallbacks(pollTask);
        // Any scheduled poll was already removed above, so a call while closed, stopped or signed
        // out leaves no poll scheduled.
        if (closed || !running || !api.state.loggedIn) {
            return;
        }
        // While a pulse is in flight the call is only remembered. PulseResultHandler posts
        // pollTask at once when it sees pendingRefresh.
        if (busy) {
            pendingRefresh = true;
            return;
        }
        ChatRoomState job = store.newSnapshot();
        // If the store gives no snapshot, the attempt ends without setting busy.
        if (job == null) {
            return;
        }
        int mode = roomMode;
        // A queued message goes with one pulse per queueSend call. It stays in pendingSend until a
        // pulse reports it sent, but later pulses carry it only if it is queued again.
        final MentionMessage send = sendQueued ? pendingSend : null;
        sendQueued = false;
        busy = true;
        pendingRefresh = false;
        // The new canceller becomes activeRequest before the task starts, so setMode, clearRoom
        // and cancelPending can cancel this pulse.
        final RequestCanceller request = activeRequest = new RequestCanceller();
        executor.execute(new ChatPulseTask(this, job, mode, request, send));
    }

    @Override
    public final void close() {
        // closed and running are set before cancelPending, so the handler of a pulse still running
        // will not schedule another one.
        closed = true;
        running = false;
        cancelPending();
        executor.shutdown();
    }

    public final void queueSend(MentionMessage message) {
        // A message is accepted only while the manager is running, the user is signed in, and the
        // message is aimed at the current roomKey.
        if (!running || roomKey == null || !roomKey.equals(message.second)
                || !api.state.loggedIn) {
            return;
        }
        // While a message with a different first value is waiting to be confirmed, the new message
        // is dropped. One with the same first value replaces it, which lets a retry resend the
        // pending message.
        if (pendingSend != null && !pendingSend.first.equals(message.first)) {
            return;
        }
        pendingSend = message;
        sendQueued = true;
        statusText = "正在发送…";
        startPulse();
    }
}
