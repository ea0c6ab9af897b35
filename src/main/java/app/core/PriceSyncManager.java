/*
 * Keeps one process-wide price synchronizer. Registering a listener either starts a fetch or
 * schedules the next one, fetches run on a single background thread, and listeners are notified on
 * the main thread. Synchronized methods guard fetching, pendingSync and the listener set. The
 * snapshot, syncing, last-success and error fields are volatile, so getStatusText reads them
 * without the lock. saveState writes a JSON summary of this state atomically.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class PriceSyncManager {
    public static PriceSyncManager instance;

    public final android.content.Context context;
    public final long defaultDelayMillis;
    public final File stateFile;
    public final SharedPreferences prefs;
    public final PriceCache cacheStore;
    /**
     * A single thread means fetch tasks never overlap.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new DeltaThreadFactory(4));
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashSet<Runnable> listeners = new HashSet<>();
    public ScheduledFuture<?> pendingSync;
    public NetworkWatcher networkCallback;
    public boolean active;
    public boolean fetching;
    /**
     * Starts as the empty catalog, which getStatusText reports as unavailable.
     */
    public volatile PriceCatalog snapshot = PriceCatalog.EMPTY;
    public volatile boolean syncing;
    public volatile long lastSuccessMillis;
    public volatile String lastError = "";
    /**
     * -1 means no fetch has started yet, and addListener then starts one at once.
     */
    public long lastStartMillis = -1L;
    public int retryAttempts;
    /**
     * Five minutes; the constructor also copies this into defaultDelayMillis.
     */
    public long nextDelayMillis = 5 * 60_000L;

    public PriceSyncManager(android.content.Context appContext) {
        context = appContext;
        defaultDelayMillis = nextDelayMillis;
        stateFile = new File(appContext.getFilesDir(), "price-sync-state.json");
        prefs = appContext.getSharedPreferences("price_sync", Context.MODE_PRIVATE);
        cacheStore = new PriceCache(new File(appContext.getNoBackupFilesDir(), "prices-v3"),
                new ApiClient2());
    }

    public static synchronized PriceSyncManager getInstance(android.content.Context context) {
        // Only the application context is stored, so the singleton never keeps the caller's own
        // context.
        if (instance == null) instance = new PriceSyncManager(context.getApplicationContext());
        return instance;
    }

    public final synchronized void notifyListeners() {
        // Each listener runs on the main thread through TaskRunner. HashSet order is unspecified,
        // so listeners cannot rely on the order they run in.
        for (Runnable listener : listeners) mainHandler.post(new TaskRunner(3,this,  listener));
    }

    public final synchronized RequestRunnerAdapter addListener(Runnable listener) {
        listeners.add(listener);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (cm != null && networkCallback == null) {
            networkCallback = new NetworkWatcher(this);
            // If registration throws, the field is reset so that a later addListener tries again.
            try { cm.registerDefaultNetworkCallback(networkCallback, mainHandler); }
            catch (RuntimeException ignored) {
                networkCallback = null;
            }
        }
        // Once a fetch has started, a new one runs at once only if nextDelayMillis has passed.
        // With a delay of 300,000 ms and 120,000 ms elapsed, one is scheduled in 180,000 ms.
        if (!active) startSync();
        else if (lastStartMillis < 0) startSync();
        else {
            long elapsed = SystemClock.elapsedRealtime() - lastStartMillis;
            if (elapsed < nextDelayMillis) {
                scheduleSync(Math.max(0, nextDelayMillis - (SystemClock.elapsedRealtime() - lastStartMillis)));
            } else {
                startSync();
            }
        }
        return new RequestRunnerAdapter(this,  listener);
    }

    public final synchronized void startSync() {
        // A fetch already in flight wins; otherwise any waiting scheduled fetch is cancelled so
        // that only this immediate one runs.
        if (fetching) return;
        if (pendingSync != null) {
            pendingSync.cancel(false);
            pendingSync = null;
        }
        fetching = true;
        syncing = true;
        lastStartMillis = SystemClock.elapsedRealtime();
        notifyListeners();
        executor.execute(new PriceFetchTask(this, 1));
    }

    public final synchronized void scheduleSync(long delay) {
        // Nothing is scheduled while there are no listeners, a fetch is running, or an earlier
        // schedule is still pending.
        if (listeners.isEmpty() || fetching || pendingSync != null && !pendingSync.isDone()) return;
        pendingSync = executor.schedule(new PriceFetchTask( this,0), delay, TimeUnit.MILLISECONDS);
    }

    public final String getStatusText() {
        PriceCatalog current = snapshot;
        // A running sync replaces every other status message.
        if (syncing) return "正在更新价格…";
        int fresh = current.countActive(System.currentTimeMillis());
        if (current.itemsByName.size() == 0) return "价格暂不可用 · 将自动重试";
        // Compares the number of active items with the total to report that all, none or only some
        // prices are current.
        String base = fresh == current.itemsByName.size() ? "价格已更新"
                : fresh == 0 ? "缓存价格已到期" : "部分物资已更新";
        // Known network error codes give specific messages saying the cache is kept. No error
        // falls back to the freshness text, and any other code gets a generic message.
        String base2 = switch (lastError) {
            case "price_timeout" -> "价格服务器连接超时 · 已保留缓存";
           case "price_connection_failed" -> "暂时无法连接价格服务器 · 已保留缓存";
            case "price_dns_failed" -> "暂时无法找到价格服务器 · 已保留缓存";
            case "" -> base;
            default -> "同步暂未完成 · 已保留缓存";
        };
        // The last-success time, in MM-dd HH:mm, appears only after at least one sync has
        // succeeded.
        String formatted = lastSuccessMillis == 0 ? ""
                : "\n最近同步 " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(lastSuccessMillis));
        return base2 + " · 可用 " + fresh + "/" + current.itemsByName.size() + formatted;
    }

    public final void saveState() {
        // AtomicFile replaces the state file only on finishWrite, and on failure failWrite keeps
        // the previous file. Ordinary exceptions are swallowed, while other throwables are
        // rethrown after cleanup.
        AtomicFile af = new AtomicFile(stateFile);
        FileOutputStream stream = null;
        try {
            JSONObject metadata =new JSONObject().put("revision", snapshot.revision)
                    .put("item_count", snapshot.itemsByName.size())
                    .put("fresh_count", snapshot.countActive(System.currentTimeMillis()))
                    .put("last_success_ms", lastSuccessMillis).put("error", lastError)
                    .put("next_delay_ms", nextDelayMillis)
                    .put("observer_count", listeners.size()).put("syncing", syncing)
                    .put("source", "pc_anonymous_internal_v3");
            stream = af.startWrite();
            stream.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
            af.finishWrite(stream);
        } catch (Exception ignored) {
            if (stream != null) af.failWrite(stream);
        } catch (Throwable error) {
            if (stream != null) af.failWrite(stream);
            throw error;
        }
    }
}
