/*
 * Same fetch, merge, save and drain sequence as the migration task, except that local state is
 * regrouped by the given ItemRef's source instead of migrated, errors always map through
 * syncErrorMessage, and the completion post uses kind 2.
 */
package app.core;

import java.util.LinkedHashMap;

public final class CloudSyncTask implements Runnable {

    public final LocalSyncState sink;

    public final ItemRef options;

    public final String cacheKey;

    public final boolean force;

    public final SyncManager host;

    public final GameCatalog request;

    public CloudSyncTask(SyncManager host, String cacheKey, GameCatalog request, LocalSyncState sink, ItemRef options, boolean force) {
        this.host = host;
        this.cacheKey = cacheKey;
        this.request = request;
        this.sink = sink;
        this.options = options;
        this.force = force;
    }

    @Override
    public final void run() {
        SyncManager host = this.host;
        String cacheKey = this.cacheKey;
        GameCatalog request = this.request;
        LocalSyncState sink = this.sink;
        ItemRef options = this.options;
        boolean force = this.force;
        // Registered in host.listeners only while this task runs; finally removes it whether the
        // task succeeded, failed or returned early.
        RequestCanceller flag = new RequestCanceller();
        host.listeners.add(flag);
        try {
            ApiClient client = new ApiClient(host.accountStore, cacheKey, 10);
            LinkedHashMap remote = client.fetchSeasonProgress(request, (String) sink.account, flag);
            // A result arriving after the account switched is discarded before it can touch local
            // state.
            if (!host.isCurrentAccount(cacheKey)) {
                return;
            }
            sink.mergeProgress((String) sink.account, remote);
            // regroup runs after the merge, so it works on progress that already includes the
            // remote data; force is passed through.
            sink.regroup(options.source, force);
            PlayerProfileHelper store = new PlayerProfileHelper(host.activity, (String) sink.account);
            store.saveProgress(sink);
            host.drainQueue(client, request, sink, store, (String) sink.account, cacheKey, flag);
            host.statusText = "云端进度已读取";
        } catch (Exception error) {
            // a stale or cancelled request leaves the status untouched
            if (host.isCurrentAccount(cacheKey) && !flag.cancelled) {
                host.statusText = SyncManager.syncErrorMessage(error);
            }
        } finally {
            host.listeners.remove(flag);
            // Kind 2 distinguishes this completion from the migration task's kind 1 when
            // BackgroundTask runs.
            host.handler.post(new BackgroundTask(host, cacheKey, 2));
        }
    }
}
