/*
 * Dispatches a click by kind: 0 shows a privacy and data notice on the MainScreen target, 1
 * switches that screen to page 1, and any other kind finishes the target as a QqLoginActivity. The
 * target is cast according to kind, so a target of the wrong type for its kind throws
 * ClassCastException on click.
 */
package app.core;

import android.view.View;

import com.cymetia.recognition.prototype.QqLoginActivity;

public final class ActionClickListener implements View.OnClickListener {

    public final Object target;

    public final int kind;

    public ActionClickListener(Object target, int kind) {

        super();

        this.kind = kind;

        this.target = target;

    }

    @Override
    public final void onClick(View view) {

        switch (this.kind) {

            default:

                int token = QqLoginActivity.NONE;

                Object activity = this.target;

                ((QqLoginActivity)activity).finish();

                return;

            case 1:

                MainScreen to = (MainScreen)this.target;

                to.setPage(1);

                return;

            case 0:

                to = (MainScreen)this.target;

                to.showMessage("隐私与数据",
                        "手机号和密码用于注册、登录及账号验证。密码通过加密连接提交，本机不保存账号密码。游戏截图与识别在本机处理；账号验证、模型授权、价格、更新和公告使用 Contoso 服务。有效识别时段统计可在设置中关闭。");

                return;

        }

    }

}
