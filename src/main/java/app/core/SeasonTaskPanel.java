/*
 * Builds the season-task screen inside one vertical container and rebuilds it from scratch on each
 * render, choosing one of three views from the current fields. A chat-room view shows when the
 * chat manager has a room key and the selected task exists. A task detail view shows when only a
 * task is selected, and a stage overview (progress card, stage tabs, group filter, task cards)
 * shows otherwise. bindUser loads per-account preferences and resets selection; enterRoom writes
 * to those preferences, so bindUser has to have run first. Goal progress comes from summarize,
 * which reads per-goal status codes from the sync manager's progress store, while start, stop and
 * close drive the sync, chat and profile lifecycles.
 */
package app.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymetia.recognition.prototype.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Owns the root container and the three helpers it renders from; callers change the selection
 * fields and then call render, since nothing redraws on its own.
 */
public final class SeasonTaskPanel implements AutoCloseable {

    public final MainActivity activity;
    public final UiAction listener;
    public final ViewFactory viewFactory;
    public final LinearLayout container;
    public final SyncManager taskStore;
    public final ProfileDialogController profileStore;

    public final SeasonChatManager chatController;
    public ChatRoomPanel chatView;
    public SharedPreferences prefs;

    /**
     * 1 means mobile and 2 means PC, matching the "mobile"/"pc" preference value and the room key
     * used to look up a task's chat room.
     */
    public int platform = 1;
    /**
     * Raw set whose only use in this class is being emptied when the account changes in bindUser.
     */
    public final HashSet pendingIds = new HashSet();
    /**
     * Account id whose preferences are currently loaded; bindUser compares against it to skip a
     * redundant rebuild.
     */
    public String userId = "";
    /**
     * Empty means no task is selected, which makes render show the stage overview.
     */
    public String selectedTaskId = "";
    /**
     * Empty means the overview lists every group of the current stage; a value no longer present
     * for the stage is reset to empty during render.
     */
    public String selectedGroupId = "";
    /**
     * Overview stage from 1 to 5, where 5 is the season-goal tab with its own fixed title.
     */
    public int stage = 1;
    public boolean active;
    public boolean refreshing;

    /**
     * The view factory and root column are created first because every render adds into that
     * column; the sync and chat managers receive callbacks that wrap this panel.
     */
    public SeasonTaskPanel(MainActivity a, UiAction l) {
        activity = a;
        listener = l;
        viewFactory = new ViewFactory(a);
        container = viewFactory.createColumn();
        container.setContentDescription("统一赛季任务");
        taskStore = new SyncManager(a, new CraftingLookupTask(this));
        profileStore = new ProfileDialogController(a);
        chatController = new SeasonChatManager(a, new ApiClient(this));
    }

    /** 切换账号时重建本地偏好与聊天会话。 */
    public final void bindUser() {
        AuthState state = AuthManager.getInstance(activity).state;
        // The first call always proceeds because prefs starts null; later calls return early while
        // the signed-in account id is unchanged.
        if (prefs != null && userId.equals(state.accountId)) return;
        // The room and cached chat view are dropped before the account switch so render cannot
        // show the previous account's chat.
        chatController.clearRoom();
        chatView = null;
        pendingIds.clear();
        ProfileDialogController profiles = profileStore;
        // The profile controller tracks its own user id, so its dialogs are dismissed only when
        // that id differs from the current account.
        if (!profiles.currentUserId.equals(profiles.accounts.state.accountId)) {
            profiles.dismissDialogs();
        }
        // Same mismatch check: the cached profile is cleared and any in-flight profile load is
        // cancelled so a stale result cannot arrive for the new account.
        if (!profiles.currentUserId.equals(profiles.accounts.state.accountId)) {
            profiles.profile = null;
            RequestCanceller request = profiles.loadTask;
            if (request != null) {
                request.cancel();
            }
        }
        chatController.onUserChanged();
        userId = state.accountId;
        // One preference file per account, for example "season_tasks_42" for account 42; every
        // signed-out session shares the "guest" file.
        prefs = activity.getSharedPreferences("season_tasks_"
                + (state.loggedIn ? state.accountId : "guest"), Activity.MODE_PRIVATE);
        // Only a stored "pc" selects platform 2; the default "mobile" or any other value gives 1.
        platform = "pc".equals(prefs.getString("mode", "mobile"))
                ? 2 : 1;
        // Selection goes back to the stage-1 overview with all groups, since saved task and group
        // ids may not belong to the new account.
        selectedTaskId = "";
        selectedGroupId = "";
        stage = 1;
        // The chat mode and task store are updated only after the new preferences and platform are
        // in place.
        chatController.setMode(platform);
        taskStore.onAccountChanged();
    }

    /**
     * Counts goals whose source is active and folds their status codes: confirmed stays true only
     * if no goal has status 1, pendingSync turns true on any status 3, and conflict on any status
     * 4. For example, statuses 2, 3, 2 with two active goals give done 2, total 3, confirmed true
     * and pendingSync true. An empty list gives 0 of 0 and confirmed true, which render treats as
     * complete; a missing store gives done 0 and confirmed false.
     */
    public final TaskSummary summarize(ArrayList<ItemRef> goals) {
        TaskSummary summary = new TaskSummary();
        summary.confirmed = true;
        summary.total = goals.size();
        LocalSyncState store = taskStore.progressStore;
        if (store == null) {
            summary.confirmed = false;
            return summary;
        }
        for (ItemRef item : goals) {
            if (store.isActive(item.source)) {
                summary.done++;
            }
            int state = store.statusOf(item.source);
            summary.confirmed &= state != 1;
            summary.pendingSync |= state == 3;
            summary.conflict |= state == 4;
        }
        return summary;
    }

    /** Switches to the chat room of a task on the given platform. */
    public final void enterRoom(GameCatalog session, TaskDefinition task, int platform) {
        this.platform = platform;
        chatController.clearRoom();
        chatController.setMode(platform);
        prefs.edit().putString("mode", platform == 2
                ? "pc" : "mobile").apply();
        selectedTaskId = task.taskId;
        chatView = null;
        SeasonChatManager chat = chatController;
        String key = platform == 2 ? "pc" : "mobile";
        String roomId = session.matchmakingPlatforms.contains(key) ? task.rooms.get(key) : null;
        // The room is bound only while the chat is running and the account is signed in; otherwise
        // only mode and selection change before render.
        if (chat.running && chat.api.state.loggedIn) {
            chat.roomKey = roomId;
            chat.lastResult = null;
            SessionState connection = chat.store;
            // Checks and the token update happen under the session's monitor. A missing session id
            // or room id throws out of enterRoom after roomKey, the saved mode and selectedTaskId
            // have already been changed.
            synchronized (connection) {
                if (connection.sessionId == null) {
                    throw new IllegalStateException("chat_not_foreground");
                }
                if (roomId == null || roomId.isEmpty()) {
                    throw new IllegalArgumentException("missing_room");
                }
                connection.token = roomId;
                connection.newSnapshot();
            }
            chat.statusText = "正在进入聊天室…";
            chat.startPulse();
        }
        // Redraws so the chat branch can pick up the new room key.
        render();
    }

    /**
     * Runs while the task page is shown: loads the catalogue and syncs progress, and polls the
     * chat (a fresh chat session for the signed-in account, as onUserChanged starts one).
     */
    public final void start() {
        active = true;
        // Both flags are set here and cleared in stop; close clears only active.
        refreshing = true;
        taskStore.start();
        SeasonChatManager chat = chatController;
        // running must be true before the identity check, because enterRoom binds a room only
        // while the chat is running.
        chat.running = true;
        // The chat identity is set only for the key bound to the current account; a sign-in that
        // completes before the next bindUser leaves it to onUserChanged.
        AuthState account = chat.api.state;
        if (account.loggedIn && chat.userKey.equals(account.accountId)) {
            chat.store.setIdentity(chat.userKey);
            chat.store.setMode(chat.roomMode);
        }
        // Polling starts whether or not the identity was set above.
        chat.startPulse();
    }

    /** Leaving the task page stops the sync and the chat polling; the chat session is closed. */
    public final void stop() {
        active = false;
        refreshing = false;
        // Sync stops and pending chat work is cancelled; the helpers stay usable so start can run
        // again, unlike after close.
        taskStore.stopSync();
        chatController.running = false;
        chatController.cancelPending();
    }

    /**
     * Final teardown of the three helpers in a fixed order; it does not call stop first.
     */
    @Override public final void close() {
        active = false;
        taskStore.close();
        chatController.close();
        profileStore.close();
    }

    /** Lists the @-mentions received in chat, one button per message. */
    public final void showMessages() {
        final SeasonChatManager c = chatController;
        final ManufactureCatalog r = c.lastResult;
        // Nothing is added when there is no chat result yet or its mention list is empty.
        if (r == null || ((ArrayList<JSONObject>) r.mentions).isEmpty()) return;
        // The count covers every mention, including ones skipped below because they lack a
        // "message" object.
        viewFactory.addSpacedView(container, viewFactory.createText(
                "有 " + ((ArrayList<JSONObject>) r.mentions).size() + " 条@我的消息", 12, MainScreen.COLOR_TEXT_DIM), 10);
        for (final JSONObject mention : (ArrayList<JSONObject>) r.mentions) {
            final JSONObject message = mention.optJSONObject("message");
            if (message == null) continue;
            // Each button label joins author name and message text; the button's action object
            // carries the whole mention.
            View b = viewFactory.createButton(mention.optString("author_name") + "："
                    + message.optString("text"), false, new TaskRunner(11, this, mention));
            viewFactory.addSpacedView(container, b, 6);
        }
    }

    /**
     * Opens the chat room a mention came from, then hands the message id to the chat executor.
     * Nothing happens when no catalogue is loaded, the mention has no message, or no task room
     * matches.
     */
    public final void handleMessage(JSONObject mention) {
        final GameCatalog game = taskStore.session;
        final JSONObject message = mention.optJSONObject("message");
        if (game == null || message == null) return;
        // optString yields an empty string when room_id is absent, so a room is entered only on an
        // exact id match.
        final String roomId = message.optString("room_id");
        // Platforms are tried in the order this call returns them, and the first task whose room
        // on that platform equals the message's room wins.
        for (int platform : androidx.fragment.app.g_2.b(2)) {
            for (TaskDefinition task : game.tasks) {
                String key = platform == 2 ? "pc" : "mobile";
                String taskRoom = game.matchmakingPlatforms.contains(key) ? task.rooms.get(key) : null;
                if (roomId.equals(taskRoom)) {
                    // enterRoom may throw if the chat has no session or the room id is empty,
                    // which ends the lookup.
                    enterRoom(game, task, platform);
                    SeasonChatManager chat = chatController;
                    String messageId = message.optString("id");
                    // A fresh snapshot is needed to schedule the message task; a null snapshot
                    // skips it silently.
                    ChatRoomState chatSession = chat.store.newSnapshot();
                    if (chatSession == null) {
                        return;
                    }
                    chat.executor.execute(new BackgroundTask2(chat, chatSession, messageId, 11));
                    return;
                }
            }
        }
    }

    /**
     * Clears the container and rebuilds one view: chat room, task detail or stage overview, in
     * that order of precedence.
     */
    public final void render() {
        container.removeAllViews();
        final GameCatalog session = taskStore.session;
        TaskDefinition room = session == null ? null
                : session.tasksById.get(selectedTaskId);
        // The chat view needs both a room key and a selected task that still exists in the loaded
        // catalogue.
        if (chatController.roomKey != null && room != null) {
            LinearLayout head = viewFactory.createRow();
            Button back = viewFactory.createSecondaryButton("‹", new ScanAction(this, 1));
            back.setContentDescription("离开聊天室");
            head.addView(back, new LinearLayout.LayoutParams(viewFactory.dp(36), viewFactory.dp(44)));
            LinearLayout titles = viewFactory.createColumn();
            titles.addView(viewFactory.createTitle(18, room.title));
            viewFactory.addSpacedView(titles, viewFactory.createText((platform == 1
                    ? "手游" : "电脑端") + " · 任务聊天室", 11, MainScreen.COLOR_TEXT_DIM), 4);
            ViewFactory.addWeightedView(head, titles, 1f);
            container.addView(head);
            // Reuse the existing chat view; detach it from its old parent before adding it again.
            if (chatView == null) {
                chatView = new ChatRoomPanel(activity, chatController, platform, prefs,
                        chatController.roomKey,
                        new ValueSink(this, 2));
            }
            // Android's addView throws if the child still has a parent, so the root must leave the
            // cleared container first.
            if (chatView.root.getParent() instanceof ViewGroup) {
                ((ViewGroup) chatView.root.getParent()).removeView(chatView.root);
            }
            viewFactory.addSpacedView(container, chatView.root, 12);
            return;
        }
        // Outside the chat branch the panel is discarded, so the next room entry builds one with
        // the current room key and platform.
        chatView = null;
        if (room != null) {
            showMessages();
            LinearLayout head = viewFactory.createRow();
            Button back = viewFactory.createSecondaryButton("‹  任务详情", new ScanAction(this, 4));
            back.setContentDescription("返回任务列表");
            back.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            ViewFactory.addWeightedView(head, back, 1f);
            TaskSummary progress = summarize(room.goals);
            // Label priority is conflict, then pending sync, then completed (confirmed and every
            // goal done), otherwise in progress.
            String status = progress.conflict ? "存在冲突" : progress.pendingSync ? "待同步"
                    : progress.confirmed && progress.done == progress.total ? "已完成" : "进行中";
            head.addView(viewFactory.createTag(status));
            container.addView(head);
            viewFactory.addSpacedView(container, viewFactory.createText("阶段 " + room.stage + " / "
                    + room.groupName + " / " + room.kind, 11, MainScreen.COLOR_TEXT_DIM), 14);
            viewFactory.addSpacedView(container, viewFactory.createTitle(25, room.title), 8);
            for (String requirement : room.requirements) {
                viewFactory.addSpacedView(container,
                        viewFactory.createText(requirement, 12, MainScreen.COLOR_TEXT_DIM), 8);
            }
            LinearLayout goalsTitle = viewFactory.createRow();
            ViewFactory.addWeightedView(goalsTitle, viewFactory.createTitle(15, "任务目标"), 1f);
            goalsTitle.addView(viewFactory.createText(progress.done + " / " + progress.total,
                    12, MainScreen.COLOR_TEXT_DIM));
            viewFactory.addSpacedView(container, goalsTitle, 22);
            final LocalSyncState store = taskStore.progressStore;
            for (ItemRef item : room.goals) {
                // Without a progress store every goal is treated as status 1 and its checkbox is
                // shown unchecked and disabled.
                int state = store == null ? 1 : store.statusOf(item.source);
                LinearLayout card = viewFactory.createCard();
                CheckBox box = new CheckBox(activity);
                box.setText(item.label);
                box.setTextColor(MainScreen.COLOR_TEXT);
                box.setTextSize(14);
                box.setLineSpacing(viewFactory.dp(4), 1);
                box.setButtonTintList(new ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, new int[0]},
                        new int[]{MainScreen.COLOR_GOLD, MainScreen.COLOR_TEXT_DIM}));
                box.setPadding(0, 0, 0, 0);
                box.setContentDescription("任务目标 " + item.source.taskNonce);
                box.setChecked(store != null && store.isActive(item.source));
                // Goals waiting for sync (3) or in conflict (4) cannot be toggled; conflicting
                // goals get a separate resolve button below.
                box.setEnabled(store != null && state != 3 && state != 4);
                box.setOnCheckedChangeListener(new CheckedChangeListener(2, this, item));
                card.addView(box);
                viewFactory.addSpacedView(container, card, 10);
                // Hint text per status: 3 pending upload, 4 changed on another device, 2 saved,
                // and anything else unconfirmed.
                viewFactory.addSpacedView(container, viewFactory.createText(state == 3 ? "本地修改待同步"
                        : state == 4 ? "其他设备已修改，需要处理"
                        : state == 2 ? "已保存，切换设备仍可继续"
                        : "完成后可勾选，云端进度尚未确认", 11, MainScreen.COLOR_TEXT_DIM), 8);
                if (state == 4) viewFactory.addSpacedView(container, viewFactory.createButton("处理冲突", false,
                        new TaskRunner(10, this, item)), 8);
            }
            if (!room.rewards.isEmpty()) {
                viewFactory.addSpacedView(container, viewFactory.createTitle(15, "任务奖励"), 22);
                LinearLayout rewards = viewFactory.createCard();
                int index = 0;
                for (String reward : room.rewards) {
                    // index is incremented inside the test, so a divider goes before every reward
                    // except the first, and only the first gets zero top spacing.
                    if (index++ > 0) viewFactory.addDivider(rewards, 10);
                    // Full-width brackets are stripped from the reward text.
                    TextView bullet = viewFactory.createText(reward.replace("【", "")
                            .replace("】", ""), 13, MainScreen.COLOR_TEXT);
                    viewFactory.addSpacedView(rewards, bullet, index == 1 ? 0 : 10);
                }
                viewFactory.addSpacedView(container, rewards, 10);
            }
            // Same completion rule as the status tag; an empty goal list with a store present
            // counts as complete, so the button offers undo.
            boolean complete = progress.confirmed && progress.done == progress.total;
            // The whole-task button is disabled and dimmed with no store, a pending sync or a
            // conflict, because a bulk change would mix with unsettled goal states.
            boolean blocked = store == null || progress.pendingSync || progress.conflict;
            boolean markDone = !complete;
            LinearLayout footer = viewFactory.createRow();
            View complete2 = viewFactory.createButton(complete ? "撤销完成" : "标记完成",
                    true, new FeedbackResultTask(this, room, markDone));
            complete2.setContentDescription(complete ? "取消整项完成" : "标记整项完成");
            complete2.setEnabled(!blocked);
            complete2.setAlpha(blocked ? 0.45f : 1f);
            ViewFactory.addWeightedView(footer, complete2, 1f);
            viewFactory.addSpacer(footer, 9);
            View chat = viewFactory.createButton("找人一起做", false,
                    new BackgroundTask2(this, session, room, 15));
            chat.setContentDescription("进入任务聊天室");
            ViewFactory.addWeightedView(footer, chat, 1f);
            viewFactory.addSpacedView(container, footer, 22);
            TextView note = viewFactory.createText("任务进度共用 · 约队按平台分开", 10,
                    MainScreen.COLOR_TEXT_DIM);
            note.setGravity(Gravity.CENTER);
            viewFactory.addSpacedView(container, note, 12);
            return;
        }
        LinearLayout head = viewFactory.createRow();
        LinearLayout intro = viewFactory.createColumn();
        intro.addView(viewFactory.createTitle(23, "赛季任务"));
        viewFactory.addSpacedView(intro,
                viewFactory.createText("一步一步，完成本赛季目标", 12, MainScreen.COLOR_TEXT_DIM), 5);
        ViewFactory.addWeightedView(head, intro, 1f);
        Button profile = viewFactory.createSecondaryButton("资料",
                new UiTaskRunner(profileStore, 4));
        profile.setContentDescription("我的约队资料");
        head.addView(profile);
        container.addView(head);
        if (session == null) {
            viewFactory.addSpacedView(container, viewFactory.createText(taskStore.statusText, 13,
                    MainScreen.COLOR_TEXT_DIM), 22);
            viewFactory.addSpacedView(container, viewFactory.createButton("重试", false,
                    new ReloadTask(taskStore, 2)), 12);
            return;
        }
        int total = 0;
        int done = 0;
        String stageName = "";
        boolean pending = false;
        boolean confirmed = true;
        for (TaskDefinition task : session.tasks) {
            // Only tasks of the selected stage count; a task counts as done when all its goals are
            // done and confirmed.
            if (task.stage != stage) continue;
            ++total;
            TaskSummary summary = summarize(task.goals);
            // A single unconfirmed task makes the whole stage unconfirmed, which shows "—" instead
            // of the done count and an empty bar.
            confirmed &= summary.confirmed;
            pending |= summary.pendingSync;
            if (summary.done == summary.total && summary.confirmed) ++done;
            // The card title comes from the first matching task's group, except on stage 5, which
            // uses a fixed title.
            if (stageName.isEmpty()) stageName = task.groupName;
        }
        LinearLayout card = viewFactory.createCard();
        card.setBackground(viewFactory.createRoundedBackground(0xFF1D1D1B, 14, 0xFF36342C));
        LinearLayout progressHead = viewFactory.createRow();
        LinearLayout progressText = viewFactory.createColumn();
        progressText.addView(viewFactory.createText(stage == 5 ? "赛季目标" : "阶段 " + stage + " · 赛季任务",
                11, MainScreen.COLOR_TEXT_DIM));
        viewFactory.addSpacedView(progressText,
                viewFactory.createTitle(16, stage == 5 ? "命运契约" : stageName), 5);
        ViewFactory.addWeightedView(progressHead, progressText, 1f);
        progressHead.addView(viewFactory.createText((confirmed ? Integer.toString(done) : "—")
                + " / " + total, 21, MainScreen.COLOR_GOLD));
        card.addView(progressHead);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Max is at least 1 so a stage with no tasks still gives the bar a valid range.
        bar.setMax(Math.max(1, total));
        bar.setProgress(confirmed ? done : 0);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(MainScreen.COLOR_GOLD));
        bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF35352F));
        LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, viewFactory.dp(3));
        barLayout.topMargin = viewFactory.dp(14);
        card.addView(bar, barLayout);
        LinearLayout progressFoot = viewFactory.createRow();
        // Footer text: pending or synced when confirmed, otherwise it depends on whether the user
        // is signed in.
        ViewFactory.addWeightedView(progressFoot, viewFactory.createText(confirmed
                ? pending ? "本地修改待同步" : "进度随账号同步"
                : AuthManager.getInstance(activity).state.loggedIn
                ? "云进度尚未确认" : "登录后同步进度", 11, MainScreen.COLOR_TEXT_DIM), 1f);
        // The same action object handles both labels; only the text switches on sign-in state.
        Button refresh = viewFactory.createSecondaryButton(
                AuthManager.getInstance(activity).state.loggedIn ? "刷新" : "登录",
                new ScanAction(this, 3));
        refresh.setContentDescription("刷新进度");
        progressFoot.addView(refresh);
        card.addView(progressFoot);
        viewFactory.addSpacedView(container, card, 17);
        // The store's status text appears only when it contains one of these three fragments.
        if (taskStore.statusText.contains("尚未接通") || taskStore.statusText.contains("未完成")
                || taskStore.statusText.contains("失效")) {
            viewFactory.addSpacedView(container,
                    viewFactory.createText(taskStore.statusText, 11, MainScreen.COLOR_TEXT_DIM), 8);
        }
        showMessages();
        // Pending operations whose catalogRevision differs from the store's profileId count as
        // foreign; one is enough to show the cleanup button.
        if (taskStore.progressStore != null) {
            // Offer cleanup when pending records belong to another account key.
            final LocalSyncState syncState = taskStore.progressStore;
            boolean foreignPending = false;
            // Iteration holds the store's monitor so the pending map is read under the same lock
            // the store object itself provides.
            synchronized (syncState) {
                for (Object value : ((java.util.Map) syncState.pending).values()) {
                    if (!syncState.profileId.equals(((ProgressOperation) value).catalogRevision)) {
                        foreignPending = true;
                        break;
                    }
                }
            }
            if (foreignPending) {
                viewFactory.addSpacedView(container, viewFactory.createButton("处理旧版待同步记录", false,
                        new ScanAction(this, 2)), 10);
            }
        }

        LinearLayout tabs = viewFactory.createRow();
        tabs.setContentDescription("任务阶段");
        // Tabs 1 to 4 take their numeral from the string by index - 1, and tab 5 gets weight 1.3
        // for its longer label.
        for (int index = 1; index <= 5; ++index) {
            Button tab = viewFactory.createSecondaryButton(index == 5 ? "命运契约"
                    : "阶段" + "一二三四".charAt(index - 1), new ScrollOrResetTask(this, index, 1));
            tab.setTextSize(11);
            tab.setPadding(0, 0, 0, 0);
            tab.setSelected(stage == index);
            tab.setContentDescription("任务阶段" + index);
            // The selected tab gets gold text and its own background in addition to the selected
            // state.
            if (stage == index) {
                tab.setTextColor(MainScreen.COLOR_GOLD);
                tab.setBackground(viewFactory.createRoundedBackground(
                        0xFF2A261E, 7, 0));
            }
            ViewFactory.addWeightedView(tabs, tab, index == 5 ? 1.3f : 1f);
        }
        viewFactory.addSpacedView(container, tabs, 15);
        viewFactory.addDivider(container, 0);

        // Insertion order keeps the "all groups" entry first and groups in task order; a repeated
        // group id keeps its first position while its label is overwritten by the later task.
        LinkedHashMap<String, String> groups = new LinkedHashMap<String, String>();
        groups.put("", "全部任务组");
        for (TaskDefinition task : session.tasks) {
            if (task.stage == stage) groups.put(task.groupId, task.groupName + " · " + task.kind);
        }
        // Resetting a stale group keeps indexOf below from returning -1.
        if (!groups.containsKey(selectedGroupId)) selectedGroupId = "";
        final java.util.ArrayList<String> groupIds = new java.util.ArrayList<String>(groups.keySet());
        LinearLayout groupHead = viewFactory.createRow();
        ViewFactory.addWeightedView(groupHead, viewFactory.createTitle(14, "任务清单"), 1f);
        final Spinner groupPicker = new Spinner(activity);
        groupPicker.setContentDescription("独立任务组");
        groupPicker.setAdapter(new SpinnerAdapter(this,
                activity, new java.util.ArrayList<String>(groups.values()), 1));
        // Keys and labels come from the same map in the same order, so the spinner position
        // matches groupIds.
        groupPicker.setSelection(groupIds.indexOf(selectedGroupId));
        groupPicker.setOnItemSelectedListener(new SelectionListener(this, groupIds));
        groupHead.addView(groupPicker, new LinearLayout.LayoutParams(
                viewFactory.dp(166), viewFactory.dp(42)));
        viewFactory.addSpacedView(container, groupHead, 4);

        // A group caption is inserted whenever consecutive tasks change group, never before the
        // first; a group whose tasks are not contiguous is captioned again.
        String currentGroup = "";
        for (TaskDefinition task : session.tasks) {
            if (task.stage != stage
                    || (!selectedGroupId.isEmpty() && !selectedGroupId.equals(task.groupId))) continue;
            if (!currentGroup.isEmpty() && !currentGroup.equals(task.groupId)) {
                viewFactory.addSpacedView(container, viewFactory.createText(task.groupName + " · " + task.kind,
                        12, MainScreen.COLOR_TEXT_DIM), 18);
            }
            LinearLayout row = viewFactory.createCard();
            LinearLayout top = viewFactory.createRow();
            top.addView(viewFactory.createTag(task.kind));
            viewFactory.addSpacer(top, 7);
            TextView taskTitle = viewFactory.createTitle(16, task.title);
            taskTitle.setMaxLines(1);
            taskTitle.setEllipsize(TextUtils.TruncateAt.END);
            ViewFactory.addWeightedView(top, taskTitle, 1f);
            top.addView(viewFactory.createText("›", 22, MainScreen.COLOR_TEXT_DIM));
            row.addView(top);
            TextView summary = viewFactory.createText(task.summary, 12, MainScreen.COLOR_TEXT_DIM);
            summary.setMaxLines(2);
            summary.setEllipsize(TextUtils.TruncateAt.END);
            summary.setLineSpacing(viewFactory.dp(3), 1);
            viewFactory.addSpacedView(row, summary, 8);
            TaskSummary summary2 = summarize(task.goals);
            LinearLayout bottom = viewFactory.createRow();
            // List labels add "awaiting confirmation" for unconfirmed tasks, which the detail view
            // folds into "in progress".
            String taskStatus = summary2.conflict ? "存在冲突" : summary2.pendingSync ? "待同步"
                    : !summary2.confirmed ? "待确认"
                    : summary2.done == summary2.total ? "已完成" : "未完成";
            TextView status = viewFactory.createText(("• " + taskStatus + " · "
                    + summary2.done + " / " + summary2.total), 11,
                    summary2.done == summary2.total && summary2.confirmed
                            ? MainScreen.COLOR_GOLD : MainScreen.COLOR_TEXT_DIM);
            ViewFactory.addWeightedView(bottom, status, 1f);
            bottom.addView(viewFactory.createText("找人一起做 ›", 11, MainScreen.COLOR_TEXT_DIM));
            viewFactory.addSpacedView(row, bottom, 12);
            row.setContentDescription("任务 " + task.taskId);
            row.setFocusable(true);
            // Each card carries its task for the click handler, and the ›-arrow row only hints at
            // the action.
            row.setOnClickListener(new ClickActionHandler(8, this, task));
            viewFactory.addSpacedView(container, row, 9);
            currentGroup = task.groupId;
        }
        TextView resource = viewFactory.createText("任务资料：三角洲小涛查 · 请以游戏内为准",
                10, MainScreen.COLOR_TEXT_DIM);
        resource.setGravity(Gravity.CENTER);
        // The source note carries the whole catalogue to its click handler.
        resource.setOnClickListener(new ClickActionHandler(7, this, session));
        viewFactory.addSpacedView(container, resource, 16);
    }

}
