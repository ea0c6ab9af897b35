package app.core;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetia.recognition.prototype.CaptureService;
import com.cymetia.recognition.prototype.MainActivity;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One listener for three dialogs, chosen by action. 0 restores prefs from a JSON payload and
 * rebuilds tabs. 1 is the account menu. Any other value copies the payload to the clipboard. owner
 * and payload must match the action's casts, or a ClassCastException is thrown.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object payload;

    public DialogClickListener(int type, Object receiver, Object value) {
        this.action = type;
        this.owner = receiver;
        this.payload = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                AuthHost host = (AuthHost)this.owner;
                host.prefs.restore((JSONObject)this.payload);
                host.buildTabs();
                break;
            case 1:
                // Account menu: item 0 changes the password, any other item signs out
                AuthHost auth = (AuthHost)this.owner;
                AccountManager login = (AccountManager)this.payload;
                if (which != 0) {
                    String refreshSecret;
                    // The refresh token is copied under stateLock before resetSession, so the
                    // sign-out request can still use it afterwards.
                    synchronized (login.stateLock) {
                        JSONObject t = login.session;
                        refreshSecret = t == null ? null : t.optString("refresh_token", null);
                    }
                    login.resetSession();
                    // Without a refresh token, only the local session is reset.
                    if (refreshSecret != null) {
                        Executor netThread = Executors.newSingleThreadExecutor();
                        netThread.execute(new BackgroundTask2(login, refreshSecret, netThread, 2));
                    }
                } else {
                    Set shownDialogs = DialogShower.shownDialogs;
                    // The password form is not offered while CaptureService is running.
                    if (!CaptureService.isRunning) {
                        LinearLayout form = auth.makeVerticalLayout();
                        form.setPadding(auth.dp(22.0F), auth.dp(10.0F), auth.dp(22.0F), auth.dp(12.0F));
                        EditText currentPass = auth.makeEditText("当前密码", "当前密码");
                        EditText newPass = auth.makeEditText("新密码（至少6位）", "新密码");
                        EditText confirmPass = auth.makeEditText("再次输入新密码", "确认新密码");
                        form.addView(currentPass);
                        form.addView(newPass);
                        form.addView(confirmPass);
                        TextView hint = auth.makeText("修改后所有设备需要重新登录。", 12, false, AuthHost.COLOR_TEXT_DIM);
                        form.addView(hint);
                        AlertDialog changeDialog = new AlertDialogBuilder(auth.activity)
                            .setTitle("修改密码").setView(form).setPositiveButton("确认修改", null)
                            .setNegativeButton("取消", null).create();
                        DialogShower.showDialog(changeDialog);
                        // The listener is attached after show because getButton returns null
                        // before then. Replacing the default handler keeps the dialog open on
                        // click.
                        changeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                            new PasswordChangeClickListener(auth, currentPass, newPass, hint, confirmPass, changeDialog));
                    }
                }
                break;
            default:
                MainActivity launcher = (MainActivity)((PixelBuffer)this.owner).source;
                // "clipboard" is Context.CLIPBOARD_SERVICE, and the 0 below is Toast.LENGTH_SHORT.
                ClipboardManager cm = (ClipboardManager)launcher.getSystemService("clipboard");
                cm.setPrimaryClip(ClipData.newPlainText("游戏 ID", (String)this.payload));
                Toast.makeText(launcher, "已复制", 0).show();
        }
    }
}
