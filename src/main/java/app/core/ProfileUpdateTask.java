/*
 * Runs off the UI thread to save a profile. It sends an authorized PUT for the presentation fields
 * and another for the game id, each only when its flag is set. It then posts a ProfileSaveTask to
 * the controller's UI handler carrying the results, and any error, for the dialog.
 */
package app.core;

import android.app.AlertDialog;

import org.json.JSONObject;

public final class ProfileUpdateTask
implements Runnable {
    public final ProfileDialogController owner;
    public final String userId;
    public final boolean updatePresentation;
    public final JSONObject profileFields;
    public final RequestCanceller listener;
    public final boolean updateGameId;
    public final String gameId;
    public final boolean showGameId;
    public final AlertDialog dialog;
    public ProfileUpdateTask(final ProfileDialogController owner, final String userId, final boolean updatePresentation, final JSONObject profileFields, final RequestCanceller listener, final boolean updateGameId, final String gameId, final boolean showGameId, final AlertDialog dialog) {
        this.owner = owner;
        this.userId = userId;
        this.updatePresentation = updatePresentation;
        this.profileFields = profileFields;
        this.listener = listener;
        this.updateGameId = updateGameId;
        this.gameId = gameId;
        this.showGameId = showGameId;
        this.dialog = dialog;
        return;
    }

    @Override
    public final void run() {
        String userId = this.userId;
        JSONObject profileFields = this.profileFields;
        String gameId = this.gameId;
        boolean showGameId = this.showGameId;
        ProfileDialogController owner = this.owner;
        JSONObject patchResult = null;
        boolean gameIdSaved = false;
        Exception updateError = null;
        try {
            AuthManager accountManager = owner.accounts;
            RequestCanceller listener = this.listener;
            // Exactly these four fields are copied. If profileFields lacks any of them, get throws
            // JSONException, which is recorded as the error, and the game-id request is skipped.
            if (this.updatePresentation) {
                JSONObject presentation = new JSONObject();
                String[] keys = { "nickname", "avatar_id", "identity_tags", "custom_identity_tags" };
                int i = 0;
                while (i < 4) {
                    String key = keys[i];
                    presentation.put(key, profileFields.get(key));
                    ++i;
                }
                patchResult = accountManager.callAuthorized(userId, "PUT", "/api/v1/me/profile/presentation", presentation, listener);
            }
            if (this.updateGameId) {
                // Runs after the presentation request, so a failure there means the game id is
                // never sent.
                JSONObject gameIdPatch = new JSONObject().put("game_id", gameId).put("show_game_id", showGameId);
                accountManager.callAuthorized(userId, "PUT", "/api/v1/me/profile/game-id", gameIdPatch, listener);
                // Set only after the request returns without throwing.
                gameIdSaved = true;
            }
        } catch (Exception e) {
            updateError = e;
        }
        // Posted in every case, whether the save succeeded or failed, so the dialog is always
        // updated on the UI thread.
        owner.uiHandler.post(new ProfileSaveTask(owner, userId, this.dialog, patchResult, gameIdSaved, gameId, showGameId, updateError));
    }
}
