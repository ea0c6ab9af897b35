/*
 * Performs one of three account requests through AuthManager on a worker thread, chosen by the
 * action code, and turns the outcome into a message for the dialog. Each branch starts from a
 * default failure text, sets it to null on success, replaces it for specific response codes or
 * exception types, and then posts a DialogUpdater to the UI thread of the owner's activity. The
 * mode code handed to DialogUpdater is not the action code: action 0 sends 1, action 1 sends 0,
 * and any other action sends 2.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

/** Runs an account request off the UI thread and reports the result to the dialog. */
public final class AccountActionTask implements Runnable {
    /**
     * Selects the request: 0 changes the password, 1 logs in, and any other value registers and
     * then logs in.
     */
    public final int action;
    public final MainScreen owner;
    public final String account;
    public final String password;
    public final AlertDialog dialog;
    public final TextView status;

    public AccountActionTask(MainScreen owner, String account, String password, AlertDialog dialog,
                             TextView status, int action) {
        this.action = action;
        this.owner = owner;
        this.account = account;
        this.password = password;
        this.dialog = dialog;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                Activity activity = owner.activity;
                String message = "未能确认修改结果，请检查网络后重试。";
                try {
                    AuthManager.getInstance(activity).changePassword(account, password);
                    // Success is reported as a null message, so the default text survives only if
                    // the call throws.
                    message = null;
                } catch (ResponseException failed) {
                    // 403 and 404 each get their own text; any other code, such as 500, gets the
                    // generic retry text.
                    int code = failed.code;
                    message = code == 403 ? "当前密码不正确。"
                            : code == 404 ? "服务端暂未开放修改密码，请稍后再试。"
                            : "密码修改未完成，请稍后重试。";
                } catch (Exception failed) {
                    /* Keep the default message. */
                }
                // The dialog is touched only through runOnUiThread because run executes off the UI
                // thread.
                activity.runOnUiThread(new DialogUpdater(owner, dialog, message, status, 1));
                return;
            }
            case 1: {
                Activity activity = owner.activity;
                String message = "登录未完成，请检查网络或稍后重试。";
                try {
                    AuthManager.getInstance(activity).login(account, password);
                    message = null;
                } catch (ResponseException failed) {
                    int code = failed.code;
                    message = code == 401 ? "手机号或密码不正确。"
                            : code == 429 ? "尝试次数较多，请稍后再试。"
                            : "账号暂时无法登录，请稍后重试。";
                } catch (Exception failed) {
                    /* Keep the default message. */
                }
                activity.runOnUiThread(new DialogUpdater(owner, dialog, message, status, 0));
                return;
            }
            default: {
                Activity activity = owner.activity;
                String message = "注册未完成，账号可能已存在或网络暂不可用，请稍后重试。";
                try {
                    AuthManager.getInstance(activity).registerAndLogin(account, password);
                    message = null;
                } catch (ChatException failed) {
                    message = "账号已注册，自动登录未完成，请检查网络后从已有账号登录重试。";
                } catch (Exception failed) {
                    /* Keep the default message. */
                }
                activity.runOnUiThread(new DialogUpdater(owner, dialog, message, status, 2));
                return;
            }
        }
    }
}
