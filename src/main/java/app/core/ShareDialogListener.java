/*
 * Answers clicks in the share dialog. Mode 0 starts a text share to one of two targets, and if no
 * app can take it or the start is refused, it opens a fallback dialog. That dialog's positive
 * button is another listener in mode 1, which copies the website link to the clipboard as plain
 * text.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;

import com.cymetia.recognition.prototype.MainActivity;

public final class ShareDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;

    public ShareDialogListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                var activity = this.activity;
                // Index 0 picks the first target, and any other index picks the second.
                var target = which == 0 ? "QQ" : "微信";

                try {
                    activity.startActivity(ApiUtil.buildShareIntent(target));
                } catch (ActivityNotFoundException | SecurityException e) {
                    new AlertDialogBuilder(activity)
                            .setTitle("暂时无法分享到" + target)
                            .setMessage("请确认已安装" + target + "且支持文字分享，也可以复制官网链接后自行发送。")
                            .setNegativeButton("关闭", null)
                            .setPositiveButton("复制官网链接", new ShareDialogListener(activity, 1))
                            .show();
                }
                return;
            }

            // Every mode other than 0 copies the link, whichever button index was clicked.
            default:
                var clipboard = this.activity.getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        "游戏识别助手官网",
                        "https://www.helper-site.example"
                ));

                return;
        }
    }
}
