/*
 * Background job that pulls season progress from the cloud, merges it into local state, migrates
 * local goals against the catalog's current goal ids, saves the result and drains the pending
 * queue. A RequestCanceller is registered with the SyncManager for the task's lifetime, and the
 * finally block always posts a BackgroundTask of kind 1 to the host's handler.
 */
package app.core;

import java.util.LinkedHashMap;

public final class CloudMigrationTask implements Runnable {

    public final LocalSyncState sink;

    public final String cacheKey;

    public final boolean force;

    public final SyncManager host;

    public final GameCatalog request;

    public CloudMigrationTask(SyncManager host, String cacheKey, GameCatalog request, LocalSyncState sink, boolean force) {
        this.host = host;
        this.cacheKey = cacheKey;
        this.request = request;
        this.sink = sink;
        this.force = force;
    }

    @Override
    public final void run() {
        SyncManager host = this.host;
        String cacheKey = this.cacheKey;
        GameCatalog request = this.request;
        LocalSyncState sink = this.sink;
        boolean force = this.force;
        // The canceller is added to host.listeners for the duration of the request and removed in
        // finally on every path, including the early return.
        RequestCanceller flag = new RequestCanceller();
        host.listeners.add(flag);
        try {
            ApiClient client = new ApiClient(host.accountStore, cacheKey, 10);
            LinkedHashMap remote = client.fetchSeasonProgress(request, (String) sink.account, flag);
            // When the active account changed while the fetch ran, the remote data is dropped
            // without merging; finally still runs.
            if (!host.isCurrentAccount(cacheKey)) {
                return;
            }
            sink.mergeProgress((String) sink.account, remote);
            // migrate receives the ids of goals still present in the catalog; the catch maps an
            // exception with message "migration_goal_missing" to its own status text.
            sink.migrate(force, request.goalsById.keySet());
            PlayerProfileHelper store = new PlayerProfileHelper(host.activity, (String) sink.account);
            store.saveProgress(sink);
            host.drainQueue(client, request, sink, store, (String) sink.account, cacheKey, flag);
            host.statusText = "云端进度已读取";
        } catch (Exception error) {
            // a stale or cancelled request leaves the status untouched
            if (host.isCurrentAccount(cacheKey) && !flag.cancelled) {
                host.statusText = "migration_goal_missing".equals(error.getMessage())
                        ? "旧目标已移除，无法保留本地修改；可选择采用云端。"
                        : SyncManager.syncErrorMessage(error);
            }
        } finally {
            host.listeners.remove(flag);
            host.handler.post(new BackgroundTask(host, cacheKey, 1));
        }
    }
}
