/*
 * Puts thirteen unrelated UI, storage and network jobs into one Runnable. payload is the object
 * the job acts on and extra is its argument; each case casts both to the types it expects, so a
 * mismatched pair throws ClassCastException. Some cases work on views, dialogs and the clipboard.
 * Others do blocking I/O, and one of these, the update download, posts its outcome back with
 * runOnUiThread.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.AtomicFile;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.cymetia.recognition.prototype.MainActivity;

import fonts.TypefaceTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

/** Runs one of several small actions, selected by taskType. */
public final class TaskRunner implements Runnable {
    public final int taskType;
    public final Object payload;
    public final Object extra;

    public TaskRunner(int taskType, Object payload, Object extra) {
        this.taskType = taskType;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 10: {
                SeasonTaskPanel panel = (SeasonTaskPanel) payload;
                MainActivity activity = panel.activity;
                // Shown when progress was changed on another device. Keeping local re-reads the
                // latest progress and resubmits this group of operations. Both buttons pass the
                // same mutation to ConfirmClickListener, with mode 0 for local and 1 for cloud.
                AlertDialog.Builder builder = new AlertDialogBuilder(activity)
                        .setTitle("进度已在其他设备修改")
                        .setMessage("保留本地会读取最新进度，再重新提交这一组操作。");
                ItemRef mutation = (ItemRef) extra;
                builder.setPositiveButton("保留本地", new ConfirmClickListener(panel, mutation, 0))
                        .setNegativeButton("采用云端", new ConfirmClickListener(panel, mutation, 1)).show();
                break;
            }
            case 11: ((SeasonTaskPanel) payload).handleMessage((JSONObject) extra); break;
            case 6: {
                ChatRoomState state = (ChatRoomState) extra; SeasonChatManager manager = (SeasonChatManager) payload;
                try {
                    AuthManager store = manager.api;
                    String account = state.identity;
                    // This is a fresh canceller that nothing here cancels, so the request runs
                    // until it completes or fails.
                    RequestCanceller canceller = new RequestCanceller();
                    // Only the closed stop snapshot is sent; an open state sends no request. Every
                    // exception is swallowed, so a failed disconnect is never reported.
                    if (!state.closed) throw new IllegalArgumentException("open_chat_state");
                    store.callAuthorized(account, "POST", "/api/v1/season-chat/disconnect",
                            ApiClient.chatRoomJson(state), canceller);
                } catch (Exception ex) {
                    // Disconnect failures are ignored.
                }
                break;
            }
            case 7: ((ChatRoomPanel) payload).statusSource.accept((JSONObject) extra); break;
            case 8:
                if (((ChatRoomPanel) payload).root.isAttachedToWindow()) {
                    ScrollView scroll = (ScrollView) extra;
                    // Scrolls to the bottom: a 1200 px child in an 800 px view scrolls to 400, and
                    // a child shorter than the view clamps to 0.
                    scroll.scrollTo(0, Math.max(0, scroll.getChildAt(0).getHeight() - scroll.getHeight()));
                }
                break;
            case 0: {
                UpdateManifest2 release = (UpdateManifest2) extra; MainScreen screen = (MainScreen) payload;
                Activity activity = screen.activity; boolean ok;
                // Any exception from the download becomes ok = false, and only that flag reaches
                // UpdateInstallTask.
                try { new ApiClient(activity).downloadUpdate(release); ok = true; } catch (Exception ex) { ok = false; }
                activity.runOnUiThread(new UpdateInstallTask(screen, ok, release));
                break;
            }
            case 5: {
                RecipeState panel = (RecipeState) payload;
                View editor = (LinearLayout) extra;
                // Visibility is read from the view itself, so INVISIBLE counts as closed and opens
                // the editor. budgetExpanded is kept in step with the result.
                boolean open = editor.getVisibility() != View.VISIBLE;
                panel.budgetExpanded = open;
                editor.setVisibility(open ? View.VISIBLE : View.GONE);
                break;
            }
            case 1: {
                MainScreen screen = (MainScreen) payload;
                // A disposed screen gets neither the model update message nor the page redraw.
                if (!screen.disposed) { screen.showMessage("模型更新", (String) extra); screen.setPage(screen.currentPage); }
                break;
            }
            case 9:
                ProfileDialogController controller = (ProfileDialogController) payload;
                Activity activity = controller.activity;
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("游戏 ID", (String) extra));
                DialogShower.showToast(activity, Toast.LENGTH_SHORT, "已复制"); break;
            case 4: {
                RecipeState panel = (RecipeState) payload;
                AssistantPreferences prefs = panel.prefs; CacheEntry2 entry = (CacheEntry2) extra;
                SharedPreferences shared = prefs.prefs;
                // The stored set is copied before editing, because SharedPreferences does not
                // allow changes to the set returned by getStringSet. If remove returns false the
                // key was absent, so it is added, which makes each run a toggle.
                HashSet<String> favorites = new HashSet<>(shared.getStringSet("favorites", Collections.<String>emptySet()));
                String key = entry.key;
                if (!favorites.remove(key)) favorites.add(key);
                shared.edit().putStringSet("favorites", favorites).apply();
                panel.renderItemList(); break;
            }
            case 2: {
                File target = (File) payload; byte[] data = (byte[]) extra;
                AtomicFile file = new AtomicFile(target); FileOutputStream stream = null;
                // AtomicFile writes to a new file and replaces the target only in finishWrite, and
                // failWrite discards a partial write. If startWrite itself failed there is no
                // stream, and the old file stays as it was.
                try { stream = file.startWrite(); stream.write(data); file.finishWrite(stream); }
                catch (Exception ex) { if (stream != null) file.failWrite(stream);
                    Log.w("DeltaRecognition", "Cannot retain diagnostic snapshot", ex); }
                break;
            }
            case 3: {
                PriceSyncManager manager = (PriceSyncManager) payload; Runnable listener = (Runnable) extra;
                // The membership check runs under the manager's lock, matching unregister in
                // RequestRunnerAdapter, but the listener itself runs outside the lock.
                synchronized (manager) { if (!manager.listeners.contains(listener)) return; }
                listener.run(); break;
            }
            // Every taskType without its own case, negative ones included, ends up here and
            // applies a typeface.
            default: ((TypefaceTarget) payload).applyTypeface((Typeface) extra); break;
        }
    }
}
