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
     * kind picks the branch in run(). Each constructor stores values by role, so what first and
     * second hold depends on kind.
     */
    public final int kind;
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
     * Takes second before first. The fields end up the same as with the other constructor.
     */
    public BackgroundTask2(Object owner, String second, Object first, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.second = second;
        this.first = first;
    }

    /**
     * Always kind 7, which cancels first when the endpoint has changed since second was read.
     */
    public BackgroundTask2(String second, AuthManager owner, RequestCanceller first) {
        this.kind = 7;
        this.second = second;
        this.owner = owner;
        this.first = first;
    }

    @Override
    public final void run() {
        // Each case casts owner, first and second to its own types. A kind built with mismatched
        // values fails with ClassCastException here.
        switch (kind) {
            case 0: {
                MainScreen controllerModel0 = (MainScreen) owner;
                // A disposed screen gets no update at all, not even the fetchingNews reset.
                if (controllerModel0.disposed)
                    return;
                JSONObject controllerModel0r = (JSONObject) first;
                // A null result keeps the cached news and its timestamp. The error text, flags and
                // tabs are still refreshed.
                if (controllerModel0r != null)
                    controllerModel0.prefs.prefs.edit().putString("news", controllerModel0r.toString())
                            .putLong("news_time", System.currentTimeMillis()).apply();
                controllerModel0.fetchingNews = false;
                controllerModel0.newsError = (String) second;
                controllerModel0.resumed = true;
                controllerModel0.buildTabs();
                // The news page is rebuilt only when it is the one showing.
                if (controllerModel0.currentPage == 1) {
                    controllerModel0.contentLayout.removeAllViews();
                    controllerModel0.buildNewsPage();
                }
                controllerModel0.maybeShowNotices();
                return;
            }
            case 1: {
                String controllerModel1 = (String) second;
                AuthManager controllerModel1r = (AuthManager) first;
                MainScreen controllerModel1rr = (MainScreen) owner;
                // Stays false if building the JSON, refreshing the token or submitting throws. The
                // outcome is reported on the UI thread either way.
                boolean controllerModel1rrr = false;
                try {
                    JSONObject controllerModel1rrrr = new JSONObject()
                            .put("submission_id", controllerModel1rr.prefs.prefs.getString("submission_id", java.util.UUID.randomUUID().toString()))
                            .put("category", "bug")
                            .put("message", controllerModel1)
                            .put("client_version", "m1.3.3");
                    price.feed.PriceFeedVerifier feedback = new price.feed.PriceFeedVerifier(3, false);
                    AccountCheck.verifyReady();
                    feedback.submitFeedback(controllerModel1r
                            .refreshToken((String) controllerModel1r.state.accountId, null, false), controllerModel1rrrr);
                    controllerModel1rrr = true;
                } catch (Exception ignored) {
                }
                FeedbackResultTask controllerModel1rrrrr = new FeedbackResultTask(controllerModel1rr, controllerModel1rrr,
                        controllerModel1);
                controllerModel1rr.activity.runOnUiThread(controllerModel1rrrrr);
                return;
            }
            case 2: {
                ExecutorService controllerModel2 = (ExecutorService) first;
                String controllerModel2r = (String) second;
                AuthManager controllerModel2rr = (AuthManager) owner;
                try {
                    controllerModel2rr.request("POST", "/api/v1/auth/logout", null,
                            new JSONObject().put("refresh_token", controllerModel2r));
                } catch (Exception ignored) {
                } finally {
                    // Logout is best effort. Failures are ignored, and the executor is shut down
                    // on every path.
                    controllerModel2.shutdown();
                }
                return;
            }
            case 3: {
                SettingsRepository controllerModel3 = (SettingsRepository) owner;
                ObservationPayload controllerModel3r = (ObservationPayload) first;
                RequestCanceller controllerModel3rr = (RequestCanceller) second;
                // Retry delay in milliseconds. It stays 0 unless the server sent a subcode.
                long controllerModel3rrr;
                // Outcome code for onEvent: 1 success, 2 retryable, 3 on 401, 4 rejected or
                // malformed receipt, 5 usage consent missing.
                int controllerModel3rrrr = 1;
                try {
                    // A request cancelled before sending returns without clearing inFlight or
                    // changing the status.
                    if (controllerModel3rr.cancelled)
                        return;
                    JSONObject controllerModel3rrrr0 = controllerModel3r
                            .isRoot()
                                    ? SettingsRepository.heartbeatBody(controllerModel3r)
                                    : SettingsRepository.usageBatchBody(controllerModel3r.parent);
                    AuthManager controllerModel3rrrr1 = AuthManager.getInstance(controllerModel3.context);
                    JSONObject controllerModel3rrrr0r = controllerModel3rrrr1.callAuthorized(
                            controllerModel3r.deviceId,
                            "POST",
                            controllerModel3r.isRoot() ? "/api/v1/client/heartbeat" : "/api/v1/client/usage-batches",
                            controllerModel3rrrr0, controllerModel3rr);
                    // A flagged heartbeat expects schema version 2 and everything else expects 1.
                    // A mismatch, or a receipt id other than requestId, is classed as rejected
                    // (4).
                    int controllerModel3rrrr0r0 = controllerModel3r.isRoot() && controllerModel3r.flagged ? 2 : 1;
                    String controllerModel3rrrr0r1 = controllerModel3r.isRoot() ? "heartbeat_id" : "batch_id";
                    Object v = controllerModel3rrrr0r.get("schema_version");
                    Object u = controllerModel3rrrr0r.get(controllerModel3rrrr0r1);
                    // JSON numbers may arrive as Integer or Long, so both are accepted.
                    if ((!(v instanceof Integer) && !(v instanceof Long))
                            || ((Number) v).longValue() != controllerModel3rrrr0r0 || !(u instanceof String)
                            || !controllerModel3r.requestId.equals(u))
                        throw new IllegalArgumentException("observation_receipt_identity");
                    // This parse only validates. A malformed time throws DateTimeParseException,
                    // which is neither IllegalArgumentException nor JSONException, so it is
                    // classed as retryable (2).
                    Instant.parse(controllerModel3rrrr0r.getString("received_at"));
                    if (controllerModel3r.isRoot()) {
                        // The server must confirm exactly 60 seconds. Any other interval is
                        // treated as a rejected receipt.
                        if (controllerModel3rrrr0r.getInt("next_heartbeat_seconds") != 60)
                            throw new IllegalArgumentException("heartbeat_interval");
                        Instant.parse(controllerModel3rrrr0r.getString("online_until"));
                    } else if (!"accepted".equals(controllerModel3rrrr0r.getString("status")))
                        throw new IllegalArgumentException("usage_receipt_status");
                    controllerModel3rrr = 0L;
                } catch (ResponseException e) {
                    // Negative subcodes clamp to 0. For example, subcode 30 gives a 30000 ms
                    // delay.
                    controllerModel3rrr = Math.max(0L, e.subcode) * 1000L;
                    int controllerModel3rrrr0r = e.code;
                    // 401 is checked first. Then 429, 5xx and codes of 0 or below are retryable,
                    // and the consent message is picked out of the remaining rejections.
                    controllerModel3rrrr = controllerModel3rrrr0r == 401 ? 3
                            : controllerModel3rrrr0r == 429 || controllerModel3rrrr0r >= 500 || controllerModel3rrrr0r <= 0
                                    ? 2
                                    : "usage_statistics_consent_required".equals(e.message) ? 5 : 4;
                } catch (Exception e) {
                    controllerModel3rrr = 0L;
                    controllerModel3rrrr = e instanceof IllegalArgumentException || e instanceof JSONException ? 4 : 2;
                }
                // inFlight is cleared only while it still points at this request, so a newer
                // request started meanwhile keeps its slot.
                synchronized (controllerModel3.lock) {
                    if (controllerModel3.pendingCancel == controllerModel3rr)
                        controllerModel3.pendingCancel = null;
                    // The result is dropped if monitoring stopped, the request was cancelled, or
                    // the tracker moved to another generation or device after this payload was
                    // built.
                    if (controllerModel3.runState == 0 || controllerModel3rr.cancelled)
                        return;
                    SyncTracker controllerModel3rrr0 = controllerModel3.tracker;
                    if (controllerModel3r.startMs != controllerModel3rrr0.generation
                            || !Objects.equals(controllerModel3rrr0.tag, controllerModel3r.deviceId))
                        return;
                    controllerModel3rrr0.onTaskOutcome(controllerModel3r, controllerModel3rrrr,
                            android.os.SystemClock.elapsedRealtime(), controllerModel3rrr, Math.random());
                    controllerModel3.statusMessage = controllerModel3rrrr == 1
                            ? (controllerModel3rrr0.closed ? "在线心跳正常；服务器暂不支持使用统计" : "监控已连接")
                            : (controllerModel3rrrr == 2 ? "监控连接失败，稍后重试" : "监控等待重新确认");
                }
                // Published after the lock is released.
                controllerModel3.notifyChanged();
                return;
            }
            case 4: {
                MainActivity controllerModel4 = (MainActivity) owner;
                DocumentSession controllerModel4r = (DocumentSession) first;
                Uri controllerModel4rr = (Uri) second;
                String controllerModel4rrr = MainActivity.processToken;
                try {
                    controllerModel4r.checkCancelled();
                    AssistantPreferences controllerModel4rrrr = new AssistantPreferences(
                            (android.content.Context) controllerModel4);
                    String controllerModel4rrrrr = "游戏识别助手 · 本机诊断\n"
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
                            + controllerModel4rrrr.getRecognitionMode().label
                            + "\n仓库识别："
                            + controllerModel4rrrr.getFlag("warehouse_enabled")
                            + "\n显示悬浮标注："
                            + controllerModel4rrrr.getFlag("overlay_enabled")
                            + "\n显示物品名称："
                            + controllerModel4rrrr.getFlag("label_names")
                            + "\n显示物品边框："
                            + controllerModel4rrrr.getFlag("label_boxes")
                            + "\n显示价格："
                            + controllerModel4rrrr.getFlag("label_prices")
                            + "\n个人物资锚点匹配门槛：0.75"
                            ;
                    controllerModel4rrrrr += "\n仓库页面匹配门槛：0.8"
                            + "\n物品分类门槛：0.8 / 前两名分差 0.45"
                            + "\n悬浮权限："
                            + android.provider.Settings.canDrawOverlays(controllerModel4)
                            + "\n采集方式：系统屏幕共享，无需无障碍"
                            + "\n实际采集模式："
                            + CaptureService.captureSource
                            + (CaptureService.running ? "（运行中）" : "（已停止）")
                            + "\n识别状态："
                            + CaptureService.statusText
                            + "\n价格数据："
                            + PriceSyncManager.getInstance(controllerModel4).getStatusText()
                            + ProtectedModelManager.getInstance(controllerModel4).getStatusText()
                            + "\n运行状态上报："
                            + SettingsRepository.getInstance(controllerModel4).statusMessage
                            + "\n应用完整性："
                            + (AccountCheck.integrityProblem(controllerModel4)
                                    == null ? "通过" : "未通过")
                            + CaptureService.stats.dumpReport(android.os.SystemClock.elapsedRealtime());
                    // The previous session's support file is appended only when this session has
                    // no records. Files over 262144 bytes are skipped, and read errors are
                    // ignored.
                    if (!CaptureService.stats.hasRecords()) {
                        try {
                            String support = "";
                            java.io.File f = new java.io.File(controllerModel4.getFilesDir(),
                                    "last-session-support.txt");
                            if (f.isFile() && f.length() <= 262144L)
                                support = new String(java.nio.file.Files.readAllBytes(f.toPath()),
                                        java.nio.charset.StandardCharsets.UTF_8);
                            controllerModel4rrrrr += support;
                        } catch (Exception ignored) {
                        }
                    }
                    String contents = controllerModel4rrrrr
                            + CaptureService.stats.trace.exportAndHash(controllerModel4.getFilesDir())
                            + "\n\n此文件不包含截图、游戏账号、设备序列号或登录凭据。\n";
                    controllerModel4.writeSettingsFile(controllerModel4r, controllerModel4rr, contents);
                    // Success posts MainActivityTask kind 1 and any failure kind 2. Both go
                    // through postIfCurrent with this session.
                    controllerModel4.postIfCurrent(controllerModel4r,
                            new MainActivityTask(controllerModel4, 1));
                } catch (Exception ignored) {
                    controllerModel4.postIfCurrent(controllerModel4r,
                            new MainActivityTask(controllerModel4, 2));
                }
                return;
            }
            case 5: {
                RecipeState controllerModel5 = (RecipeState) owner;
                StringBuilder controllerModel5r = new StringBuilder();
                PlanSummary controllerModel5rr = (PlanSummary) second;
                // The wording depends on hasNonMarketItems. The cost is computed against the owned
                // map from prefs.
                String controllerModel5rrr = controllerModel5r.append(controllerModel5rr.hasNonMarketItems() ? "整套参考价 "  : "还需购买 ")
                        .append(RecipeState.formatCoins(controllerModel5rr.computeCost(controllerModel5.prefs.getOwnedMap()))).toString();
                ((TextView) first).setText(controllerModel5rrr);
                return;
            }
            case 6: {
                ProjectionCapture controllerModel6;
                controllerModel6 = (ProjectionCapture) owner;
                synchronized (controllerModel6.lock) {
                    FrozenSnapshot controllerModel6r = (FrozenSnapshot) first;
                    FrameSample controllerModel6rr = (FrameSample) second;
                    // Nothing is scheduled when canCapture() is false. Capture runs now only if
                    // the last frame time and ids still match the snapshot; otherwise it retries
                    // after 20 ms.
                    if (controllerModel6.canCapture())
                        if (controllerModel6.frameSource.revision == controllerModel6r.lastTimeMs
                                && controllerModel6.frameSource.applyItemMask(controllerModel6r.firstTimeMs, controllerModel6rr.ids))
                            controllerModel6.scheduleCapture();
                        else
                            controllerModel6.scheduleDelayed(20L);
                }
                return;
            }
            case 7: {
                String controllerModel7 = (String) second;
                AuthManager controllerModel7r = (AuthManager) owner;
                RequestCanceller controllerModel7rr = (RequestCanceller) first;
                // second must be non-null, or equals throws NullPointerException.
                if (!controllerModel7.equals((String) controllerModel7r.state.accountId))
                    controllerModel7rr.cancel();
                return;
            }
            case 8: {
                String controllerModel8 = (String) first;
                int controllerModel8r = QqLoginActivity.NONE;
                QqLoginActivity controllerModel8rr = (QqLoginActivity) owner;
                AuthManager controllerModel8rrr;
                try {
                    controllerModel8rrr = AuthManager.getInstance(controllerModel8rr);
                    String controllerModel8rrrr = (String) second;
                    // A null second starts the flow by opening the authorization URL. A non-null
                    // one goes to loginWithQq together with first.
                    if (controllerModel8rrrr == null) {
                        String controllerModel8rrrrr = controllerModel8rrr.buildQqAuthUrl();
                        controllerModel8rr
                                .runOnUiThread(new QqLoginBrowserTask(controllerModel8rr, controllerModel8rrrrr, 0));
                        return;
                    }
                    controllerModel8rrr.loginWithQq(controllerModel8rrrr, controllerModel8);
                    controllerModel8rr.runOnUiThread(new QqLoginNavigator(controllerModel8rr, 0));
                    return;
                } catch (Exception e) {
                    // Only the qq_login_unavailable response gets its own text. Every other
                    // failure shows the generic retry message.
                    String controllerModel8rrrr = (e instanceof ResponseException) && ((ResponseException) e).message
                            .equals("qq_login_unavailable") ? "QQ 登录尚未开通，请等待服务配置完成。" : "登录未完成，请返回助手后重试。";
                    controllerModel8rr.runOnUiThread(new QqLoginBrowserTask(controllerModel8rr, controllerModel8rrrr, 1));
                }
                return;
            }
            case 9: {
                java.io.File controllerModel9 = (java.io.File) first;
                byte[] controllerModel9r = (byte[]) second;
                SessionTimingJournal controllerModel9rr = (SessionTimingJournal) owner;
                // The file is opened in append mode. A write error is recorded in writeError under
                // the journal's monitor rather than thrown.
                try (java.io.FileOutputStream append = new java.io.FileOutputStream(controllerModel9, true)) {
                    append.write(controllerModel9r);
                } catch (Exception e) {
                    synchronized (controllerModel9rr) {
                        controllerModel9rr.writeError = e.getClass().getSimpleName();
                    }
                }
                return;
            }
            case 10: {
                SessionTimingJournal controllerModel10;
                controllerModel10 = (SessionTimingJournal) owner;
                File controllerModel10r = (File) first;
                File controllerModel10rr = (File) second;
                try {
                    // The directory is created only when missing, and a failed mkdirs is recorded
                    // as an IOException.
                    if (!controllerModel10r.isDirectory() && !controllerModel10r.mkdirs())
                        throw new IOException("directory");
                    // latest.txt receives only the name of the second file, not its path.
                    Files.write(new File(controllerModel10r, "latest.txt").toPath(),
                            controllerModel10rr.getName().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    synchronized (controllerModel10) {
                        controllerModel10.writeError = e.getClass().getSimpleName();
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
                    // Both ids must parse as UUIDs or the request is never sent. The error is
                    // swallowed.
                    UUID.fromString(connectionId);
                    UUID.fromString(messageId);
                    api.callAuthorized(accountId, "POST", "/api/v1/season-chat/mentions/read",
                            new JSONObject().put("connection_id", connectionId).put("message_id", messageId),
                            canceller);
                } catch (Exception notificationError) {
                } finally {
                    // The UI task is posted whether or not the mark-read call succeeded.
                    handler.post(new UiTaskRunner(chatManager, 3));
                }
                return;
            }
            case 12: {
                ProfileDialogController controller4 = (ProfileDialogController) owner;
                AlertDialog dialog6 = (AlertDialog) first;
                // The message is set only while this dialog is still the active one for the key,
                // so a stale task leaves a newer dialog alone.
                if (controller4.isActiveDialog((String) second, dialog6))
                    controller4.statusLabel.setText("资料读取未完成，请稍后重试。");
                return;
            }
            case 13: {
                SyncManager controllerModel23 = (SyncManager) owner;
                GameCatalog controllerModel23r = (GameCatalog) first;
                String controllerModel23rr = (String) second;
                // Cleared before the closed check, so it is reset even when the store is closed.
                controllerModel23.syncScheduled = false;
                if (controllerModel23.closed)
                    return;
                controllerModel23.session = controllerModel23r;
                // The current account syncs. For any other account, a running store is started
                // again.
                if (controllerModel23.isCurrentAccount(controllerModel23rr)) {
                    controllerModel23.syncIfReady();
                } else if (controllerModel23.running) {
                    controllerModel23.start();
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
                // Every kind not listed above lands here, including out-of-range values.
                M.d_2 loader = (M.d_2) owner;
                k0.e_2 initLock = (k0.e_2) first;
                ThreadPoolExecutor loaderExecutor = (ThreadPoolExecutor) second;
                try {
                    androidx.emoji2.text.n_2 provider = i0.a_2.f(loader.a);
                    if (provider == null)
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    androidx.emoji2.text.m_2 metadataLoader = (androidx.emoji2.text.m_2) provider.a;
                    synchronized (metadataLoader.d) {
                        metadataLoader.f = loaderExecutor;
                    }
                    provider.a.a(new androidx.emoji2.text.i_2(initLock, loaderExecutor));
                } catch (Throwable t) {
                    initLock.x(t);
                    loaderExecutor.shutdown();
                }
                return;
            }
        }
    }

    /**
     * A save failure sets the status text only if the account is still current. The follow-up task
     * is posted in every case.
     */
    private void submitPendingSync() {
        SyncManager controllerModel16 = (SyncManager) owner;
        LocalSyncState controllerModel16r = (LocalSyncState) first;
        String controllerModel16rr = (String) second;
        try {
            new PlayerProfileHelper(controllerModel16.activity, (String) controllerModel16r.account)
                    .saveProgress(controllerModel16r);
        } catch (Exception e) {
            if (controllerModel16.isCurrentAccount(controllerModel16rr))
                controllerModel16.statusText = "待同步操作未能保存，请保持助手开启并重试。";
        } finally {
            controllerModel16.handler.post(new BackgroundTask(controllerModel16, controllerModel16rr, 0));
        }
    }

    private void showTeamDialog() {
        SeasonTaskPanel controllerModel22 = (SeasonTaskPanel) owner;
        GameCatalog controllerModel22r = (GameCatalog) first;
        TaskDefinition controllerModel22rr = (TaskDefinition) second;
        // A logged-out user gets the listener run instead of the dialog.
        if (!AuthManager.getInstance(controllerModel22.activity).state.loggedIn) {
            controllerModel22.listener.run();
            return;
        }
        LinearLayout team = controllerModel22.viewFactory.createColumn();
        team.setPadding(controllerModel22.viewFactory.dp(20f), 0, controllerModel22.viewFactory.dp(20f),
                controllerModel22.viewFactory.dp(12f));
        controllerModel22.viewFactory.addSpacedView(team,
                controllerModel22.viewFactory.createText("任务与进度共用，按你要玩的平台约队。", 12,
                        MainScreen.COLOR_TEXT_DIM),
                8);
        // The dialog is created before the buttons so each button's task can refer to it. Buttons
        // go into the team view already set on the dialog.
        AlertDialog dialog3 = new AlertDialogBuilder(controllerModel22.activity)
                .setTitle("找人一起做").setView(team).setNegativeButton("取消", null)
                .create();
        for (int platform : new int[]{1, 2}) {
            // Platform 2 is checked against "pc" and any other value against "mobile". Platforms
            // the catalog doesn't list get no button.
            if (!controllerModel22r.matchmakingPlatforms
                    .contains(platform == 2 ? "pc" : "mobile"))
                continue;
            controllerModel22.viewFactory.addSpacedView(team,
                    controllerModel22.viewFactory.createButton(
                            platform == 1 ? "手游约队" : "电脑端约队",
                            platform == controllerModel22.platform,
                            new ChatPulseTask(controllerModel22, dialog3, controllerModel22r,
                                    controllerModel22rr, platform)),
                    10);
        }
        DialogShower.showDialog(dialog3);
    }
}
