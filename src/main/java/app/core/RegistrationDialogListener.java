/*
 * A dialog click handler whose kind picks the action. Kind 0 calls ApiUtil.open with the activity,
 * and kind 1 builds and shows the account registration dialog. Kind 2 cancels the pending start
 * through the controller's activity, and any other kind shows the login dialog. The registration
 * dialog's back button reuses this class with kind 3, so it returns to login.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetia.recognition.prototype.CaptureService;

public final class RegistrationDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainScreen dialogs;

    public RegistrationDialogListener(MainScreen mainScreen, int kind) {
        this.kind = kind;
        this.dialogs = mainScreen;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                ApiUtil.open(this.dialogs.activity);
                return;
            case 1:
                MainScreen mainScreen = this.dialogs;
                // Registration is not offered while capture is running.
                if (CaptureService.running) {
                    return;
                }
                LinearLayout makeVerticalLayout = mainScreen.makeVerticalLayout();
                makeVerticalLayout.setPadding(mainScreen.dp(22.0f), mainScreen.dp(10.0f), mainScreen.dp(22.0f), mainScreen.dp(12.0f));
                EditText editText = new EditText(mainScreen.activity);
                // The fields ask for a phone number, a password of at least six characters and its
                // confirmation, followed by a privacy consent checkbox.
                editText.setHint("手机号");
                editText.setContentDescription("注册手机号");
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                makeVerticalLayout.addView(editText);
                EditText makeEditText = mainScreen.makeEditText("设置密码（至少6位）", "注册密码");
                EditText makeEditText2 = mainScreen.makeEditText("再次输入密码", "确认注册密码");
                makeVerticalLayout.addView(makeEditText);
                makeVerticalLayout.addView(makeEditText2);
                CheckBox checkBox = new CheckBox(mainScreen.activity);
                checkBox.setText("我已阅读并同意隐私与数据说明");
                makeVerticalLayout.addView(checkBox);
                TextView makeText = mainScreen.makeText("查看隐私与数据说明", 12, false, MainScreen.COLOR_ACCENT);
                // The privacy link gets a minimum height of 48 dp, so the short text stays easy to
                // tap.
                makeText.setMinHeight(mainScreen.dp(48.0f));
                makeText.setGravity(Gravity.CENTER_VERTICAL);
                makeText.setOnClickListener(new ActionClickListener(mainScreen, 0));
                makeVerticalLayout.addView(makeText);
                TextView makeText2 = mainScreen.makeText("注册成功后将自动登录。", 12, false, MainScreen.COLOR_TEXT_DIM);
                makeVerticalLayout.addView(makeText2);
                // The positive button is created with a null listener; its real handler is
                // attached after the dialog is shown.
                AlertDialog create = new AlertDialogBuilder(mainScreen.activity).setTitle("注册账号").setView(makeVerticalLayout).setPositiveButton("注册", null).setNegativeButton("返回登录", new RegistrationDialogListener(mainScreen, 3)).create();
                // Cancelling with back or an outside touch goes to CancelListener kind 1 rather
                // than the back button's handler.
                create.setOnCancelListener(new CancelListener(mainScreen, 1));
                DialogShower.showDialog(create);
                // getButton(-1) is the positive button and exists only after show. A listener set
                // directly on it replaces the default dismiss-on-click, so RegisterClickListener
                // decides when the dialog closes.
                create.getButton(-1).setOnClickListener(new RegisterClickListener(mainScreen, editText, makeText2, makeEditText, makeEditText2, checkBox, create));
                return;
            case 2:
                ViewFactory viewFactory = this.dialogs.controller;
                viewFactory.activity.cancelStart();
                return;
            default:
                this.dialogs.showLoginDialog();
                return;
        }
    }
}
