package app.core;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cymetia.recognition.prototype.CaptureService;
import com.cymetia.recognition.prototype.QqLoginActivity;

import java.math.BigDecimal;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * action selects the behaviour. owner and payload must be the types that action's case casts to,
 * or onClick throws ClassCastException.
 */
public final class ClickActionHandler implements View.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object payload;

    public ClickActionHandler(int action, Object owner, Object payload) {
        this.action = action;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
        case 0:
            MainScreen screen = (MainScreen) owner;
            JSONObject notice = (JSONObject) payload;
            Dialog dialog = new PromptDialogBuilder(screen.activity)
                .setTitle(notice.optString("title"))
                .setMessage(notice.optString("content"))
                .setPositiveButton("\u77e5\u9053\u4e86", null)
                .setNegativeButton("\u5173\u95ed", null)
                .show();
            // The notice is recorded as shown, and the page advanced, only if the dialog actually
            // appeared.
            if (dialog != null && dialog.isShowing()) {
                screen.prefs.markShown(notice);
                screen.setPage(1);
            }
            break;
        case 1:
            FloatingControls controls = (FloatingControls) owner;
            final ApiClient holder = (ApiClient) payload;
            // Shutdown order: remove the controls, stop the worker, bump the session generation,
            // stop capture, flag the exit, log, then stop the service.
            controls.destroy();
            CaptureService service = (CaptureService) holder.value;
            service.worker.stop();
            service.sessionGeneration.incrementAndGet();
            service.stopCapture();
            CaptureService.exitRequested = true;
            service.eventLog.record("session_exit");
            service.stopSelf();
            ActivityManager manager = service.getSystemService(ActivityManager.class);
            // Without an ActivityManager the task cleanup is skipped.
            if (manager == null) break;
            for (ActivityManager.AppTask task : manager.getAppTasks()) {
                try {
                    ComponentName component =
                        task.getTaskInfo().baseIntent.getComponent();
                    if (component != null && service.getPackageName().equals(component.getPackageName())) {
                        task.finishAndRemoveTask();
                    }
                } catch (RuntimeException e) {
                    Log.i("DeltaRecognition", "Assistant task already removed", e);
                }
            }
            break;
        case 2:
            PricePanel panel = (PricePanel) owner;
            // Closes any previous price dialog before a new one is built.
            if (panel.dialog != null) panel.dialog.dismiss();
            LinearLayout oracleCard = panel.createColumn();
            long oracleAt = System.currentTimeMillis();
            CacheEntry2 cache = (CacheEntry2) payload;
            // Freshness is judged against the time of the click.
            boolean usable = cache.isFreshAt(oracleAt);
            oracleCard.addView(panel.createLabel(
                usable ? "\u5f53\u524d\u5355\u4ef7 " + PricePanel.formatCoins(
                    BigDecimal.valueOf(cache.version)) : "\u5f53\u524d\u62a5\u4ef7\u5df2\u8fc7\u671f",
                21,
                true,
                MainScreen.COLOR_ACCENT
            ));
            String source;
            switch (cache.source) {
                case "test-only":
                    source = "\u754c\u9762\u6d4b\u8bd5\u6570\u636e";
                    break;
                case "first_party_collector":
                    source = "\u81ea\u6709\u4ea4\u6613\u884c\u91c7\u96c6";
                    break;
                case "third_party_reference":
                    source = "\u7b2c\u4e09\u65b9\u53c2\u8003\u4ef7";
                    break;
                case "mixed_incremental":
                    source = "\u7efc\u5408\u91c7\u96c6\u4e0e\u53c2\u8003\u4ef7";
                    break;
                // Unrecognised source values fall back to a fixed label.
                default:
                    source = "\u6765\u6e90\u7c7b\u578b\u672a\u8bb0\u5f55";
                    break;
            }
            oracleCard.addView(panel.createHint(
                "\u62a5\u4ef7\u65f6\u95f4 " + PricePanel.formatTime(cache.loadedAt)
                    + "\n\u6765\u6e90 " + source
            ));
            oracleCard.addView(panel.createHint(
                "\u5386\u53f2\u8bb0\u5f55\u4ec5\u4f9b\u67e5\u770b\uff0c\u4e0d\u66ff\u6362\u5f53\u524d\u62a5\u4ef7\u6216\u8bc6\u522b\u4ef7\u683c\u3002"
            ));
            final LinearLayout historyLayout = panel.createColumn();
            final String[] historyRanges = new String[]{"24h", "72h", "7d", "30d"};
            // historyRanges order matches the spinner labels by index. Default index 0 corresponds
            // to the initial "24h" load below.
            oracleCard.addView(panel.createSpinner(
                Arrays.asList("24 \u5c0f\u65f6", "72 \u5c0f\u65f6", "7 \u5929", "30 \u5929"),
                0,
                new ItemSelectListener(panel, cache, historyRanges, historyLayout)
            ));
            oracleCard.addView(historyLayout);
            panel.dialog = new PromptDialogBuilder(panel.activity)
                .setTitle(cache.title)
                .setView(panel.wrapScroll(oracleCard))
                .setPositiveButton("\u5173\u95ed", null)
                .create();
            // The dismiss listener is attached before the dialog is shown.
            panel.dialog.setOnDismissListener(new DismissListener(panel, 0));
            PromptUtils.showDialog(panel.dialog);
            panel.loadHistory(cache, "24h", historyLayout);
            break;
        case 3:
            ((PricePanel) owner).showRecipeDetail((CraftingRecipe) payload);
            break;
        case 4:
            PricePanel settlementPanel = (PricePanel) owner;
            settlementPanel.showRecipeDetail(((OrderSettlement) payload).session);
            break;
        case 5:
            QqLoginActivity qqLogin = (QqLoginActivity) owner;
            if (!qqLogin.exchangeStarted) {
                Button submit = (Button) payload;
                // The button is disabled before the work is queued, and exchangeStarted is checked
                // first, so repeated taps do not queue duplicate saves.
                submit.setEnabled(false);
                qqLogin.executor.execute(new ConsentSaver(qqLogin, submit, 0));
            }
            break;
        case 6:
            ProfileDialogController controller = (ProfileDialogController) owner;
            PendingAction interaction = (PendingAction) payload;
            if (controller.accounts.session.active) {
                controller.show();
            } else {
                interaction.run();
            }
            break;
        case 7:
            GameCatalog catalog = (GameCatalog) payload;
            SeasonTaskPanel taskPanel = (SeasonTaskPanel) owner;
            try {
                taskPanel.activity.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(catalog.source))
                );
            } catch (ActivityNotFoundException ignored) {
            }
            break;
        // Every action code not listed above selects a task and re-renders.
        default:
            SeasonTaskPanel seasonPanel = (SeasonTaskPanel) owner;
            seasonPanel.selectedTaskId = ((TaskDefinition) payload).taskId;
            seasonPanel.render();
            break;
        }
    }
}
