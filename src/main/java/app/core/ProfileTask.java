/*
 * Runnable that picks one of five jobs by kind and casts four untyped fields back to that job's
 * inputs. The two constructors store their second and third arguments in different fields, so the
 * overload a call site binds to must match the casts of its case. Kind 2 fetches the profile off
 * the UI handler and posts kind 3 on success or BackgroundTask2 on failure. Kind 3 builds the
 * profile editor dialog from that JSON. Kind 0 loads recipe history, kind 1 confirms discarding a
 * pending chat message, and any other kind runs a season-task sync that always posts a
 * BackgroundTask.
 */
package app.core;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cymetia.recognition.prototype.MainActivity;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class ProfileTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;
    public final Object text;
    public final Object extra;

    /**
     * Keeps runner in target, stateKey in text, session in value and cache in extra.
     */
    public ProfileTask(AutoCloseable runner, String stateKey, Object session, Object cache, int kind) {
        this.kind = kind;
        this.target = runner;
        this.text = stateKey;
        this.value = session;
        this.extra = cache;
    }
    /**
     * Keeps panel in target, itemKey in value, task in text and handler in extra; the middle two
     * are swapped compared with the other constructor.
     */
    public ProfileTask(Object panel, Object itemKey, Object task, Object handler, int kind) {
        this.kind = kind;
        this.target = panel;
        this.value = itemKey;
        this.text = task;
        this.extra = handler;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final RecipeState rowPanel = (RecipeState) target;
                final CacheEntry2 query = (CacheEntry2) value;
                final LinearLayout rowCell = (LinearLayout) extra;
                rowPanel.loadHistory(query, (String) text, rowCell);
                return;
            }
            case 1: {
                final ChatRoomPanel panel = (ChatRoomPanel) target;
                final MainActivity activity = (MainActivity) value;
                final SharedPreferences prefs = (SharedPreferences) text;
                final SeasonChatManager owner = (SeasonChatManager) extra;
                // Only the positive button acts, through ChatClickListener mode 1. "保留" has no
                // listener and just closes the dialog.
                new AlertDialogBuilder(activity)
                        .setTitle("放弃待发消息？")
                        .setMessage("上次发送结果未知，对方可能已经收到。放弃后不会继续重试。")
                        .setPositiveButton("放弃", new ChatClickListener(panel, prefs, owner, 1))
                        .setNegativeButton("保留", null)
                        .show();
                return;
            }
            case 2: {
                final String userId = (String) text;
                final RequestCanceller cancelled = (RequestCanceller) value;
                final AlertDialog progress = (AlertDialog) extra;
                final ProfileDialogController owner = (ProfileDialogController) target;
                final Handler main = owner.uiHandler;
                try {
                    // The request uses the caller's canceller, so it can be aborted from outside
                    // while it runs here.
                    final JSONObject profile = owner.accounts.callAuthorized(userId, "GET", "/api/v1/me/profile", null, cancelled);
                    // A successful result goes back through the UI handler as kind 3, carrying
                    // owner, user id, progress dialog and profile.
                    main.post(new ProfileTask(owner, userId, progress, profile, 3));
                } catch (Exception ignored) {
                    // Any failure, cancellation included, is handed to BackgroundTask2 kind 12 on
                    // the UI handler.
                    main.post(new BackgroundTask2(owner, userId, progress, 12));
                }
                return;
            }
            case 3: {
                final ProfileDialogController owner = (ProfileDialogController) target;
                final String userId = (String) text;
                final AlertDialog progress = (AlertDialog) value;
                // The result is dropped if this user and progress dialog are no longer the active
                // ones, so a late response cannot open a dialog.
                if (owner.isActiveDialog(userId, progress)) {
                    owner.profile = (JSONObject) extra;
                    // The listener is cleared first, so dismissing the progress dialog here does
                    // not run its dismiss handling.
                    progress.setOnDismissListener(null);
                    progress.dismiss();
                    ViewFactory layouts = owner.layouts;
                    LinearLayout content = layouts.createColumn();
                    content.setPadding(layouts.dp(20), 0, layouts.dp(20), layouts.dp(15));
                    content.addView(owner.createLabel("昵称"));
                    owner.nicknameField = layouts.createInput("2～16个汉字、字母、数字或下划线", owner.profile.optString("nickname"));
                    owner.nicknameField.setContentDescription("编辑昵称");
                    content.addView(owner.nicknameField);
                    LinearLayout gridLayout;
                    layouts.addSpacedView(content, owner.createLabel("选择角色头像"), 14);
                    // If the profile has no avatar_id, "scout" is preselected.
                    owner.defaultAvatarId = owner.profile.optString("avatar_id", "scout");
                    // Two rows of three give avatar indices 0 to 5, so avatarIds and avatarNames
                    // need at least six entries. For example, row 1 covers indices 3, 4 and 5.
                    for (int rowIndex = 0; rowIndex < 2; rowIndex++) {
                        LinearLayout rowItem = layouts.createRow();
                        for (int index = rowIndex * 3; index < rowIndex * 3 + 3; index++) {
                            // Copied into a final local so each click listener keeps its own
                            // index.
                            final int avatarIndex = index;
                            LinearLayout avatarButton = layouts.createColumn();
                            avatarButton.setGravity(Gravity.CENTER);
                            avatarButton.setPadding(layouts.dp(4), layouts.dp(8), layouts.dp(4), layouts.dp(8));
                            avatarButton.addView(owner.avatars.createAvatarView(56, PlayerProfileHelper.avatarIds[avatarIndex]));
                            layouts.addSpacedView(avatarButton, owner.createLabel(PlayerProfileHelper.avatarNames[avatarIndex]), 3);
                            avatarButton.setContentDescription("选择头像" + PlayerProfileHelper.avatarNames[avatarIndex]);
                            // The tag holds the avatar id, which the alpha check below compares
                            // against. Only the button whose tag matches defaultAvatarId is drawn
                            // fully opaque; the rest are at 0.5.
                            avatarButton.setTag(PlayerProfileHelper.avatarIds[avatarIndex]);
                            avatarButton.setAlpha(owner.defaultAvatarId.equals(avatarButton.getTag()) ? 1f : 0.5f);
                            avatarButton.setOnClickListener(new AvatarFilterClickListener(owner, avatarIndex, content));
                            ViewFactory.addWeightedView(rowItem, avatarButton, 1);
                        }
                        gridLayout = rowItem;
                        // Each row view is tagged "avatars" before it is added to content, which
                        // is also passed to every avatar click listener.
                        gridLayout.setTag("avatars");
                        content.addView(gridLayout);
                    }
                    layouts.addSpacedView(content, owner.createLabel("展示标签"), 14);
                    owner.tagsField = layouts.createInput("逗号分隔，最多8个", ProfileDialogController.joinTags(owner.profile.optJSONArray("identity_tags")));
                    content.addView(owner.tagsField);
                    layouts.addSpacedView(content, layouts.createText("预设：欧美猛攻、跑刀鼠鼠、贪吃鬼", 11, MainScreen.COLOR_TEXT_DIM), 6);
                    layouts.addSpacedView(content, owner.createLabel("自定义标签库"), 14);
                    // The custom tag library text goes into gameIdField, and the game ID itself
                    // goes into bioField below.
                    owner.gameIdField = layouts.createInput("逗号分隔，最多24个，每个12字以内", ProfileDialogController.joinTags(owner.profile.optJSONArray("custom_identity_tags")));
                    content.addView(owner.gameIdField);
                    layouts.addSpacedView(content, owner.createLabel("游戏 ID"), 14);
                    owner.bioField = layouts.createInput("填写游戏 ID", owner.profile.optString("game_id"));
                    owner.bioField.setContentDescription("编辑游戏ID输入");
                    content.addView(owner.bioField);
                    owner.visibilityBox = new CheckBox(owner.activity);
                    owner.visibilityBox.setText("向其他玩家展示游戏 ID");
                    owner.visibilityBox.setTextColor(MainScreen.COLOR_TEXT);
                    owner.visibilityBox.setTextSize(13);
                    // State sets are matched in order. The checked state comes first and takes
                    // gold, and the empty set then matches everything else and takes the dim
                    // colour.
                    owner.visibilityBox.setButtonTintList(new ColorStateList(
                            new int[][] {new int[] {android.R.attr.state_checked}, new int[0]},
                            new int[] {MainScreen.COLOR_GOLD, MainScreen.COLOR_TEXT_DIM}
                    ));
                    // A missing show_game_id defaults to visible.
                    owner.visibilityBox.setChecked(owner.profile.optBoolean("show_game_id", true));
                    owner.visibilityBox.setContentDescription("展示游戏ID");
                    layouts.addSpacedView(content, owner.visibilityBox, 6);
                    owner.statusLabel = layouts.createText("", 12, MainScreen.COLOR_TEXT_DIM);
                    layouts.addSpacedView(content, owner.statusLabel, 9);
                    ScrollView scroll = new ScrollView(owner.activity);
                    scroll.addView(content);
                    // Both buttons are created with null listeners. Closing just dismisses, and
                    // any Save behaviour comes from the show listener set below.
                    owner.dialog = new AlertDialogBuilder(owner.activity)
                            .setTitle("我的资料")
                            .setView(scroll)
                            .setNegativeButton("关闭", null)
                            .setPositiveButton("保存", null)
                            .create();
                    AlertDialog buttonDialog = owner.dialog;
                    // The account id is read now and given to the show listener, so the dialog
                    // stays tied to the account it opened for.
                    String accountId = owner.currentUserId;
                    buttonDialog.setOnDismissListener(new DismissListener(owner, 2));
                    owner.dialog.setOnShowListener(new DialogShowListener2(owner, buttonDialog, accountId));
                    DialogShower.showDialog(owner.dialog);
                }
                return;
            }
            default: {
                final SyncManager owner = (SyncManager) target;
                final String userId = (String) text;
                final AuthState state = (AuthState) value;
                final GameCatalog gameCatalog = (GameCatalog) extra;
                // The new canceller is registered in owner.listeners for the length of the sync
                // and removed in finally.
                final RequestCanceller cancelled = new RequestCanceller();
                owner.listeners.add(cancelled);
                // Only a fully completed sync reports state 5; every other exit reports 4.
                int doneState = 4;
                try {
                    // The current-account check is repeated after each slow step, here and at the
                    // later checks. An account switch makes the sync return early, and finally
                    // still reports state 4.
                    if (!owner.isCurrentAccount(userId)) return;
                    PlayerProfileHelper profileHelper = new PlayerProfileHelper(owner.activity, state.accountId);
                    // A progress store held in memory is reused; otherwise one is loaded from disk
                    // for this account.
                    LocalSyncState progress = owner.progressStore == null ? profileHelper.loadProgress() : owner.progressStore;
                    if (!owner.isCurrentAccount(userId)) return;
                    // Written under the progress object's lock, which it shares with other users
                    // of the same store.
                    synchronized (progress) { progress.profileId = gameCatalog.catalogRevision; }
                    owner.progressStore = progress;
                    AuthState currentAuth = owner.accountStore.state;
                    RequestRunnerAdapter requests = new RequestRunnerAdapter(owner, userId);
                    // The catalog id goes into the URL path, so it must be one or more ASCII
                    // letters, digits, underscores or hyphens. An empty id fails because of the +.
                    if (!gameCatalog.catalogId.matches("[a-zA-Z0-9_-]+")) throw new IllegalArgumentException("invalid_catalog_id");
                    JSONObject payload = requests.request("GET", "/api/v1/season-tasks/catalogs/" + gameCatalog.catalogId, null, cancelled);
                    GameCatalog freshCatalog = new GameCatalog(payload);
                    // The server copy must match the id, the revision and the exact set of goal
                    // ids. A mismatch throws, which skips the merge and ends in state 4.
                    if (!freshCatalog.catalogId.equals(gameCatalog.catalogId)
                            || !freshCatalog.catalogRevision.equals(gameCatalog.catalogRevision)
                            || !freshCatalog.goalsById.keySet().equals(gameCatalog.goalsById.keySet())) throw new IOException("catalog_revision_mismatch");
                    ApiClient client = new ApiClient(requests);
                    LinkedHashMap updates = client.fetchSeasonProgress(gameCatalog, currentAuth.accountId, cancelled);
                    if (!owner.isCurrentAccount(userId)) return;
                    // The fetched progress is merged and saved before drainQueue runs, so the
                    // drain works from the merged state.
                    progress.mergeProgress(currentAuth.accountId, updates);
                    profileHelper.saveProgress(progress);
                    owner.drainQueue(client, gameCatalog, progress, profileHelper, currentAuth.accountId, userId, cancelled);
                    if (owner.isCurrentAccount(userId)) {
                        owner.statusText = "云端进度已读取";
                        doneState = 5;
                    }
                } catch (Exception error) {
                    // The error text is shown only for the same account, and not when the sync was
                    // cancelled on purpose.
                    if (owner.isCurrentAccount(userId) && !cancelled.cancelled) owner.statusText = SyncManager.syncErrorMessage(error);
                } finally {
                    owner.listeners.remove(cancelled);
                    // Every exit, whether normal, error or early return, removes the canceller and
                    // posts exactly one BackgroundTask with the final state.
                    owner.handler.post(new BackgroundTask(owner, userId, doneState));
                }
                return;
            }
        }
    }
}
