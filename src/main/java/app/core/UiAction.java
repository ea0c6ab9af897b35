/*
 * Runs one UI command, chosen by actionId, against a MainScreen: page switches, fixed info
 * dialogs, clipboard copies, feedback submission and network work. Actions 7 and 17 check
 * preconditions and then hand slow work to screen.executor, 7 by queuing action 24 and 17 by
 * queuing a BackgroundTask2. Actions 22 and 24 call the network or model layer directly and post
 * their outcome back with runOnUiThread. Any id without its own case opens the account menu.
 */
package app.core;

import android.app.Activity;

import com.cymetia.recognition.prototype.CaptureService;

import org.json.JSONObject;

import price.feed.PriceFeedVerifier;

public final class UiAction implements Runnable {
    public final int actionId;
    public final MainScreen host;

    public UiAction(MainScreen host, int actionId) {
        this.actionId = actionId;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            default: {
                this.host.showAccountMenu();
                return;
            }
            case 9: {
                this.host.setPage(1);
                return;
            }
            case 8: {
                this.host.setPage(2);
                return;
            }
            case 10: {
                this.host.setPage(3);
                return;
            }
            // Ids 6, 20 and 21 all lead to page 8, and ids 5 and 19 both lead to page 6.
            case 6: {
                this.host.setPage(8);
                return;
            }
            case 4: {
                this.host.setPage(7);
                return;
            }
            case 5: {
                this.host.setPage(6);
                return;
            }
            case 21: {
                this.host.setPage(8);
                return;
            }
            case 20: {
                this.host.setPage(8);
                return;
            }
            case 19: {
                this.host.setPage(6);
                return;
            }
            case 14: {
                ApiUtil.open(this.host.activity);
                return;
            }
            // Ids 15 and 16 each copy a fixed contact string under a fixed clipboard label.
            case 16: {
                this.host.copyToClipboard("\u5fae\u4fe1", "helper_contact");
                return;
            }
            case 15: {
                this.host.copyToClipboard("\u53cd\u9988 QQ \u7fa4", "123456789");
                return;
            }
            // Feedback submission requires a login and a trimmed draft of 5 to 2000 code points;
            // counting code points means a surrogate-pair character counts once. Only after these
            // checks is the status shown and the upload handed to a BackgroundTask2 on the
            // executor.
            case 17: {
                MainScreen screen = this.host;
                AuthManager authManager = AuthManager.getInstance(screen.activity);
                if (!authManager.state.loggedIn) {
                    screen.showAccountMenu();
                    return;
                }
                String draft = screen.prefs.prefs.getString("draft", "").trim();
                if (draft.codePointCount(0, draft.length()) < 5 || draft.codePointCount(0, draft.length()) > 2000) {
                    DialogShower.showToast(screen.activity, 0, "\u8bf7\u586b\u5199 5 \u81f3 2000 \u5b57\u7684\u95ee\u9898\u63cf\u8ff0\u3002");
                    return;
                }
                // One submission_id per draft, so a retry after an unconfirmed submit is the same
                // submission; editing the draft (TextEditWatcher) or success removes it.
                if (screen.prefs.prefs.getString("submission_id", "").isEmpty())
                    screen.prefs.prefs.edit().putString("submission_id", java.util.UUID.randomUUID().toString()).apply();
                screen.setNewsStatus("\u6b63\u5728\u63d0\u4ea4\u53cd\u9988\u2026");
                screen.executor.execute(new BackgroundTask2(screen, draft, authManager, 1));
                return;
            }
            // Copies the trimmed draft with a fixed version line appended; an empty draft only
            // shows a toast.
            case 18: {
                MainScreen screen = this.host;
                String draft = screen.prefs.prefs.getString("draft", "").trim();
                if (draft.isEmpty()) {
                    DialogShower.showToast(screen.activity, 0, "\u8bf7\u5148\u586b\u5199\u53cd\u9988\u5185\u5bb9");
                    return;
                }
                screen.copyToClipboard("\u95ee\u9898\u53cd\u9988", draft.concat("\n\n\u5e94\u7528\u7248\u672c\uff1am1.3.3"));
                return;
            }
            // Ids 2, 12 and 13 show fixed explanatory text through showMessage.
            case 2: {
                this.host.showMessage("\u9690\u79c1\u4e0e\u6570\u636e", "\u6e38\u620f\u622a\u56fe\u4e0e\u8bc6\u522b\u5728\u672c\u673a\u5904\u7406\uff0c\u4e0d\u4e0a\u4f20\u8bc6\u522b\u753b\u9762\u3002\n\n\u8d26\u53f7\u9a8c\u8bc1\u3001\u6a21\u578b\u6388\u6743\u3001\u4ef7\u683c\u3001\u66f4\u65b0\u548c\u516c\u544a\u901a\u8fc7 ExampleApp \u670d\u52a1\u83b7\u53d6\u3002\u767b\u5f55\u540e\u53d1\u9001\u7248\u672c\u4e0e\u8fd0\u884c\u72b6\u6001\u5fc3\u8df3\uff1b\u6709\u6548\u8bc6\u522b\u65f6\u6bb5\u7edf\u8ba1\u9ed8\u8ba4\u5f00\u542f\uff0c\u53ef\u5728\u8bbe\u7f6e\u4e2d\u5173\u95ed\u3002\u53cd\u9988\u4ec5\u5728\u4e3b\u52a8\u63d0\u4ea4\u540e\u53d1\u9001\u6587\u5b57\u53ca\u7248\u672c\u3002\u8bca\u65ad\u6587\u4ef6\u4ec5\u5728\u4e3b\u52a8\u5bfc\u51fa\u65f6\u4fdd\u5b58\u3002\u624b\u673a\u53f7\u548c\u5bc6\u7801\u901a\u8fc7\u52a0\u5bc6\u8fde\u63a5\u63d0\u4ea4\u670d\u52a1\u5668\u9a8c\u8bc1\uff0c\u672c\u673a\u5b89\u5168\u4fdd\u5b58\u767b\u5f55\u51ed\u636e\uff0c\u4e0d\u4fdd\u5b58\u8d26\u53f7\u5bc6\u7801\u3002");
                return;
            }
            case 12: {
                this.host.showMessage("\u5c4f\u5e55\u91c7\u96c6\u4e0e\u540e\u53f0\u8fd0\u884c", "\u7ed3\u675f\u8bc6\u522b\u6216\u7cfb\u7edf\u7ec8\u6b62\u5c4f\u5e55\u5171\u4eab\u540e\uff0c\u518d\u6b21\u5f00\u59cb\u9700\u8981\u91cd\u65b0\u786e\u8ba4\u7cfb\u7edf\u6388\u6743\u3002\u82e5\u7cfb\u7edf\u63d0\u4f9b\u5355\u4e2a\u5e94\u7528\u9009\u9879\uff0c\u53ef\u9009\u62e9\u4e09\u89d2\u6d32\u884c\u52a8\u3002\n\n\u65e0\u9700\u5f00\u542f\u65e0\u969c\u788d\u6216\u5b89\u88c5\u91c7\u96c6\u7ec4\u4ef6\u3002\u53ea\u6709\u51fa\u73b0\u540e\u53f0\u88ab\u5173\u95ed\u65f6\uff0c\u518d\u5728\u52a9\u624b\u7684\u7cfb\u7edf\u5e94\u7528\u8bbe\u7f6e\u4e2d\u68c0\u67e5\u7535\u91cf\u9650\u5236\u3002");
                return;
            }
            // Ids 11 and 23 delegate to the screen's notice display and news fetch.
            case 11: {
                this.host.maybeShowNotices();
                return;
            }
            case 23: {
                this.host.fetchNews();
                return;
            }
            // The request runs on whichever thread runs this action. announcements is set only
            // after PriceFeedVerifier.validateNews accepts the response, so a payload that is
            // fetched but invalid is passed on as null with the retry message, just like a network
            // failure.
            case 22: {
                JSONObject announcements = null;
                String message;
                try {
                    JSONObject fetched = ApiClient2.requestJson("/api/v1/client/announcements?limit=100", null, null);
                    PriceFeedVerifier.validateNews(fetched);
                    announcements = fetched;
                    message = "";
                } catch (Exception ex) {
                    message = "\u53ef\u7a0d\u540e\u91cd\u8bd5";
                }
                BackgroundTask2 task = new BackgroundTask2(this.host, announcements, message, 0);
                this.host.activity.runOnUiThread(task);
                return;
            }
            // Model update requires a login and refuses while CaptureService.running is set; the
            // actual update then runs as action 24 on the executor.
            case 7: {
                MainScreen screen = this.host;
                if (!AuthManager.getInstance(screen.activity).state.loggedIn) {
                    screen.showAccountMenu();
                    return;
                }
                if (CaptureService.running) {
                    screen.showMessage("\u8bf7\u5148\u505c\u6b62\u8bc6\u522b", "\u505c\u6b62\u5f53\u524d\u8bc6\u522b\u540e\u53ef\u66f4\u65b0\u6a21\u578b\u3002");
                    return;
                }
                screen.setNewsStatus("\u6b63\u5728\u68c0\u67e5\u6a21\u578b\u66f4\u65b0\u2026");
                screen.executor.execute(new UiAction(screen, 24));
                return;
            }
            // Ids 0, 1 and 3 delegate to price sync, a forced update check and back navigation.
            case 0: {
                PriceSyncManager.getInstance(this.host.activity).startSync();
                return;
            }
            case 1: {
                this.host.checkUpdate(true);
                return;
            }
            case 3: {
                this.host.handleBack();
                return;
            }
            // Refreshes the session before updating the model. If either call throws, the
            // exception is swallowed and the preset failure message is shown; otherwise
            // updateModel's returned text is shown, through a TaskRunner on the UI thread.
            case 24: {
                MainScreen screen = this.host;
                Activity activity = screen.activity;
                String message = "\u6a21\u578b\u66f4\u65b0\u672a\u5b8c\u6210\uff0c\u8bf7\u68c0\u67e5\u8d26\u53f7\u6388\u6743\u548c\u7f51\u7edc\u540e\u91cd\u8bd5\u3002";
                try {
                    EntitlementManager.getInstance(activity).refreshSession();
                    message = ProtectedModelManager.getInstance(activity).updateModel();
                } catch (Exception ex) {}
                activity.runOnUiThread(new TaskRunner(1, screen, message));
                return;
            }
            // This is the last case, so it ends without a return by leaving the switch.
            case 13: {
                this.host.showMessage("\u8bc6\u522b\u4e0e\u6807\u6ce8", "\u8bf7\u4fdd\u6301\u6a2a\u5c4f\u7269\u54c1\u533a\u53ef\u89c1\uff0c\u5e76\u7b49\u5f85\u6eda\u52a8\u505c\u7a33\u3002\u5de6\u53f3\u4ed3\u5e93\u3001\u5b89\u5168\u7bb1\u548c\u5c55\u5f00\u7684\u95e8\u7981\u5361\u5305\u5747\u53ef\u8bc6\u522b\u3002\u88ab\u906e\u6321\u6216\u4e0d\u5b8c\u6574\u7684\u7269\u54c1\u53ef\u80fd\u4e0d\u663e\u793a\u3002\n\n\u7070\u6846\u8868\u793a\u5df2\u627e\u5230\u7269\u54c1\uff0c\u4f46\u540d\u79f0\u5c1a\u4e0d\u786e\u5b9a\u3002\u53ef\u68c0\u67e5\u4ed3\u5e93\u8bc6\u522b\u3001\u60ac\u6d6e\u6807\u6ce8\u4e0e\u540d\u79f0\u5f00\u5173\u662f\u5426\u5f00\u542f\u3002");
            }
        }
    }
}
