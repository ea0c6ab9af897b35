/*
 * Turns one button click into one of three actions, picked by kind. Case 0 opens a plain
 * information dialog. Case 1 builds a scrollable plan breakdown, runs a BackgroundTask2 against a
 * status label and gives each item a button showing its owned count. The default case validates
 * profile edits, locks the dialog and hands a ProfileUpdateTask to the owner's worker. That save
 * shares the owner's loading flag, its active-dialog check and the RequestCanceller kept in
 * loadTask.
 */
package app.core;

import android.app.AlertDialog;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Shared click handler for three dialogs. `kind` sets how the fields are cast: 0 gives
 * PriceSettingsPanel with title and message strings. 1 gives RecipeState with a PlanSummary and a
 * CacheResponse. Any other value gives ProfileDialogController with a dialog key string and its
 * AlertDialog.
 */
public final class ActionClickListener2 implements android.view.View.OnClickListener {
  public final Object owner;
  public final Object text;
  public final Object data;
  public final int kind;

  public ActionClickListener2(Object owner, Object text, Object data, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.text = text;
    this.data = data;
  }

  @Override
  public final void onClick(android.view.View view) {
    switch (this.kind) {
      case 0:
        {
          PriceSettingsPanel x = (PriceSettingsPanel) this.owner;
          new AlertDialogBuilder(x.activity)
              .setTitle((String) this.text)
              .setMessage((String) this.data)
              .setPositiveButton("知道了", null)
              .show();
          break;
        }
      case 1:
        {
          RecipeState x = (RecipeState) this.owner;
          // The status label is added first so it stays at the top of the column. Task y is built
          // with it and run at once on the click's thread, and the same instance goes to every
          // item's count listener below.
          android.widget.LinearLayout outer = x.createColumn();
          android.widget.TextView status =
              x.createLabel("", 20, true, MainScreen.COLOR_ACCENT);
          outer.addView(status);
          BackgroundTask2 y =
              new BackgroundTask2(x, status, (PlanSummary) this.text, 5);
          y.run();
          outer.addView(
              x.createHint(
                  (((CacheResponse) this.data).isFresh(System.currentTimeMillis())
                          ? "方案缓存有效"
                          : "方案缓存已过期，仅供参考")
                      + " \u00b7 战备值 "
                      + RecipeState.formatAmount(
                          ((PlanSummary) this.text).totalReadiness)));
          if (((PlanSummary) this.text).hasNonMarketItems()) {
            outer.addView(x.createHint("包含兑换或未知获取条件，预算使用整套参考价；已有标记不用于推算未知兑换成本。"));
          }
          HashMap<String, Integer> requiredByItem = new HashMap<>();
          java.util.List<PriceRecord> items = ((PlanSummary) this.text).items;
          for (PriceRecord item : items) {
            requiredByItem.put(
                item.id,
                requiredByItem.getOrDefault(item.id, 0).intValue() + item.quantity);
          }
          // There is one card per PriceRecord in list order, so two records with the same id get
          // two cards, each showing the same owned count.
          for (var item : items) {
            ViewGroup card = x.createCard();
            card.addView(
                x.createLabel(
                    item.name + " \u00d7 " + item.quantity,
                    15,
                    true,
                    MainScreen.COLOR_TEXT));
            // Only the exact strings "market" and "exchange" get their own wording; any other
            // acquisition value, null included, shows the pending-check text.
            card.addView(
                x.createHint(
                    item.slot
                        + " \u00b7 单价 "
                        + RecipeState.formatCoins(item.price)
                        + " \u00b7 "
                        + ("market".equals(item.acquisition)
                            ? "市场购买"
                            : "exchange".equals(item.acquisition)
                                ? "兑换"
                                : "获取条件待核对")));
            if (item.acquisitionNote != null) {
              card.addView(x.createHint(item.acquisitionNote));
            }
            var owned = x.prefs.getOwnedMap();
            // The button's click behaviour comes from the EditCountClickListener set below, which
            // receives this item, this button and task y.
            android.widget.Button count =
                x.createButton(
                    "已有 " + owned.getOrDefault(item.id, 0) + " 件",
                    false,
                    new NoOpTask());
            count.setContentDescription("已有装备 " + item.name);
            count.setOnClickListener(new EditCountClickListener(x, item, count, y));
            card.addView(count);
            x.addWithTopMargin(outer, card, 10);
          }
          new AlertDialogBuilder(x.activity)
              .setTitle(((PlanSummary) this.text).name)
              .setView(x.wrapScroll(outer))
              .setPositiveButton("关闭", null)
              .show();
          break;
        }
      default:
        {
          ProfileDialogController x = (ProfileDialogController) this.owner;
          // Does nothing while a save is in flight or when this key and AlertDialog are no longer
          // the owner's active dialog, so a second tap cannot start a second save.
          if (x.loading || !x.isActiveDialog((String) this.text, (AlertDialog) this.data)) {
            return;
          }
          org.json.JSONObject edits = new org.json.JSONObject();
          String game = x.bioField.getText().toString().trim();
          boolean show = x.visibilityBox.isChecked();
          try {
            String nick = x.nicknameField.getText().toString().trim();
            // Lengths are counted in code points, not chars. A nickname of two emoji is four chars
            // but counts as 2 and passes, while a single emoji counts as 1 and is rejected.
            if (nick.codePointCount(0, nick.length()) < 2
                || nick.codePointCount(0, nick.length()) > 16) {
              x.statusLabel.setText("昵称需要2～16个字。");
              return;
            }
            if (game.codePointCount(0, game.length()) > 64) {
              x.statusLabel.setText("游戏 ID 最多64个字。");
              return;
            }
            edits
                .put("nickname", nick)
                .put("avatar_id", x.defaultAvatarId)
                .put("identity_tags", ProfileDialogController.parseTags(8, x.tagsField.getText().toString()))
                .put(
                    "custom_identity_tags",
                    ProfileDialogController.parseTags(24, x.gameIdField.getText().toString()));
          } catch (Exception ex) {
            // Any exception while building the edits, including one from parseTags, ends the save
            // here with the tag-limit message.
            x.statusLabel.setText("标签最多展示8个、收藏24个，每个不超过12字。");
            return;
          }
          boolean changedProfile = false;
          for (String key
              : new String[] {
                "nickname", "avatar_id", "identity_tags", "custom_identity_tags"
              }) {
            // Each field is compared by its string form. A key missing from both objects therefore
            // compares "null" with "null" and counts as unchanged.
            changedProfile =
                changedProfile
                    || !String.valueOf(edits.opt(key))
                        .equals(String.valueOf(x.profile.opt(key)));
          }
          RequestCanceller saveCancel;
          boolean changedGame;
          org.json.JSONObject profileEdits = edits;
          // An absent game_id reads as an empty string and an absent show_game_id reads as true.
          // An empty, visible game ID therefore counts as unchanged for a profile lacking both
          // fields.
          changedGame =
              !game.equals(x.profile.optString("game_id"))
                  || show != x.profile.optBoolean("show_game_id", true);
          // The dialog is locked before the task is queued, so the early return above blocks
          // further clicks.
          x.loading = true;
          ((AlertDialog) this.data).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
          x.statusLabel.setText("正在保存…");
          // The same fresh canceller is stored as the owner's loadTask and passed to the task.
          x.loadTask = saveCancel = new RequestCanceller();
          x.worker.execute(
              new ProfileUpdateTask(
                  x,
                  (String) this.text,
                  changedProfile,
                  profileEdits,
                  saveCancel,
                  changedGame,
                  game,
                  show,
                  (AlertDialog) this.data));
        }
    }
  }
}
