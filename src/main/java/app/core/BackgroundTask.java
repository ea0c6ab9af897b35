/*
 * Runs scheduled work for a SyncManager. Each task checks the manager's current account, running
 * and closed state when it executes, not when it was posted. Sync tasks flush the callback and may
 * repost the sync runnable on the manager's handler. The catalog task loads a bundled JSON asset
 * and posts either the parsed result or a reload request back through that handler. The remaining
 * codes report completion through onTaskFinished.
 */
package app.core;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * One Runnable for several SyncManager jobs. method selects the job, and key is the account it was
 * scheduled for.
 */
public final class BackgroundTask implements Runnable {
public final String key;
public final SyncManager owner;
public final int method;

public BackgroundTask(SyncManager owner, String key, int method) {
    this.method = method;
    this.owner = owner;
    this.key = key;
}

@Override
public final void run() {
    switch (method) {
        case 0: {
            SyncManager taskStore = owner;
            // A task posted for an account that is no longer current does nothing.
            if (taskStore.isCurrentAccount(key)) {
                taskStore.callback.flushIfReady();
                if (taskStore.running) {
                    taskStore.syncIfReady();
                }
            }
            return;
        }
        case 1: {
            SyncManager taskStore = owner;
            String str = key;
            // syncScheduled is cleared before the closed check, so it is false after this run in
            // every case.
            taskStore.syncScheduled = false;
            if (!taskStore.closed) {
                if (taskStore.isCurrentAccount(str)) {
                    taskStore.callback.flushIfReady();
                }
                // The resync flag is read and cleared together, so one request gives at most one
                // immediate repost. Otherwise the sync is reposted after 5 seconds, and only while
                // the key is still the current account.
                boolean resync = taskStore.resyncRequested;
                taskStore.resyncRequested = false;
                if (taskStore.running && (resync || taskStore.isCurrentAccount(str))) {
                    taskStore.handler.postDelayed(taskStore.syncRunnable, resync ? 0L : 5000L);
                }
            }
            return;
        }
        case 2: {
            SyncManager taskStore = owner;
            String str = key;
            taskStore.syncScheduled = false;
            if (!taskStore.closed) {
                if (taskStore.isCurrentAccount(str)) {
                    taskStore.callback.flushIfReady();
                }
                boolean resync = taskStore.resyncRequested;
                taskStore.resyncRequested = false;
                if (taskStore.running && (resync || taskStore.isCurrentAccount(str))) {
                    taskStore.handler.postDelayed(taskStore.syncRunnable, resync ? 0L : 5000L);
                }
            }
            return;
        }
        case 3: {
            String str = key;
            final SyncManager taskStore = owner;
            final Handler handler = taskStore.handler;
            // The asset is read in 8 KiB chunks. Any exception in reading or parsing posts
            // ReloadTask with code 1 instead of the parsed catalog.
            try (InputStream stream = taskStore.activity.getAssets().open("season/season-catalog.json")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];
                int read;
                while ((read = stream.read(bytes)) != -1) {
                    buffer.write(bytes, 0, read);
                }
                GameCatalog gameCatalog = new GameCatalog(new JSONObject(buffer.toString("UTF-8")));
                handler.post(new BackgroundTask2(taskStore, gameCatalog, str, 13));
            } catch (Exception e) {
                handler.post(new ReloadTask(taskStore, 1));
            }
            return;
        }
        case 4:
            SyncManager.onTaskFinished(owner, key, false);
            return;
        default:
            SyncManager.onTaskFinished(owner, key, true);
            return;
        }
    }
}
