package app.core;

import java.util.LinkedHashMap;

/**
 * Like CloudSyncTask, but migrates goals against the catalog's goal keys instead of applying an
 * option. It always finishes with SyncFinishTask 1.
 */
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
        RequestCanceller flag = new RequestCanceller();
        host.activeTokens.add(flag);
        try {
            ApiClient client = new ApiClient(host.api, cacheKey, 10);
            LinkedHashMap remote = client.fetchProgress(request, (String) sink.accountId, flag);
            // A stale cacheKey skips migration, saving and status; completion is still posted.
            if (!host.isCurrent(cacheKey)) {
                return;
            }
            sink.applyRemote((String) sink.accountId, remote);
            // force is passed through. The failure message migration_goal_missing gets its own
            // status text below.
            sink.migrateGoals(force, request.goals.keySet());
            PlayerProfileHelper store = new PlayerProfileHelper(host.context, (String) sink.accountId);
            store.save(sink);
            host.mergeProgress(client, request, sink, store, (String) sink.accountId, cacheKey, flag);
            host.statusMessage = "云端进度已读取";
        } catch (Exception error) {
            // a stale or cancelled request leaves the status untouched
            if (host.isCurrent(cacheKey) && !flag.cancelled) {
                host.statusMessage = "migration_goal_missing".equals(error.getMessage())
                        ? "旧目标已移除，无法保留本地修改；可选择采用云端。"
                        : SyncManager.describeError(error);
            }
        } finally {
            host.activeTokens.remove(flag);
            host.mainHandler.post(new BackgroundTask(host, cacheKey, 1));
        }
    }
}
