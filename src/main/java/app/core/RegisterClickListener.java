/*
 * Checks the registration form when its button is tapped and, if everything passes, starts the
 * register-and-login task off the UI thread. The checks run in a fixed order: the phone number is
 * normalised by AuthManager, the password must be 6 to 256 characters and match its confirmation,
 * and the agreement box must be ticked. The first failure writes its message into messageView and
 * stops. On success both password fields are cleared and the positive button is disabled before
 * the task is queued on the owner's executor.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public final class RegisterClickListener implements View.OnClickListener {
    public final MainScreen owner;
    public final EditText phoneField;
    public final TextView messageView;
    public final EditText passwordField;
    public final EditText confirmField;
    public final CheckBox agreeBox;
    public final AlertDialog dialog;

    public RegisterClickListener(MainScreen owner, EditText phoneField, TextView messageView, EditText passwordField, EditText confirmField, CheckBox agreeBox, AlertDialog dialog) {
        this.owner = owner;
        this.phoneField = phoneField;
        this.messageView = messageView;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.agreeBox = agreeBox;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        String phone;
        try {
            // Any exception from normalizePhone counts as an invalid number, and the normalised
            // form, not the raw text, is what the task receives.
            phone = AuthManager.normalizePhone(phoneField.getText().toString());
        } catch (Exception e) {
            messageView.setText("请填写正确的11位手机号。");
            return;
        }
        String pwd = passwordField.getText().toString();
        if (pwd.length() < 6 || pwd.length() > 256) {
            messageView.setText("密码需要6至256位。");
            return;
        }
        if (!pwd.equals(confirmField.getText().toString())) {
            messageView.setText("两次输入的密码不一致。");
            return;
        }
        if (!agreeBox.isChecked()) {
            messageView.setText("请先阅读并同意隐私与数据说明。");
            return;
        }
        // pwd already holds the password, so clearing the fields here does not change what is
        // sent.
        passwordField.setText("");
        confirmField.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        messageView.setText("正在注册并登录…");
        // The last argument 2 is passed to AccountActionTask as it stands.
        AccountActionTask task = new AccountActionTask(owner, phone, pwd, dialog, messageView, 2);
        owner.executor.execute(task);
    }
}
