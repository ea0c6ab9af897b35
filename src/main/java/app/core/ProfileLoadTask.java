/*
 * Runs one of two steps of a profile load, chosen by mode. Mode 0 fetches the profile with an
 * authorized GET through the controller's accounts. It then posts a ViewTask carrying the result
 * to the controller's UI handler. If the request or the post throws, it posts a mode 1 copy of
 * itself instead. Mode 1 sets a fixed unavailable text and fills the dialog layout from the draft.
 * It does this only when the controller is still open, the same account is signed in and the
 * request was not cancelled.
 */
package app.core;

import android.os.Handler;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class ProfileLoadTask implements Runnable {
    public final int mode;
    public final ProfileDialogController owner;
    public final String profileId;
    public final RequestCanceller role;
    public final LinearLayout layout;
    public final UiAction state;

    public ProfileLoadTask(
            ProfileDialogController owner,
            String profileId,
            RequestCanceller role,
            LinearLayout layout,
            UiAction state,
            int mode) {
        this.mode = mode;
        this.owner = owner;
        this.profileId = profileId;
        this.role = role;
        this.layout = layout;
        this.state = state;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                {
                    String loadedId = profileId;
                    RequestCanceller loadedToken = role;
                    LinearLayout loadedDialogLayout = layout;
                    UiAction loadedJson = state;
                    ProfileDialogController loadedController = owner;
                    Handler handler = loadedController.uiHandler;
                    // The labelled block lets a failed request jump straight to the fallback post
                    // after it.
                    load: {
                        ViewTask applyTask;
                        try {
                            JSONObject profile =
                                    loadedController.accounts.callAuthorized(
                                            loadedId,
                                            "GET",
                                            "/api/v1/me/profile",
                                            null,
                                            loadedToken);
                            applyTask =
                                    new ViewTask(
                                            loadedController,
                                            loadedId,
                                            loadedToken,
                                            profile,
                                            loadedDialogLayout,
                                            loadedJson);
                        } catch (Exception error) {
                            // An exception from the request, or from building the ViewTask, skips
                            // to the fallback.
                            break load;
                        }
                        try {
                            // A successful post ends the task. If posting throws, control falls
                            // through to the fallback post.
                            handler.post(applyTask);
                            return;
                        } catch (Exception error) {
                        }
                    }
                    // Loading failed: show the profile as unavailable
                    handler.post(
                            new ProfileLoadTask(
                                    loadedController,
                                    loadedId,
                                    loadedToken,
                                    loadedDialogLayout,
                                    loadedJson,
                                    1));
                    return;
                }
            default:
                {
                    ProfileDialogController loadedController = owner;
                    String loadedId = profileId;
                    RequestCanceller loadedToken = role;
                    LinearLayout loadedDialogLayout = layout;
                    UiAction loadedJson = state;
                    // Drops stale results: a closed controller, a switched account or a cancelled
                    // token leaves the dialog untouched.
                    if (!loadedController.closed
                            && loadedId.equals(loadedController.accounts.state.accountId)
                            && !loadedToken.cancelled) {
                        // Sets a fixed unavailable message before the layout is refilled from the
                        // draft.
                        loadedController.loadingText = "\u8d44\u6599\u6682\u4e0d\u53ef\u7528";
                        loadedController.fillProfile(
                                loadedDialogLayout, loadedJson, loadedController.draft);
                    }
                    return;
                }
        }
    }
}
