/*
 * Builds its layout in code: a status line and a back button, plus a disclosure text and an accept
 * button when launched without a data URI. A callback URI can arrive at launch through onCreate or
 * later through onNewIntent. Both paths feed handleCallback, which checks the URI strictly and
 * takes its code and state. It then submits one background task to the single-thread executor. The
 * exchangeStarted flag limits each instance to one submission, and onDestroy shuts the executor
 * down.
 */
package com.cymetia.recognition.prototype;

import app.core.ActionClickListener;
import app.core.BackgroundTask2;
import app.core.ClickActionHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QqLoginActivity extends Activity {
    public static final int NONE = 0;
    /**
     * A single worker thread runs submitted tasks in order; after shutdown in onDestroy it accepts
     * no new ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public TextView statusView;
    /**
     * Set on submission and never reset here, so repeated callbacks to the same instance are
     * ignored.
     */
    public boolean exchangeStarted;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(36, 72, 36, 36);
        statusView = new TextView(this);
        statusView.setTextSize(18);
        statusView.setText("QQ 登录");
        root.addView(statusView);
        // Only a launch without a callback URI shows the disclosure and the accept button.
        if (getIntent().getData() == null) {
            TextView disclosure = new TextView(this);
            disclosure.setTextSize(14);
            disclosure.setPadding(0, 28, 0, 28);
            disclosure.setText("隐私与数据说明 · android-privacy-v1"
                    + "\n\nQQ 授权用于建立或登录助手账号，不读取 QQ 聊天。授权在外部浏览器完成，助手不接收 QQ 密码。"
                    + "\n\n设备安装标识、公钥和应用版本会发送到 ExampleAssist 服务器用于账号、设备及模型授权。游戏截图和物品识别在本机处理。"
                    + "\n\n必要心跳用于授权和运行状态；使用统计可在助手设置中关闭。"
                    + "\n\n点击下方按钮表示你已阅读并同意这份说明。取消不会建立账号。");
            root.addView(disclosure);
            Button accept = new Button(this);
            accept.setText("同意并继续 QQ 登录");
            accept.setOnClickListener(new ClickActionHandler(
                    5, QqLoginActivity.this, accept));
            root.addView(accept);
        }
        Button back = new Button(this);
        back.setText("返回助手");
        back.setOnClickListener(new ActionClickListener(this, 2));
        root.addView(back);
        setContentView(root);
        // Runs after setContentView because handleCallback writes to statusView.
        if (getIntent().getData() != null) handleCallback(getIntent(), false);
    }

    @Override
    public final void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Storing the new intent makes later getIntent() calls see this callback rather than the
        // launch intent.
        setIntent(newIntent);
        handleCallback(newIntent, false);
    }

    public final void handleCallback(Intent receivedIntent, boolean fromActionButton) {
        Uri uri = receivedIntent.getData();
        // Without a URI, only a caller passing fromActionButton true goes on to submit a task,
        // with null code and state.
        if (uri == null && !fromActionButton) {
            statusView.setText("请完成浏览器授权，或返回助手重新开始。");
            return;
        }
        // Checked after the missing-URI branch, so that message still appears even once an
        // exchange has begun.
        if (exchangeStarted) return;
        final String code;
        final String state;
        if (uri != null) {
            // Only cymetia://oauth/qq with exactly one code and one state parameter is accepted.
            if (!"cymetia".equals(uri.getScheme())
                    || !"oauth".equals(uri.getHost())
                    || !"/qq".equals(uri.getPath())
                    || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null
                    || uri.getQueryParameterNames().size() != 2
                    || uri.getQueryParameters("code").size() != 1
                    || uri.getQueryParameters("state").size() != 1) {
                // Rejection returns before exchangeStarted is set, so a later valid callback can
                // still start the exchange.
                statusView.setText("登录返回地址无效，请重新开始。");
                return;
            }
            code = uri.getQueryParameter("code");
            state = uri.getQueryParameter("state");
            // Replaces the current intent with one that has no data, so getIntent() no longer
            // returns the consumed callback.
            setIntent(new Intent(this, QqLoginActivity.class));
        } else {
            code = null;
            state = null;
        }
        // The flag is set on the calling thread before the task is queued, so a second call
        // arriving before the task runs is ignored.
        exchangeStarted = true;
        executor.execute(new BackgroundTask2(this, code, state, 8));
    }

    @Override
    public final void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

}
