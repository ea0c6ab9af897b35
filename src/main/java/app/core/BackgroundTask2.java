/*
 * Packs an owner and two argument objects into one Runnable; run switches on kind, casts the three
 * objects to the types that branch expects and does that branch's single job. The branches cover
 * news and feedback results for MainScreen, logout, heartbeat and usage-batch receipts checked
 * against SettingsRepository state, a diagnostics export, small UI updates, capture scheduling, QQ
 * login, journal file writes, chat mention reads, sync steps and a team dialog. Kinds 14 and 15 go
 * to private helpers. Several branches hand their result back through runOnUiThread or a Handler
 * once their request finishes.
 */
package app.core;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetia.recognition.prototype.CaptureService;
import com.cymetia.recognition.prototype.MainActivity;
import com.cymetia.recognition.prototype.QqLoginActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

// Runnable that carries up to three values and runs one of several small tasks, picked by kind.
public final class BackgroundTask2 implements Runnable {
    /**
     * Selects the branch in run; any value not listed in the switch falls to the default branch.
     */
    public final int kind;
    /**
     * owner, first and second are cast separately in each branch, so a task built with arguments
     * that don't match its kind fails with ClassCastException only when run.
     */
    public final Object owner;
    public final Object first;
    public final Object second;

    public BackgroundTask2(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    /**
     * The String parameter is stored in second and the third parameter in first, the reverse of
     * the other constructor's order.
     */
    public BackgroundTask2(Object owner, String second, Object first, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.second = second;
        this.first = first;
    }

    /**
     * Always builds a kind 7 task, which cancels the request when the account has changed.
     */
    public BackgroundTask2(String second, AuthManager owner, RequestCanceller first) {
        this.kind = 7;
        this.second = second;
        this.owner = owner;
        this.first = first;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainScreen screen = (MainScreen) owner;
                // A disposed screen ignores late results, so no views are rebuilt after disposal.
                if (screen.disposed)
                    return;
                JSONObject news = (JSONObject) first;
                // Only a non-null result is cached, together with the time it was stored; a null
                // result leaves the earlier cached news in place.
                if (news != null)
                    screen.prefs.prefs.edit().putString("news", news.toString())
                            .putLong("news_time", System.currentTimeMillis()).apply();
                screen.fetchingNews = false;
                // second carries the error text for the page, or null when there is none.
                screen.newsError = (String) second;
                screen.resumed = true;
                screen.buildTabs();
                // Only the news page, page 1, is rebuilt in place; other pages keep their views
                // and just get the rebuilt tabs.
                if (screen.currentPage == 1) {
                    screen.contentLayout.removeAllViews();
                    screen.buildNewsPage();
                }
                screen.maybeShowNotices();
                return;
            }
            case 1: {
                String draft = (String) second;
                AuthManager auth = (AuthManager) first;
                MainScreen screen = (MainScreen) owner;
                boolean submitted = false;
                try {
                    // When no submission_id is stored, getString returns a fresh random UUID for
                    // this call only; this branch doesn't write it back.
                    JSONObject body = new JSONObject()
                            .put("submission_id", screen.prefs.prefs.getString("submission_id", java.util.UUID.randomUUID().toString()))
                            .put("category", "bug")
                            .put("message", draft)
                            .put("client_version", "m1.3.3");
                    price.feed.PriceFeedVerifier feedback = new price.feed.PriceFeedVerifier(3, false);
                    // verifyReady runs before the request, so if it throws nothing is sent and
                    // submitted stays false.
                    AccountCheck.verifyReady();
                    feedback.submitFeedback(auth
                            .refreshToken(auth.state.accountId, null, false), body);
                    // Reached only if every step above succeeded; any exception leaves submitted
                    // false, is swallowed, and the result is still reported below.
                    submitted = true;
                } catch (Exception ignored) {
                }
                FeedbackResultTask resultTask = new FeedbackResultTask(screen, submitted,
                        draft);
                // The result is delivered on the activity's UI thread whether the submission
                // worked or not.
                screen.activity.runOnUiThread(resultTask);
                return;
            }
            case 2: {
                ExecutorService executor = (ExecutorService) first;
                String refreshToken = (String) second;
                AuthManager auth = (AuthManager) owner;
                try {
                    // Errors from the logout request are swallowed.
                    auth.request("POST", "/api/v1/auth/logout", null,
                            new JSONObject().put("refresh_token", refreshToken));
                } catch (Exception ignored) {
                } finally {
                    // The executor passed in is shut down in finally whether the request succeeded
                    // or not; shutdown lets running work finish but the executor takes no new
                    // tasks.
                    executor.shutdown();
                }
                return;
            }
            case 3: {
                SettingsRepository repository = (SettingsRepository) owner;
                ObservationPayload payload = (ObservationPayload) first;
                RequestCanceller canceller = (RequestCanceller) second;
                // Only a ResponseException sets a nonzero delay, taken from its subcode in
                // seconds.
                long retryDelayMs;
                // Outcome codes passed to the tracker: 1 ok, 2 retryable failure, 3 HTTP 401, 4
                // rejected or malformed, 5 usage consent required.
                int outcome = 1;
                try {
                    // A cancelled request returns before any network call and before the shared
                    // state below is touched.
                    if (canceller.cancelled)
                        return;
                    // A root payload is a heartbeat; a payload with a parent is a usage batch
                    // built from that parent.
                    JSONObject body = payload
                            .isRoot()
                                    ? SettingsRepository.heartbeatBody(payload)
                                    : SettingsRepository.usageBatchBody(payload.parent);
                    AuthManager auth = AuthManager.getInstance(repository.context);
                    JSONObject receipt = auth.callAuthorized(
                            payload.deviceId,
                            "POST",
                            payload.isRoot() ? "/api/v1/client/heartbeat" : "/api/v1/client/usage-batches",
                            body, canceller);
                    // The receipt must echo the request: a flagged heartbeat needs schema_version
                    // 2, anything else 1, and heartbeat_id or batch_id must equal
                    // payload.requestId. Example: a flagged root payload accepts only schema 2
                    // with its own random requestId as heartbeat_id.
                    int expectedSchema = payload.isRoot() && payload.flagged ? 2 : 1;
                    String idKey = payload.isRoot() ? "heartbeat_id" : "batch_id";
                    Object v = receipt.get("schema_version");
                    Object u = receipt.get(idKey);
                    // schema_version must be stored as an Integer or Long; a Double or String
                    // holding the right value still fails the check.
                    if ((!(v instanceof Integer) && !(v instanceof Long))
                            || ((Number) v).longValue() != expectedSchema || !(u instanceof String)
                            || !payload.requestId.equals(u))
                        throw new IllegalArgumentException("observation_receipt_identity");
                    // The timestamp is parsed only to check its format; the value isn't kept.
                    Instant.parse(receipt.getString("received_at"));
                    if (payload.isRoot()) {
                        // Heartbeat receipts must ask for exactly 60 seconds; any other interval
                        // throws IllegalArgumentException and so gives outcome 4.
                        if (receipt.getInt("next_heartbeat_seconds") != 60)
                            throw new IllegalArgumentException("heartbeat_interval");
                        Instant.parse(receipt.getString("online_until"));
                    } else if (!"accepted".equals(receipt.getString("status")))
                        throw new IllegalArgumentException("usage_receipt_status");
                    retryDelayMs = 0L;
                } catch (ResponseException e) {
                    // Negative subcodes are clamped to 0; for example, subcode 30 gives 30000 ms.
                    retryDelayMs = Math.max(0L, e.subcode) * 1000L;
                    int code = e.code;
                    // Trace: 401 gives 3; 429, any code of 500 or more, and codes of 0 or below
                    // give 2; otherwise the message usage_statistics_consent_required gives 5 and
                    // everything else gives 4.
                    outcome = code == 401 ? 3
                            : code == 429 || code >= 500 || code <= 0
                                    ? 2
                                    : "usage_statistics_consent_required".equals(e.message) ? 5 : 4;
                } catch (Exception e) {
                    retryDelayMs = 0L;
                    // Receipt validation and JSON errors count as rejections (4); any other
                    // failure is treated as retryable (2) with no delay.
                    outcome = e instanceof IllegalArgumentException || e instanceof JSONException ? 4 : 2;
                }
                synchronized (repository.lock) {
                    // Clears the pending slot only if it still holds this task's canceller, so a
                    // newer request's canceller isn't dropped.
                    if (repository.pendingCancel == canceller)
                        repository.pendingCancel = null;
                    // Results that arrive after the repository stopped (runState 0) or after
                    // cancellation are discarded.
                    if (repository.runState == 0 || canceller.cancelled)
                        return;
                    SyncTracker tracker = repository.tracker;
                    // Also discarded when the tracker has moved to another generation or device
                    // since this payload was built, so stale results never reach the tracker.
                    if (payload.startMs != tracker.generation
                            || !Objects.equals(tracker.tag, payload.deviceId))
                        return;
                    tracker.onTaskOutcome(payload, outcome,
                            android.os.SystemClock.elapsedRealtime(), retryDelayMs, Math.random());
                    // For outcome 1 the text depends on whether the tracker is closed; outcome 2
                    // gets a retry message; 3, 4 and 5 share the reconfirm message.
                    repository.statusMessage = outcome == 1
                            ? (tracker.closed ? "在线心跳正常；服务器暂不支持使用统计" : "监控已连接")
                            : (outcome == 2 ? "监控连接失败，稍后重试" : "监控等待重新确认");
                }
                // Listeners are notified outside the lock, and only after the tracker was updated.
                repository.notifyChanged();
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) owner;
                DocumentSession session = (DocumentSession) first;
                Uri uri = (Uri) second;
                try {
                    // Checked before the report is built; any exception here or later goes to the
                    // catch, which posts MainActivityTask kind 2 instead of kind 1.
                    session.checkCancelled();
                    AssistantPreferences prefs = new AssistantPreferences(
                            (android.content.Context) activity);
                    String report = "游戏识别助手 · 本机诊断\n"
                            + "应用版本：m1.3.3 / 183\n"
                            + "Android："
                            + android.os.Build.VERSION.RELEASE
                            + "\n手机型号："
                            + android.os.Build.MANUFACTURER
                            + " / "
                            + android.os.Build.MODEL
                            + "\n识别服务运行："
                            + CaptureService.running
                            + "\n识别暂停："
                            + CaptureService.paused
                            + "\n识别档位："
                            + prefs.getRecognitionMode().label
                            + "\n仓库识别："
                            + prefs.getFlag("warehouse_enabled")
                            + "\n显示悬浮标注："
                            + prefs.getFlag("overlay_enabled")
                            + "\n显示物品名称："
                            + prefs.getFlag("label_names")
                            + "\n显示物品边框："
                            + prefs.getFlag("label_boxes")
                            + "\n显示价格："
                            + prefs.getFlag("label_prices")
                            + "\n个人物资锚点匹配门槛：0.75"
                            ;
                    // The thresholds in this part are fixed text, not read from settings.
                    report += "\n仓库页面匹配门槛：0.8"
                            + "\n物品分类门槛：0.8 / 前两名分差 0.45"
                            + "\n悬浮权限："
                            + android.provider.Settings.canDrawOverlays(activity)
                            + "\n采集方式：系统屏幕共享，无需无障碍"
                            + "\n实际采集模式："
                            + CaptureService.captureSource
                            + (CaptureService.running ? "（运行中）" : "（已停止）")
                            + "\n识别状态："
                            + CaptureService.statusText
                            + "\n价格数据："
                            + PriceSyncManager.getInstance(activity).getStatusText()
                            + ProtectedModelManager.getInstance(activity).getStatusText()
                            + "\n运行状态上报："
                            + SettingsRepository.getInstance(activity).statusMessage
                            + "\n应用完整性："
                            + (AccountCheck.integrityProblem(activity)
                                    == null ? "通过" : "未通过")
                            + CaptureService.stats.dumpReport(android.os.SystemClock.elapsedRealtime());
                    // The saved support text is appended only when the current stats hold no
                    // records.
                    if (!CaptureService.stats.hasRecords()) {
                        try {
                            String support = "";
                            java.io.File f = new java.io.File(activity.getFilesDir(),
                                    "last-session-support.txt");
                            // A missing file, or one over 262144 bytes, adds nothing; read errors
                            // are ignored and leave the report as it was.
                            if (f.isFile() && f.length() <= 262144L)
                                support = new String(java.nio.file.Files.readAllBytes(f.toPath()),
                                        java.nio.charset.StandardCharsets.UTF_8);
                            report += support;
                        } catch (Exception ignored) {
                        }
                    }
                    String contents = report
                            + CaptureService.stats.trace.exportAndHash(activity.getFilesDir())
                            + "\n\n此文件不包含截图、游戏账号、设备序列号或登录凭据。\n";
                    // The file is written before the completion task is posted; postIfCurrent
                    // receives the session along with the task.
                    activity.writeSettingsFile(session, uri, contents);
                    activity.postIfCurrent(session,
                            new MainActivityTask(activity, 1));
                } catch (Exception ignored) {
                    activity.postIfCurrent(session,
                            new MainActivityTask(activity, 2));
                }
                return;
            }
            case 5: {
                RecipeState state = (RecipeState) owner;
                StringBuilder builder = new StringBuilder();
                PlanSummary summary = (PlanSummary) second;
                // The prefix depends on whether the plan has non-market items; the amount comes
                // from computeCost with the owned-item map from prefs.
                String text = builder.append(summary.hasNonMarketItems() ? "整套参考价 "  : "还需购买 ")
                        .append(RecipeState.formatCoins(summary.computeCost(state.prefs.getOwnedMap()))).toString();
                ((TextView) first).setText(text);
                return;
            }
            case 6: {
                ProjectionCapture capture;
                capture = (ProjectionCapture) owner;
                // Both checks and the scheduling call run while holding capture.lock.
                synchronized (capture.lock) {
                    FrozenSnapshot snapshot = (FrozenSnapshot) first;
                    FrameSample sample = (FrameSample) second;
                    // The else pairs with the inner if: when canCapture is false nothing is
                    // scheduled. Otherwise a capture is scheduled only if the frame source
                    // revision still matches the snapshot and applyItemMask returns true; a
                    // mismatched revision skips applyItemMask, and either failure retries after 20
                    // ms.
                    if (capture.canCapture())
                        if (capture.frameSource.revision == snapshot.lastTimeMs
                                && capture.frameSource.applyItemMask(snapshot.firstTimeMs, sample.ids))
                            capture.scheduleCapture();
                        else
                            capture.scheduleDelayed(20L);
                }
                return;
            }
            case 7: {
                String accountId = (String) second;
                AuthManager auth = (AuthManager) owner;
                RequestCanceller canceller = (RequestCanceller) first;
                // Cancels only when the current account differs from the one recorded when the
                // task was built; the same account leaves the request running.
                if (!accountId.equals(auth.state.accountId))
                    canceller.cancel();
                return;
            }
            case 8: {
                String state = (String) first;
                int requestCode = QqLoginActivity.NONE;
                QqLoginActivity activity = (QqLoginActivity) owner;
                AuthManager auth;
                try {
                    auth = AuthManager.getInstance(activity);
                    String code = (String) second;
                    // With no code, the auth URL is built and handed to QqLoginBrowserTask mode 0
                    // on the UI thread.
                    if (code == null) {
                        String authUrl = auth.buildQqAuthUrl();
                        activity
                                .runOnUiThread(new QqLoginBrowserTask(activity, authUrl, 0));
                        return;
                    }
                    // With a code, login completes using code and state, and QqLoginNavigator then
                    // runs on the UI thread.
                    auth.loginWithQq(code, state);
                    activity.runOnUiThread(new QqLoginNavigator(activity, 0));
                    return;
                } catch (Exception e) {
                    // Only the qq_login_unavailable response gets the service-not-ready message;
                    // every other failure gets the generic retry message, both shown through mode
                    // 1.
                    String message = (e instanceof ResponseException) && ((ResponseException) e).message
                            .equals("qq_login_unavailable") ? "QQ 登录尚未开通，请等待服务配置完成。" : "登录未完成，请返回助手后重试。";
                    activity.runOnUiThread(new QqLoginBrowserTask(activity, message, 1));
                }
                return;
            }
            case 9: {
                java.io.File file = (java.io.File) first;
                byte[] bytes = (byte[]) second;
                SessionTimingJournal journal = (SessionTimingJournal) owner;
                // Opened in append mode, so bytes go after existing content; try-with-resources
                // closes the stream.
                try (java.io.FileOutputStream append = new java.io.FileOutputStream(file, true)) {
                    append.write(bytes);
                } catch (Exception e) {
                    synchronized (journal) {
                        // Only the exception's simple class name is kept, set under the journal's
                        // monitor; a later failure overwrites an earlier one.
                        journal.writeError = e.getClass().getSimpleName();
                    }
                }
                return;
            }
            case 10: {
                SessionTimingJournal journal;
                journal = (SessionTimingJournal) owner;
                File dir = (File) first;
                File file = (File) second;
                try {
                    // The directory is created if absent; a failed mkdirs becomes an IOException
                    // and is recorded like any other error.
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new IOException("directory");
                    // latest.txt holds only the file's name in UTF-8, not its path or contents,
                    // and replaces any earlier content.
                    Files.write(new File(dir, "latest.txt").toPath(),
                            file.getName().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    synchronized (journal) {
                        journal.writeError = e.getClass().getSimpleName();
                    }
                }
                return;
            }
            case 11: {
                SeasonChatManager chatManager = (SeasonChatManager) owner;
                ChatRoomState roomModel = (ChatRoomState) first;
                String messageId = (String) second;
                Handler handler = chatManager.handler;
                try {
                    AuthManager api = chatManager.api;
                    String accountId = roomModel.identity;
                    String connectionId = roomModel.connectionId;
                    RequestCanceller canceller = new RequestCanceller();
                    // Both ids must be valid UUID strings; UUID.fromString throws
                    // IllegalArgumentException otherwise, so the request isn't sent.
                    UUID.fromString(connectionId);
                    UUID.fromString(messageId);
                    api.callAuthorized(accountId, "POST", "/api/v1/season-chat/mentions/read",
                            new JSONObject().put("connection_id", connectionId).put("message_id", messageId),
                            canceller);
                } catch (Exception notificationError) {
                } finally {
                    // Posted in finally, so UiTaskRunner kind 3 runs on the handler whether the
                    // request succeeded, failed or was skipped.
                    handler.post(new UiTaskRunner(chatManager, 3));
                }
                return;
            }
            case 12: {
                ProfileDialogController controller = (ProfileDialogController) owner;
                AlertDialog dialog = (AlertDialog) first;
                // The label changes only if this dialog is still the active one for the key in
                // second, so an older dialog's failure leaves a newer one alone.
                if (controller.isActiveDialog((String) second, dialog))
                    controller.statusLabel.setText("资料读取未完成，请稍后重试。");
                return;
            }
            case 13: {
                SyncManager manager = (SyncManager) owner;
                GameCatalog catalog = (GameCatalog) first;
                String accountId = (String) second;
                // Cleared before the closed check, so the flag is reset even when the manager has
                // closed.
                manager.syncScheduled = false;
                if (manager.closed)
                    return;
                manager.session = catalog;
                // For the current account the sync goes ahead if ready; for another account the
                // manager restarts, but only while running.
                if (manager.isCurrentAccount(accountId)) {
                    manager.syncIfReady();
                } else if (manager.running) {
                    manager.start();
                }
                return;
            }
            case 14: {
                submitPendingSync();
                return;
            }
            case 15: {
                showTeamDialog();
                return;
            }
            default: {
                M.d_2 loader = (M.d_2) owner;
                k0.e_2 initLock = (k0.e_2) first;
                ThreadPoolExecutor loaderExecutor = (ThreadPoolExecutor) second;
                try {
                    // Any Throwable from the lookup or the registration below, including the null
                    // case, goes to the catch.
                    androidx.emoji2.text.n_2 provider = i0.a_2.f(loader.a);
                    if (provider == null)
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    androidx.emoji2.text.m_2 metadataLoader = provider.a;
                    synchronized (metadataLoader.d) {
                        // The executor is set while holding metadataLoader.d.
                        metadataLoader.f = loaderExecutor;
                    }
                    provider.a.a(new androidx.emoji2.text.i_2(initLock, loaderExecutor));
                } catch (Throwable t) {
                    // On failure the Throwable is passed to initLock.x and the executor is shut
                    // down, so it takes no new tasks.
                    initLock.x(t);
                    loaderExecutor.shutdown();
                }
                return;
            }
        }
    }

    /**
     * Saves the pending progress for the account held in syncState, then always posts a
     * BackgroundTask of kind 0 for accountId on the manager's handler.
     */
    private void submitPendingSync() {
        SyncManager manager = (SyncManager) owner;
        LocalSyncState syncState = (LocalSyncState) first;
        String accountId = (String) second;
        try {
            new PlayerProfileHelper(manager.activity, (String) syncState.account)
                    .saveProgress(syncState);
        } catch (Exception e) {
            // The failure message is set only if accountId is still the current account.
            if (manager.isCurrentAccount(accountId))
                manager.statusText = "待同步操作未能保存，请保持助手开启并重试。";
        } finally {
            manager.handler.post(new BackgroundTask(manager, accountId, 0));
        }
    }

    /**
     * Logged-out users get the panel's listener instead of the dialog.
     */
    private void showTeamDialog() {
        SeasonTaskPanel panel = (SeasonTaskPanel) owner;
        GameCatalog catalog = (GameCatalog) first;
        TaskDefinition task = (TaskDefinition) second;
        if (!AuthManager.getInstance(panel.activity).state.loggedIn) {
            panel.listener.run();
            return;
        }
        LinearLayout team = panel.viewFactory.createColumn();
        team.setPadding(panel.viewFactory.dp(20f), 0, panel.viewFactory.dp(20f),
                panel.viewFactory.dp(12f));
        panel.viewFactory.addSpacedView(team,
                panel.viewFactory.createText("任务与进度共用，按你要玩的平台约队。", 12,
                        MainScreen.COLOR_TEXT_DIM),
                8);
        // The dialog is created before the buttons so each ChatPulseTask can hold it; the buttons
        // still go into the team layout the dialog already holds.
        AlertDialog dialog = new AlertDialogBuilder(panel.activity)
                .setTitle("找人一起做").setView(team).setNegativeButton("取消", null)
                .create();
        // 1 is mobile and 2 is pc; a platform missing from matchmakingPlatforms gets no button, so
        // the dialog can end up with only the hint text.
        for (int platform : new int[]{1, 2}) {
            if (!catalog.matchmakingPlatforms
                    .contains(platform == 2 ? "pc" : "mobile"))
                continue;
            // The boolean passed to createButton is true only for the panel's current platform.
            panel.viewFactory.addSpacedView(team,
                    panel.viewFactory.createButton(
                            platform == 1 ? "手游约队" : "电脑端约队",
                            platform == panel.platform,
                            new ChatPulseTask(panel, dialog, catalog,
                                    task, platform)),
                    10);
        }
        DialogShower.showDialog(dialog);
    }
}
