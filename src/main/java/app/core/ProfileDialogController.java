/*
 * Controls the profile dialog. show() replaces any open dialog with a loading one, then runs the
 * load on a single background worker, passing a cancel token that the dialog's dismiss listener
 * also receives. isActiveDialog lets callers confirm that the same dialog and the same account are
 * still current. fillProfile builds the identity row and, for logged-in users, a game-ID card with
 * copy and edit actions. close() marks the controller closed, cancels both tokens and stops the
 * worker, after which show() returns at once.
 */
package app.core;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetia.recognition.prototype.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人资料弹窗控制器。管理资料卡的加载、显示、游戏ID编辑及复制操作。
 */
public final class ProfileDialogController implements AutoCloseable {

    public final MainActivity activity;
    public AlertDialog dialog;
    public EditText nicknameField;
    public EditText gameIdField;
    public EditText bioField;
    public EditText tagsField;
    public CheckBox visibilityBox;
    public TextView statusLabel;
    /**
     * A single thread runs loads one at a time in submission order; close() shuts it down.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so work posted here runs on the UI thread.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final AuthManager accounts;
    public RequestCanceller pendingTask;
    /**
     * dismissDialogs resets loading; closed is set only by close() and blocks any later show().
     */
    public boolean loading, closed;
    public JSONObject profile, draft;
    /**
     * Captured in show() from the account id, so a running load knows which user it was started
     * for.
     */
    public String currentUserId = "";
    public String statusText = "";
    /**
     * Shown in place of the game ID while loaded is null.
     */
    public String loadingText = "正在读取…";
    public final ViewFactory layouts;
    public final PlayerProfileHelper avatars;
    public RequestCanceller loadTask;
    public String defaultAvatarId = "scout";

    public ProfileDialogController(MainActivity activity) {
        this.activity = activity;
        accounts = AuthManager.getInstance(activity);
        layouts = new ViewFactory(activity);
        avatars = new PlayerProfileHelper(activity);
    }

    /**
     * 将标签 JSONArray 拼接为逗号分隔的字符串。
     */
    public static String joinTags(JSONArray source) {
        ArrayList<String> parts = new ArrayList<>();
        // A null array yields an empty string; for ["a","b"] the result is "a，b", joined with a
        // full-width comma.
        if (source != null) for (int i = 0; i < source.length(); i++) parts.add(source.optString(i));
        return TextUtils.join("，", parts);
    }

    /**
     * 解析标签字符串为 JSONArray，支持逗号/中文逗号/换行分隔并忽略大小写去重；
     * 单个标签超过 12 个字符或标签总数超过上限时抛出异常。
     */
    public static JSONArray parseTags(int maxTags, String raw) throws org.json.JSONException {
        JSONArray out = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        // Splits on ASCII commas, full-width commas and newlines; "Sniper, sniper，Medic" gives
        // ["Sniper","Medic"], keeping the first spelling of each duplicate.
        for (String part : raw.split("[,，\\n]")) {
            String tag = part.trim();
            if (tag.isEmpty()) continue;
            // Counting code points makes a surrogate pair count as one character; a 13-character
            // tag throws.
            if (tag.codePointCount(0, tag.length()) > 12) throw new org.json.JSONException("long_tag");
            if (seen.add(tag.toLowerCase(Locale.ROOT))) out.put(tag);
        }
        // The count is checked after duplicates are removed, so repeated tags do not count toward
        // maxTags.
        if (out.length() > maxTags) throw new org.json.JSONException("many_tags");
        return out;
    }

    /**
     * 检查当前对话框是否仍为活跃状态（未关闭、未被替换、未消失）。
     *
     * @param expectedUserId 期望的用户 ID
     * @param candidate      候选对话框实例
     * @return 若对话框仍有效返回 true
     */
    public final boolean isActiveDialog(String expectedUserId, AlertDialog candidate) {
        // Compares by reference: after a newer show() assigns a new dialog, a candidate from an
        // older load no longer matches. An account switch also fails the check.
        return !closed && dialog == candidate && candidate.isShowing()
                && expectedUserId.equals(accounts.state.accountId);
    }

    /** 取消加载任务并关闭对话框。 */
    public final void dismissDialogs() {
        // The load token is cancelled before the dialog is dismissed.
        if (loadTask != null) loadTask.cancel();
        if (dialog != null) dialog.dismiss();
        loading = false;
    }

    /** 关闭控制器，释放资源。 */
    @Override
    public final void close() {
        closed = true;
        dismissDialogs();
        // pendingTask is separate from loadTask, which dismissDialogs has already cancelled.
        if (pendingTask != null) pendingTask.cancel();
        // shutdownNow also interrupts a load that is already running.
        worker.shutdownNow();
    }

    /**
     * 创建次要文本标签。
     *
     * @param text 标签文字
     * @return TextView 实例
     */
    public final TextView createLabel(String text) {
        TextView result = layouts.createText(text, 12, MainScreen.COLOR_TEXT_DIM);
        result.setPadding(0, layouts.dp(6.0F), 0, layouts.dp(7.0F));
        return result;
    }

    /**
     * 填充资料卡内容，显示头像、昵称、标签、游戏 ID 等信息。
     *
     * @param target 目标容器
     * @param action 点击操作
     * @param loaded 已加载的资料 JSON，可为 null
     */
    public final void fillProfile(LinearLayout target, UiAction action, JSONObject loaded) {
        target.removeAllViews();
        LinearLayout identity = layouts.createRow();
        // Before data arrives the default "scout" avatar is used; optString gives "" when
        // avatar_id is missing.
        identity.addView(avatars.createAvatarView(54, loaded == null ? "scout" : loaded.optString("avatar_id")));
        layouts.addSpacer(identity, 12);
        LinearLayout names = layouts.createColumn();
        // A null profile shows a generic title, and a missing or empty nickname becomes a prompt
        // to set one; logged-out users always see the login title.
        String displayName = loaded == null ? "我的资料" : loaded.optString("nickname", "");
        if (displayName.isEmpty()) displayName = "设置昵称";
        names.addView(layouts.createTitle(21, accounts.state.loggedIn ? displayName : "登录账号"));
        String tagText = loaded == null ? "头像、昵称与身份标签" : joinTags(loaded.optJSONArray("identity_tags"));
        layouts.addSpacedView(names, layouts.createText(tagText.isEmpty() ? "编辑个人资料" : tagText, 12, MainScreen.COLOR_TEXT_DIM), 6);
        ViewFactory.addWeightedView(identity, names, 1.0F);
        identity.setOnClickListener(new ClickActionHandler(6, this, action));
        identity.setContentDescription("我的约队资料");
        View accountButton = layouts.createSecondaryButton("账号", action);
        accountButton.setContentDescription("账号与授权");
        identity.addView(accountButton);
        target.addView(identity);
        if (accounts.state.loggedIn) {
            LinearLayout gameSection = layouts.createCard();
            gameSection.addView(layouts.createText("游戏 ID", 11, MainScreen.COLOR_TEXT_DIM));
            LinearLayout gameIdLine = layouts.createRow();
            String gameId = loaded == null ? "" : loaded.optString("game_id", "");
            // The title has three states: loadingText while loading, "未填写" for an empty ID, and
            // otherwise the ID itself.
            ViewFactory.addWeightedView(gameIdLine, layouts.createTitle(17, loaded == null ? loadingText : gameId.isEmpty() ? "未填写" : gameId), 1.0F);
            // The visibility note and the copy button appear only when an ID exists; show_game_id
            // counts as public when absent.
            if (!gameId.isEmpty()) {
                gameIdLine.addView(layouts.createText(loaded.optBoolean("show_game_id", true) ? "已公开" : "已隐藏", 11, MainScreen.COLOR_TEXT_DIM));
                View copyButton = layouts.createSecondaryButton("复制", new TaskRunner(9, this, gameId));
                copyButton.setContentDescription("复制游戏ID");
                gameIdLine.addView(copyButton);
            }
            View editButton = layouts.createSecondaryButton("编辑", new UiTaskRunner(this, 4));
            editButton.setContentDescription("编辑游戏ID");
            gameIdLine.addView(editButton);
            layouts.addSpacedView(gameSection, gameIdLine, 3);
            layouts.addSpacedView(target, gameSection, 18);
        }
    }

    /**
     * 显示个人资料弹窗，异步加载资料数据。
     */
    public final void show() {
        if (closed) return;
        if (!accounts.state.loggedIn) {
            DialogShower.showToast(activity, 0, "请先登录账号");
            return;
        }
        // Any previous dialog and its load are cancelled before the new state is set up.
        dismissDialogs();
        currentUserId = accounts.state.accountId;
        LinearLayout body = layouts.createColumn();
        body.setPadding(layouts.dp(20.0F), layouts.dp(10.0F), layouts.dp(20.0F), layouts.dp(10.0F));
        statusLabel = createLabel("正在读取资料…");
        body.addView(statusLabel);
        dialog = new AlertDialogBuilder(activity)
                .setTitle("我的资料").setView(body).setNegativeButton("关闭", null).create();
        DialogShower.showDialog(dialog);
        // A local reference pins this dialog for the listener and the task, because the dialog
        // field may be replaced by a later show().
        AlertDialog currentDialog = dialog;
        loadTask = new RequestCanceller();
        currentDialog.setOnDismissListener(new DismissListener(loadTask, 1));
        // The task receives the user id and dialog captured here, which isActiveDialog can later
        // compare against the current ones.
        worker.execute(new ProfileTask(this, currentUserId, loadTask, currentDialog, 2));
    }
}
