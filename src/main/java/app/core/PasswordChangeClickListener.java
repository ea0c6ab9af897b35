/*
 * Handles a tap on the password-change dialog's confirm button. It checks the current, new and
 * repeated passwords and reports the first problem in the status view. When all checks pass, it
 * clears the three fields, disables the confirm button and queues an account task with action code
 * 0 on the controller's executor.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class PasswordChangeClickListener implements View.OnClickListener {
    public final MainScreen controller;
    public final EditText currentPasswordInput;
    public final EditText newPasswordInput;
    public final TextView statusView;
    public final EditText confirmInput;
    public final AlertDialog dialog;

    public PasswordChangeClickListener(MainScreen controller, EditText currentPasswordInput,
                                EditText newPasswordInput, TextView statusView,
                                EditText confirmInput, AlertDialog dialog) {
        this.controller = controller;
        this.currentPasswordInput = currentPasswordInput;
        this.newPasswordInput = newPasswordInput;
        this.statusView = statusView;
        this.confirmInput = confirmInput;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View ignored) {
        MainScreen controller = this.controller;
        String oldPassword = currentPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        // The new password must be 6 to 256 characters and differ from the current one; for
        // example a 5-character new password, or one equal to the old password, stops here.
        if (oldPassword.isEmpty() || newPassword.length() < 6 || newPassword.length() > 256
                || newPassword.equals(oldPassword)) {
            statusView.setText("请填写当前密码，并设置6至256位的不同新密码。");
            return;
        }
        // Confirmation is compared only after the length rule, so a short mismatched entry reports
        // the length message first.
        if (!newPassword.equals(confirmInput.getText().toString())) {
            statusView.setText("两次输入的新密码不一致。");
            return;
        }
        // All three fields are cleared before dispatch; the passwords remain only in the locals
        // passed to the task.
        currentPasswordInput.setText("");
        newPasswordInput.setText("");
        confirmInput.setText("");
        AlertDialog passwordDialog = dialog;
        // The disabled confirm button blocks a second submission while the change is pending.
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        statusView.setText("正在修改…");
        controller.executor.execute(new AccountActionTask(controller, oldPassword,
                newPassword, passwordDialog, statusView, 0));
    }
}
