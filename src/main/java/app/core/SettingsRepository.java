package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage-statistics consent, the run timer of the capture service, and the monitor that sends the
 * account heartbeat and usage batches while a capture service holds a MonitorHandle. One status
 * tick a second feeds the run state into the SyncTracker and sends whatever it has due, one
 * request at a time (BackgroundTask2 kind 3).
 */
public final class SettingsRepository {
    /** The app build that heartbeats and batches describe. */
    public static final VersionedKey APP = new VersionedKey("android", "m1.3.3", 183);

    public static SettingsRepository instance;

    public final Context context;
    public final Object lock = new Object();
    public final SharedPreferences preferences;
    public final SyncTracker tracker;
    public final RunTimer runTimer = new RunTimer();
    public final Scheduler scheduler = new Scheduler(this);
    /** Status tick (kind 0) and the AuthManager listener that resets the tracker (kind 1). */
    public final MonitorTask statusTask = new MonitorTask(this, 0);
    public final MonitorTask monitorTask = new MonitorTask(this, 1);
    public final ThreadPoolExecutor sender = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new DeltaThreadFactory(2));
    public final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();
    /** The request in flight, if any. */
    public RequestCanceller pendingCancel;
    public Future future;
    public int handleCount;
    /** 1 while monitoring, 0 when stopped. */
    public int runState;
    public volatile String statusMessage = "监控未启动";

    public SettingsRepository(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("usage_statistics", Context.MODE_PRIVATE);
        tracker = new SyncTracker(loadConsent());
    }

    public static synchronized SettingsRepository getInstance(Context context) {
        if (instance == null) instance = new SettingsRepository(context);
        return instance;
    }

    /**
     * A stored record that fails ConsentPolicy's checks counts as the product default.
     */
    public final ConsentPolicy loadConsent() {
        try {
            String source = preferences.getString("source", null);
            if (source != null) {
                return new ConsentPolicy(source, preferences.getLong("updated_at", 0L),
                        preferences.contains("consented_at") ? Long.valueOf(preferences.getLong("consented_at", 0L)) : null);
            }
        } catch (RuntimeException ignored) {
        }
        return new ConsentPolicy("product_default", 0L, null);
    }

    public final void saveConsent(ConsentPolicy record) {
        SharedPreferences.Editor editor = preferences.edit()
                .putString("source", (String) record.source)
                .putLong("updated_at", record.timestamp)
                .remove("consented_at");
        if (record.consent != null) editor.putLong("consented_at", (Long) record.consent);
        editor.apply();
    }

    /**
     * The first handle starts the monitor; MonitorHandle.close on the last one stops it.
     */
    public final MonitorHandle startMonitor() {
        synchronized (lock) {
            if (handleCount++ == 0) {
                runState = 1;
                AuthManager.getInstance(context).listeners.add(monitorTask);
                statusMessage = "监控正在连接";
                scheduler.reschedule();
            }
        }
        return new MonitorHandle(this);
    }

    /** A capture run starts: the run timer is stamped and the tracker sees it at once. */
    public final void applyState() {
        synchronized (runTimer) {
            runTimer.startedAt = System.currentTimeMillis();
            runTimer.pausedAt = SystemClock.elapsedRealtime();
        }
        scheduler.reschedule();
    }

    public final void setPaused(boolean paused) {
        long now = SystemClock.elapsedRealtime();
        synchronized (runTimer) {
            if (paused && !runTimer.paused) runTimer.lastPause = now;
            runTimer.paused = paused;
            if (!paused) runTimer.pausedAt = now;
        }
    }

    /** The capture run ends; the tracker flushes its segments on the next tick, which runs now. */
    public final void stop() {
        synchronized (runTimer) {
            runTimer.running = false;
            runTimer.paused = false;
        }
        scheduler.reschedule();
    }

    /**
     * One tick: the tracker follows the signed-in account (none when signed out), records the run
     * state, and the next due heartbeat or batch is sent unless a request is in flight.
     */
    public final void refreshStatus() {
        AuthState auth = AuthManager.getInstance(context).state;
        long elapsed = SystemClock.elapsedRealtime();
        long wall = System.currentTimeMillis();
        ObservationPayload payload = null;
        RequestCanceller canceller = null;
        synchronized (lock) {
            if (runState == 0) return;
            String tag = auth.loggedIn ? auth.accountId : null;
            if (!Objects.equals(tracker.tag, tag)) {
                tracker.reset();
                tracker.tag = tag;
                tracker.closed = false;
                tracker.finished = false;
                tracker.retryCount = 0;
                tracker.backoffCount = 0;
                tracker.retryAt = elapsed;
                tracker.nextCheckAt = elapsed;
            }
            // A run that is neither paused nor stopped is observed alive at this tick: its last
            // timestamp moves on, which is what lets the tracker grow the run's segments.
            synchronized (runTimer) {
                if (runTimer.running && !runTimer.paused) runTimer.elapsed = runTimer.pausedAt = elapsed;
            }
            tracker.onStateChanged(runTimer.snapshot(elapsed), APP, elapsed, wall);
            if (tag == null) {
                statusMessage = "登录后开始在线心跳";
                return;
            }
            if (tracker.finished) statusMessage = "监控等待重新登录";
            if (pendingCancel == null) {
                payload = tracker.nextSync(elapsed, wall);
                if (payload != null) {
                    canceller = new RequestCanceller();
                    pendingCancel = canceller;
                }
            }
        }
        if (payload != null) sender.execute(new BackgroundTask2(this, payload, canceller, 3));
    }

    public final void notifyChanged() {
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public static String isoTime(long wallMs) {
        return Instant.ofEpochMilli(wallMs).toString();
    }

    public static JSONObject appJson(VersionedKey app) throws JSONException {
        return new JSONObject().put("platform", app.value).put("version", app.name).put("build", app.code);
    }

    /**
     * A heartbeat says who is online, with which build and in which run state. A flagged one
     * (usage statistics allowed) is schema 2 and also carries the consent record.
     */
    public static JSONObject heartbeatBody(ObservationPayload payload) throws JSONException {
        JSONObject body = new JSONObject()
                .put("schema_version", payload.flagged ? 2 : 1)
                .put("heartbeat_id", payload.requestId)
                .put("app", appJson(payload.window))
                .put("run_state", payload.source)
                .put("sent_at", isoTime(payload.durationMs));
        if (payload.flagged) {
            ConsentPolicy consent = payload.options;
            body.put("usage_statistics", new JSONObject()
                    .put("source", consent.source)
                    .put("updated_at", isoTime(consent.timestamp))
                    .put("consented_at", consent.consent == null ? JSONObject.NULL : isoTime((Long) consent.consent)));
        }
        return body;
    }

    /**
     * A usage batch: the recognition time segments (wall clock) of one run. ended_at is set only
     * by the run's final batch.
     */
    public static JSONObject usageBatchBody(PendingSync batch) throws JSONException {
        JSONArray segments = new JSONArray();
        for (SessionInfo segment : batch.segments) {
            segments.put(new JSONObject()
                    .put("id", segment.sessionId)
                    .put("started_at", isoTime(segment.startMillis))
                    .put("ended_at", isoTime(segment.endMillis)));
        }
        return new JSONObject()
                .put("schema_version", 1)
                .put("batch_id", batch.batchId)
                .put("run_id", batch.runId)
                .put("app", appJson(batch.target))
                .put("started_at", isoTime(batch.segmentStartMs))
                .put("flushed_at", isoTime(batch.segmentEndMs))
                .put("ended_at", batch.finalEndMs == null ? JSONObject.NULL : isoTime(batch.finalEndMs))
                .put("segments", segments);
    }

    /**
     * Runs the status tick once a second while monitoring.
     */
    public static final class Scheduler {
        public final SettingsRepository owner;
        public final ScheduledThreadPoolExecutor executor;

        public Scheduler(SettingsRepository owner) {
            this.owner = owner;
            executor = new ScheduledThreadPoolExecutor(1, new DeltaThreadFactory(1));
            executor.setKeepAliveTime(10, TimeUnit.SECONDS);
            executor.allowCoreThreadTimeOut(true);
        }

        /** Restarts the tick so that it runs now. */
        public final void reschedule() {
            synchronized (owner.lock) {
                if (owner.runState == 0) return;
                if (owner.future != null) owner.future.cancel(false);
                owner.future = executor.scheduleWithFixedDelay(owner.statusTask, 0, 1000, TimeUnit.MILLISECONDS);
            }
        }

        public final void stop() {
            synchronized (owner.lock) {
                owner.runState = 0;
                if (owner.future != null) owner.future.cancel(false);
                owner.future = null;
            }
        }
    }
}
