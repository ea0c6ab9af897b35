/*
 * Applies the outcome of a profile save to its controller. It clears the loading flag and stops if
 * the dialog is no longer the active one. Otherwise it merges any returned profile and game-id
 * fields and re-enables the positive button. On success the profile becomes the draft, a toast is
 * shown and the dialog closes. On failure a status message is chosen by whether any part was saved
 * and by the HTTP status.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileSaveTask implements Runnable {
    public final ProfileDialogController owner;
    public final String profileName;
    public final AlertDialog dialog;
    public final JSONObject profile;
    public final boolean attachGameId;
    public final String gameId;
    public final boolean showGameId;
    public final Exception error;

    public ProfileSaveTask(
            ProfileDialogController owner,
            String profileName,
            AlertDialog dialog,
            JSONObject profile,
            boolean attachGameId,
            String gameId,
            boolean showGameId,
            Exception error) {
        this.owner = owner;
        this.profileName = profileName;
        this.dialog = dialog;
        this.profile = profile;
        this.attachGameId = attachGameId;
        this.gameId = gameId;
        this.showGameId = showGameId;
        this.error = error;
    }

    @Override
    public void run() {
        // The flag is cleared before the active-dialog check, so a stale result still ends the
        // loading state.
        owner.loading = false;
        if (!owner.isActiveDialog(profileName, dialog)) {
            return;
        }
        if (profile != null) {
            owner.profile = profile;
        }
        if (attachGameId) {
            try {
                // The game-id fields go into owner.profile, which is the returned profile when one
                // came back. A JSONException is rethrown unchecked.
                owner.profile.put("game_id", gameId).put("show_game_id", showGameId);
            } catch (JSONException unexpected) {
                throw new IllegalStateException(unexpected);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        if (error == null) {
            // draft now refers to the same JSONObject as profile.
            owner.draft = owner.profile;
            owner.statusText = profileName;
            DialogShower.showToast(owner.activity, 0, "\u8d44\u6599\u5df2\u4fdd\u5b58");
            dialog.dismiss();
            return;
        }
        // Nothing was saved: report the failure by HTTP status
        if (profile == null && !attachGameId) {
            if (error instanceof ResponseException && ((ResponseException) error).code == 404) {
                owner.statusLabel.setText("\u8d44\u6599\u4fdd\u5b58\u670d\u52a1\u5c1a\u672a\u63a5\u901a\uff0c\u8f93\u5165\u5df2\u4fdd\u7559\u3002");
                return;
            }
            owner.statusLabel.setText(
                    error instanceof ResponseException && ((ResponseException) error).code == 422
                            ? "\u5185\u5bb9\u672a\u901a\u8fc7\u6821\u9a8c\uff0c\u8bf7\u68c0\u67e5\u6635\u79f0\u3001\u6807\u7b7e\u6216\u6e38\u620f ID\u3002"
                            : "\u4fdd\u5b58\u672a\u5b8c\u6210\uff0c\u8f93\u5165\u5df2\u4fdd\u7559\uff0c\u8bf7\u91cd\u8bd5\u3002");
            return;
        }
        // Otherwise part of the data was stored, so a partial-save message is shown.
        owner.statusLabel.setText("\u90e8\u5206\u8d44\u6599\u5df2\u4fdd\u5b58\uff0c\u5176\u4f59\u672a\u4fdd\u5b58\uff1b\u8f93\u5165\u5df2\u4fdd\u7559\uff0c\u8bf7\u91cd\u8bd5\u3002");
    }
}
