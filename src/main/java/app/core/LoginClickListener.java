/*
 * Handles a tap on the login dialog's confirm button. The phone number and password are checked on
 * the UI thread, and any problem is shown in the status view before returning. Otherwise the
 * password field is cleared, the confirm button is disabled, and the credentials go to the
 * controller's executor as an account task with action code 1.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class LoginClickListener implements View.OnClickListener {
    public final MainScreen controller;
    public final EditText phoneInput;
    public final TextView statusView;
    public final EditText passwordInput;
    public final AlertDialog dialog;

    public LoginClickListener(MainScreen controller, EditText phoneInput, TextView statusView,
                       EditText passwordInput, AlertDialog dialog) {
        this.controller = controller;
        this.phoneInput = phoneInput;
        this.statusView = statusView;
        this.passwordInput = passwordInput;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View ignored) {
        EditText phoneInput = this.phoneInput;
        TextView status = this.statusView;
        MainScreen controller = this.controller;
                String phone;
                try {
                    // normalizePhone signals an invalid number by throwing
                    // IllegalArgumentException, which becomes an inline status message instead of
                    // a crash.
                    phone = AuthManager.normalizePhone(phoneInput.getText().toString());
                } catch (IllegalArgumentException error) {
                    status.setText("请填写正确的11位手机号。");
                    return;
                }
                String password = passwordInput.getText().toString();
                // Accepts 1 to 256 characters; an empty or longer password is rejected before any
                // background work starts.
                if (password.isEmpty() || password.length() > 256) {
                    status.setText("请填写账号密码。");
                    return;
                }
                // The field is cleared before dispatch; the password survives only in the local
                // variable handed to the task.
                passwordInput.setText("");
                AlertDialog loginDialog = dialog;
                // Disabling the confirm button stops a second tap from queuing a duplicate login
                // while the task is pending.
                loginDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                status.setText("正在验证账号…");
                controller.executor.execute(new AccountActionTask(
                        controller, phone, password, loginDialog, status, 1));
    }
}
