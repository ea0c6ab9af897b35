/*
 * Coordinates cloud sync of task progress for the signed-in account. Work is queued as task
 * objects on one single-thread executor, so the tasks run one after another. syncScheduled marks
 * that a task queued by start, syncIfReady, requestSync or enqueueGoal is outstanding, and
 * onTaskFinished clears it and decides whether to post syncRunnable again. Results are checked
 * with isCurrentAccount, so work for a previous account, or after close, is dropped. drainQueue
 * submits pending progress operations batch by batch and folds 409 progress_conflict replies into
 * the acknowledged revisions.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import com.cymetia.recognition.prototype.MainActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class SyncManager implements AutoCloseable {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds cancellation handles for in-flight requests, and onAccountChanged and stopSync cancel
     * each one. It is a concurrent key set, so iterating it does not throw if entries change at
     * the same time.
     */
    public final ConcurrentHashMap.KeySetView<RequestCanceller, Boolean> listeners = ConcurrentHashMap.newKeySet();
    public final MainActivity activity;
    public final AuthManager accountStore;
    public final CraftingLookupTask callback;
    /**
     * Posted on handler to rerun sync after a task finishes. It is removed on account change, on
     * stop and before each repost.
     */
    public final ReloadTask syncRunnable = new ReloadTask(this, 0);
    public volatile boolean running;
    public volatile boolean closed;
    public volatile String accountId = "";
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Catalog loaded by a background task. While it is null, start and syncIfReady queue
     * BackgroundTask mode 3 instead of syncing.
     */
    public volatile GameCatalog session;
    public volatile String statusText = "正在读取任务资料…";
    /**
     * Progress for the current account. It is reset to null on account change, and requestSync,
     * enqueueGoal and enqueueGoals need it to be non-null.
     */
    public volatile LocalSyncState progressStore;
    /**
     * syncScheduled blocks a second scheduled task from being queued. resyncRequested records a
     * sync that was asked for while one was scheduled.
     */
    public boolean syncScheduled;
    public boolean resyncRequested;

    public SyncManager(MainActivity act, CraftingLookupTask cb) {
        this.activity = act;
        this.accountStore = AuthManager.getInstance(act);
        this.callback = cb;
    }

    /**
     * Completion hook for queued tasks. It clears syncScheduled first so a new sync can be queued,
     * and does nothing more once the manager is closed. The callback is flushed only when the
     * finished task belonged to the current account.
     */
    public static void onTaskFinished(SyncManager manager, String accountId, boolean scheduleRetry) {
        manager.syncScheduled = false;
        if (!manager.closed) {
            if (manager.isCurrentAccount(accountId)) {
                manager.callback.flushIfReady();
            }
            // syncRunnable is removed before any repost, so at most one delayed rerun is pending.
            // For example, with resyncRequested true it is posted with a delay of 0 even if
            // scheduleRetry is false. With resync false and scheduleRetry true for the current
            // account, it is posted after 5000 ms. Otherwise nothing is posted.
            manager.handler.removeCallbacks(manager.syncRunnable);
            boolean resync = manager.resyncRequested;
            manager.resyncRequested = false;
            // A requested resync runs at once, a retry after five seconds
            if (manager.running && (resync || scheduleRetry && manager.isCurrentAccount(accountId))) {
                manager.handler.postDelayed(manager.syncRunnable, resync ? 0L : 5000L);
            }
        }
    }

    /**
     * Compares the store's account id with the cached one. On a change it drops the old progress
     * store, removes the pending rerun and cancels in-flight requests, so results for the old
     * account later fail isCurrentAccount.
     */
    public final void onAccountChanged() {
        String accountId = this.accountStore.state.accountId;
        if (!this.accountId.equals(accountId)) {
            this.accountId = accountId;
            this.progressStore = null;
            this.statusText = "正在读取账号进度…";
            this.handler.removeCallbacks(this.syncRunnable);
            Iterator<RequestCanceller> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().cancel();
            }
        }
    }

    /**
     * Returns true only if the manager is not closed and the id matches both the cached id and the
     * store's live id. A task started for an account that has since changed in the store therefore
     * fails the check.
     */
    public final boolean isCurrentAccount(String accountId) {
        return !this.closed && accountId.equals(this.accountId) &&
                accountId.equals(this.accountStore.state.accountId);
    }

    @Override
    public final void close() {
        // closed is set before stopSync so any task still running fails isCurrentAccount. shutdown
        // lets already queued tasks run but accepts no new ones.
        this.closed = true;
        stopSync();
        this.executor.shutdown();
    }

    /**
     * Halts sync without closing the manager. With running false, onTaskFinished no longer reposts
     * and syncIfReady returns early, and in-flight requests are cancelled; start resumes sync.
     */
    public final void stopSync() {
        this.running = false;
        this.handler.removeCallbacks(this.syncRunnable);
        Iterator<RequestCanceller> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().cancel();
        }
    }

    /**
     * Sets running and refreshes the account. If no catalog is loaded yet it queues the catalog
     * load, at most once while a task is scheduled; otherwise it continues through syncIfReady.
     */
    public final void start() {
        this.running = true;
        onAccountChanged();
        if (this.session == null) {
            if (!this.syncScheduled && !this.closed) {
                this.syncScheduled = true;
                String accountId = this.accountId;
                this.executor.execute(
                    new BackgroundTask(this, accountId, 3));
            }
        } else {
            syncIfReady();
        }
    }

    public final void syncIfReady() {
        if (this.closed || !this.running) return;
        onAccountChanged();
        if (this.session == null) {
            if (!this.syncScheduled && !this.closed) {
                this.syncScheduled = true;
                String accountId = this.accountId;
                this.executor.execute(
                    new BackgroundTask(this, accountId, 3));
            }
        } else {
            // When a catalog is present, a logged-out account only updates the status. If a task
            // is already scheduled, the sync is deferred through resyncRequested, which
            // onTaskFinished turns into an immediate rerun. Otherwise ProfileTask mode 4 is
            // queued.
            AuthState account = this.accountStore.state;
            if (!account.loggedIn) {
                this.statusText = "登录后同步任务进度";
                this.callback.flushIfReady();
            } else if (this.syncScheduled) {
                this.resyncRequested = true;
            } else {
                this.syncScheduled = true;
                // The fields are copied into locals so the task uses the values current when it
                // was queued, even if the fields change later.
                String accountId = this.accountId;
                GameCatalog linkInfo = this.session;
                this.statusText = "正在同步…";
                this.callback.flushIfReady();
                this.executor.execute(new ProfileTask(this, accountId, account, linkInfo, 4));
            }
        }
    }

    /**
     * Queues CloudMigrationTask only when no task is scheduled and a progress store exists.
     * Otherwise the call is dropped and no resync flag is set.
     */
    public final void requestSync(boolean immediate) {
        if (!this.syncScheduled && this.progressStore != null) {
            this.syncScheduled = true;
            String accountId = this.accountId;
            LocalSyncState store = this.progressStore;
            GameCatalog linkInfo = this.session;
            this.executor.execute(
                new CloudMigrationTask(this, accountId, linkInfo,
                    store, immediate));
        }
    }

    public final void enqueueGoal(ItemRef item, boolean completed) {
        // Uses the same guard as requestSync, so a goal change made while another task is
        // scheduled is not queued here.
        if (!this.syncScheduled && this.progressStore != null) {
            this.syncScheduled = true;
            String accountId = this.accountId;
            LocalSyncState store = this.progressStore;
            GameCatalog linkInfo = this.session;
            this.executor.execute(
                new CloudSyncTask(this, accountId, linkInfo,
                    store, item, completed));
        }
    }

    /**
     * Turns a list of items into pending operations that share one batch id, then queues
     * BackgroundTask2 mode 14 to push them. Unlike enqueueGoal, it runs regardless of
     * syncScheduled. Without a progress store it only sets a status message and returns.
     */
    public final void enqueueGoals(List<ItemRef> items, boolean completed) {
        LocalSyncState store = this.progressStore;
        if (store == null) {
            this.statusText = "请先读取账号进度。";
            this.callback.flushIfReady();
            return;
        }
        ArrayList<TaskRef> refs = new ArrayList<>();
        Iterator<ItemRef> it = items.iterator();
        while (it.hasNext()) {
            refs.add(it.next().source);
        }
        // Validation and insertion happen under the store's lock, so pending cannot change between
        // the checks and the puts. A batch must hold 1 to 64 items, each with a unique key that is
        // not already pending; otherwise an exception is thrown before anything is added. For
        // example, two items with the same key throw duplicate_goal and leave pending unchanged.
        synchronized (store) {
            if (refs.isEmpty() || refs.size() > 64) {
                throw new IllegalArgumentException("invalid_goal_batch");
            }
            HashSet<String> stableIds = new HashSet<>();
            Iterator<TaskRef> refIt = refs.iterator();
            while (refIt.hasNext()) {
                String stableId = refIt.next().toKey();
                if (!stableIds.add(stableId)) {
                    throw new IllegalArgumentException("duplicate_goal");
                }
                if (((java.util.Map<String, ProgressOperation>) store.pending).containsKey(stableId)) {
                    throw new IllegalStateException("goal_pending");
                }
            }
            String batchId = UUID.randomUUID().toString();
            ArrayList<ProgressOperation> queued = new ArrayList<>();
            Iterator<TaskRef> it2 = refs.iterator();
            while (it2.hasNext()) {
                String stableId = it2.next().toKey();
                Revision ack = ((java.util.Map<String, Revision>) store.acknowledged).get(stableId);
                // Each operation carries the last acknowledged revision for its key, or 0 when
                // none has been acknowledged.
                ProgressOperation op = new ProgressOperation(
                    ack == null ? 0L : ack.revision, batchId, stableId, (String) store.profileId, completed);
                ((java.util.Map<String, ProgressOperation>) store.pending).put(stableId, op);
                queued.add(op);
            }
        }
        this.statusText = "待同步";
        String accountId = this.accountId;
        this.callback.flushIfReady();
        this.executor.execute(
            new BackgroundTask2(this, store, accountId, 14));
    }

    /**
     * Runs while the account stays current. Each pass takes the operations of one batch id, saves
     * the store, submits the batch, and on success acknowledges it, saves, merges freshly fetched
     * progress and saves again. The loop stops when no batch remains, when the account changes, or
     * when a non-conflict error propagates.
     */
    public final void drainQueue(ApiClient store, GameCatalog linkInfo,
                     LocalSyncState progressStore, PlayerProfileHelper cache, String profileId,
                     String accountId, RequestCanceller cancellation)
            throws IOException, InvalidAlgorithmParameterException,
                   InvalidKeyException, KeyStoreException,
                   NoSuchAlgorithmException, NoSuchProviderException,
                   UnrecoverableKeyException, CertificateException,
                   BadPaddingException, IllegalBlockSizeException,
                   NoSuchPaddingException, JSONException {
        while (this.isCurrentAccount(accountId)) {
            ArrayList<ProgressOperation> batch;
            synchronized (progressStore) {
                List<ProgressOperation> completed = progressStore.completedOperations();
                batch = new ArrayList<>();
                // Only entries that share the first entry's operationId are sent, so one server
                // call carries one batch. For example, entries with ids A, A, B send only the two
                // A entries in this call.
                if (!completed.isEmpty()) {
                    String batchId = completed.get(0).operationId;
                    Iterator<ProgressOperation> it = completed.iterator();
                    while (it.hasNext()) {
                        ProgressOperation op = it.next();
                        if (batchId.equals(op.operationId)) batch.add(op);
                    }
                }
            }
            if (batch.isEmpty()) break;
            // The store is saved before submission, so the state being sent is already written out
            // if the request fails.
            cache.saveProgress(progressStore);
            try {
                LinkedHashMap<String, Revision> remote =
                    store.submitSeasonProgress(
                        linkInfo, profileId, batch,
                        cancellation);
                // If the account changed while the request ran, the response is not applied and
                // the loop ends at the final break.
                if (this.isCurrentAccount(accountId)) {
                    progressStore.acknowledge(profileId, batch, remote);
                    cache.saveProgress(progressStore);
                    progressStore.mergeProgress(profileId, store.fetchSeasonProgress(linkInfo, profileId, cancellation));
                    cache.saveProgress(progressStore);
                    continue;
                }
            } catch (ResponseException conflict) {
                // Only a 409 with the message progress_conflict and a body is treated as a
                // resolvable conflict. Any other ResponseException propagates to the caller.
                if (conflict.code != 409 ||
                        !"progress_conflict".equals(conflict.message) ||
                        conflict.body == null) {
                    throw conflict;
                }
                if (this.isCurrentAccount(accountId)) {
                    LinkedHashMap<String, Revision> conflictProgress =
                        ApiClient.parseProgressResponse(
                            linkInfo, profileId, batch,
                            conflict.body);
                    synchronized (progressStore) {
                        // The server's revision replaces the acknowledged one unless it is lower.
                        // For example, local 5 and remote 7 store 7, while local 5 and remote 3
                        // keep 5.
                        if (progressStore.isAccount(profileId)) {
                            progressStore.validateAcknowledgement(batch, conflictProgress);
                            Iterator<ProgressOperation> it2 = batch.iterator();
                            while (it2.hasNext()) {
                                ProgressOperation op = it2.next();
                                Revision remoteRevision = conflictProgress.get(op.key);
                                Revision localRevision = ((java.util.Map<String, Revision>) progressStore.acknowledged).get(op.key);
                                if (localRevision == null ||
                                        remoteRevision.revision >= localRevision.revision) {
                                    ((java.util.Map<String, Revision>) progressStore.acknowledged).put(op.key, remoteRevision);
                                }
                                ProgressOperation pending = ((java.util.Map<String, ProgressOperation>) progressStore.pending).get(op.key);
                                // The key is added to host only if the operation still pending for
                                // it is the one just sent.
                                if (pending != null && pending.operationId.equals(op.operationId)) {
                                    ((java.util.Set<String>) progressStore.host).add(op.key);
                                }
                            }
                        }
                    }
                    cache.saveProgress(progressStore);
                    // The loop continues after a conflict, so the next pass takes whatever batch
                    // completedOperations then reports.
                    continue;
                }
            }
            // This is reached only when the account is no longer current after a response.
            break;
        }
    }

    /**
     * Maps an exception to a user-facing message. getMessage is checked first, then the code and
     * server message of a ResponseException, with a generic pending-changes message as the
     * fallback. For example, code 401 yields the re-login message, and code 500 with an unlisted
     * message yields the fallback.
     */
    public static String syncErrorMessage(Exception e) {
        if ("progress_queue_not_saved".equals(e.getMessage()))
            return "待同步操作未能保存，请保持助手开启并重试。";
        if ("catalog_revision_mismatch".equals(e.getMessage()))
            return "任务资料已更新，待同步记录需要确认迁移。";
        if (e instanceof ResponseException) {
            ResponseException he = (ResponseException)e;
            if (he.code == 404) return "云进度服务尚未接通，已保存的操作仍待同步。";
            if (he.code == 401) return "登录已失效，请重新登录。";
            String body = he.message;
            if ("catalog_revision_mismatch".equals(body))
                return "任务资料已更新，请更新助手后同步。";
            if ("operation_id_reused".equals(body))
                return "同步请求存在冲突，请保留记录并反馈。";
        }
        return "同步未完成，本地修改仍待处理。";
    }
}
