package app.core;

import android.app.AlertDialog;

//赛季任务页的按钮动作：kind 0 打开约队资料，1 离开聊天室，2 处理旧版待同步记录，3 刷新或登录，4 返回任务列表
public final class ScanAction implements Runnable {
    public final SeasonTaskPanel panel;
    public final int kind;

    public ScanAction(SeasonTaskPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SeasonTaskPanel panel = this.panel;
        switch (kind) {
            case 0:
                panel.profileStore.show();
                return;
            case 1:
                // Leaving drops the room and its panel; the next render shows the task detail.
                panel.chatController.clearRoom();
                panel.chatView = null;
                panel.render();
                return;
            case 2:
                // 保留 moves the old records to this catalog revision (kind 0), 丢弃 drops them (kind 1).
                new AlertDialogBuilder(panel.activity)
                        .setTitle("旧版待同步记录")
                        .setMessage("这些记录来自旧版任务资料。保留会改为当前版本后重新提交，丢弃则只采用云端进度。")
                        .setPositiveButton("保留", new DialogClickHandler(panel, 0))
                        .setNegativeButton("丢弃", new DialogClickHandler(panel, 1))
                        .show();
                return;
            case 3:
                if (AuthManager.getInstance(panel.activity).state.loggedIn) {
                    panel.taskStore.syncIfReady();
                } else {
                    panel.listener.run();
                }
                return;
            default:
                panel.selectedTaskId = "";
                panel.render();
        }
    }
}
