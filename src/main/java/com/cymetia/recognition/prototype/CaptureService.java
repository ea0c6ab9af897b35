/*
 * Runs a foreground service that holds a system screen-capture projection, passes frames to a
 * recognition engine and writes local JSON diagnostics and session snapshots. onStartCommand
 * dispatches intent actions: START obtains the MediaProjection, shows the floating controls and
 * posts setup work on a background handler thread, while the other actions toggle controls, pause
 * or resume, or rebuild the capture. A shared epoch counter ties each ProjectionCapture to the
 * moment it was built. Preference, display-size, pause and authorization changes increment the
 * epoch and release the current capture, so isCapturing and later tasks treat older captures as
 * stale. Static volatile fields expose running, paused, status text and stats to other components,
 * and every file write goes through one shared TaskQueue keyed by path.
 */
package com.cymetia.recognition.prototype;

import app.core.AccountCheck;
import app.core.ApiClient;
import app.core.AssistantPreferences;
import app.core.AuthManager;
import app.core.AuthState;
import app.core.CacheEntry3;
import app.core.CaptureFrame;
import app.core.CaptureSpeed;
import core.CaptureStats;
import app.core.CaptureTask2;
import app.core.CaptureTicker;
import app.core.DeltaThreadFactory;
import app.core.DetectedItem;
import app.core.DisplayChangeListener;
import app.core.EntitlementManager;
import app.core.FetchProfile;
import app.core.FloatingControls;
import core.GridRect;
import app.core.ImageBitmapConverter;
import app.core.InventorySnapshot;
import app.core.LabelBounds;
import app.core.LicenseLease;
import app.core.MonitorHandle;
import app.core.MultiPurposeHelper;
import app.core.NotificationBuilderHelper;
import app.core.FrameSource;
import app.core.PriceSyncManager;
import app.core.ProjectionCallback;
import app.core.ProjectionCapture;
import app.core.DialogShower;
import app.core.RecognitionEngine;
import app.core.RecognitionPatterns;
import app.core.RetryTask;
import app.core.RequestRunnerAdapter;
import app.core.ResultCompat;
import app.core.RotationUpdateTask;
import app.core.RunTimer;
import app.core.ScreenFlowTracker;
import app.core.SessionTimingJournal;
import app.core.SettingsRepository;
import app.core.SlotEntry;
import app.core.SpeedHolder;
import app.core.TaskQueue;
import app.core.TaskRunner;
import app.core.TextScanner;
import app.core.ThermalListener;
import app.core.Triplet;
import app.core.UiTaskRunner;

import price.feed.PriceFeedVerifier;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CaptureService extends Service {
    public static final String TAG = "DeltaRecognition";
    /**
     * These fields are static and volatile so other components can read the capture source and
     * status text without a service reference, and across threads; they keep their values between
     * service instances in the same process.
     */
    public static volatile String captureSource = "尚未启动";
    /**
     * Set true only after START obtains the projection, and cleared in onDestroy; most other
     * actions call stopSelf when it is false.
     */
    public static volatile boolean running;
    public static volatile boolean paused;
    public static volatile String statusText = "尚未开始识别";
    /** Set when the floating ball's 结束并退出 ends the session. */
    public static volatile boolean exitRequested;
    /**
     * Shared diagnostics store; every writer in this class synchronizes on it before changing its
     * fields.
     */
    public static final CaptureStats stats = new CaptureStats();
    /**
     * Shared by every writeFileAsync call, so writes from any service instance use the same
     * per-path queue.
     */
    public static final TaskQueue journalWriter = new TaskQueue();
    private static final String CHANNEL_ID = "recognition_capture_quiet";
    private static final String ACTION_STOP = "com.cymetia.recognition.prototype.STOP";
    private static final String ACTION_RESUME = "com.cymetia.recognition.prototype.RESUME";
    private static final String ACTION_PREFERENCES = "com.cymetia.recognition.prototype.PREFERENCES";
    private static final String ACTION_FLOATING_BALL = "com.cymetia.recognition.prototype.FLOATING_BALL";
    private static final String ACTION_PERFORMANCE = "com.cymetia.recognition.prototype.PERFORMANCE";
    private static final String ACTION_ASSISTANT_FOREGROUND = "com.cymetia.recognition.prototype.ASSISTANT_FOREGROUND";
    private static final String ACTION_OVERLAY = "com.cymetia.recognition.prototype.OVERLAY";
    private static final String ACTION_START = "com.cymetia.recognition.prototype.START";
    /**
     * The notification id is reused by every notify call, so each call replaces the existing
     * notification instead of adding one; the two request codes keep the open and stop
     * PendingIntents from overwriting each other.
     */
    private static final int NOTIFICATION_ID = 1201;
    private static final int CONTENT_REQUEST = 1;
    private static final int STOP_REQUEST = 2;

    /**
     * Main-thread handler for UI tasks, the projection callback and display events; capture work
     * runs on handler, whose thread onCreate creates.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public HandlerThread handlerThread;
    public Handler handler;
    public FloatingControls floatingControls;
    public FrameSource overlay;
    public String lastAccountId;
    /**
     * Latched true by checkRecognitionAllowed on the first failed check, after which that method
     * returns false at once.
     */
    public volatile boolean authBlocked;
    public RequestRunnerAdapter priceListener;
    public SettingsRepository settings;
    public MonitorHandle monitor;
    public PowerManager powerManager;
    /**
     * Filled from PowerManager in onCreate and written into diagnostics; the thermal listener is
     * registered on the main executor.
     */
    public volatile int thermalStatus;
    public volatile String sceneMode;
    public final SpeedHolder speedHolder = new SpeedHolder();
    public volatile CaptureSpeed captureSpeed;
    public final ThermalListener thermalListener = new ThermalListener(this);

    public MediaProjection mediaProjection;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;
    public volatile RecognitionEngine engine;
    public volatile boolean destroyed;
    public long capturedFrames;
    public long cycleCount;
    public volatile ProjectionCapture capture;
    /**
     * -1 means no capture is bound; otherwise it holds the epoch the current capture was built
     * for, and releaseCapture resets it.
     */
    public int captureEpoch = -1;
    public int screenWidth;
    public int screenHeight;
    /**
     * Frame dimensions are set by createImageReader and used to map frame boxes back to screen
     * coordinates.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Incremented by every path that must invalidate the current capture; startCaptureIfReady and
     * isCapturing compare against it.
     */
    public final AtomicInteger epoch = new AtomicInteger();
    public final ApiClient frameHolder = new ApiClient();
    /**
     * frameLock and resultLock are only entered with empty blocks in clearPendingState, which
     * waits for any current holder to finish.
     */
    public final PriceFeedVerifier frameLock = new PriceFeedVerifier(4, false);
    public final PriceFeedVerifier resultLock = new PriceFeedVerifier(4, false);

    /**
     * Stays -1 unless set elsewhere; it is only copied into diagnostics here.
     */
    public volatile int gameWindowId = -1;
    public volatile long pageCheckMs;

    public final ImageBitmapConverter frameUnpacker = new ImageBitmapConverter();
    public volatile boolean captureContentVisible = true;
    public DisplayManager displayManager;
    /**
     * Turns raw screen size and rotation into the Triplet that applyDisplaySize acts on, and
     * describes its own state for the geometry trace.
     */
    public final MultiPurposeHelper sizePolicy = new MultiPurposeHelper(0, false);
    public int rotation = -1;
    public volatile String previewGateReason = "no_reference";
    public volatile String fastGateOutcome = "no_reference";
    /**
     * Holds GridRect entries; boundsToJson serializes it into the capture-state file.
     */
    public volatile List fastGateFootprints = Collections.EMPTY_LIST;
    public final AtomicLong fullFrameFastRestores = new AtomicLong();
    public volatile String windowPixelGuardReason = "no_reference";
    public final AtomicLong windowPixelClearCount = new AtomicLong();
    /**
     * -1 means no snapshot has been saved yet, so the first unforced save is not throttled.
     */
    public long lastSaveMs = -1L;
    public final PriceFeedVerifier policyGate = new PriceFeedVerifier(5, false);
    /**
     * Single background thread; onDestroy shuts it down.
     */
    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new DeltaThreadFactory(0));
    /**
     * Per the clearPendingState comment, its host must hold an AtomicReference, which that method
     * casts and clears.
     */
    public final ApiClient pendingResult = new ApiClient(3);
    public final AtomicLong vetoCount = new AtomicLong();
    public volatile long verificationSourceMs = -1L;
    public volatile long classificationSourceMs = -1L;
    public volatile long publishedSourceMs = -1L;
    public volatile long publishSourceAgeMs = -1L;
    public volatile String publishVetoReason = "none";
    public volatile String lastClearReason = "none";
    public volatile String verificationMethod = "none";
    public final AtomicLong freshRefreshCount = new AtomicLong();
    public volatile long freshRefreshSourceMs = -1L;
    public volatile long freshClassificationSourceMs = -1L;
    public volatile String lastPublicationMethod = "none";

    public final ProjectionCallback projectionCallback = new ProjectionCallback(this);
    public final DisplayChangeListener displayChangeListener = new DisplayChangeListener(this);
    /**
     * The one captureTask instance is what startCaptureIfReady reschedules and what the other
     * paths cancel with removeCallbacks, so they must use this same object.
     */
    public final CaptureTask2 captureTask = new CaptureTask2(this, 6);
    public final PriceFeedVerifier cycleGate = new PriceFeedVerifier(6, false);
    /**
     * Added to AuthManager listeners in onCreate and removed in onDestroy; a new instance would
     * not match on removal.
     */
    public final CaptureTask2 authRefreshTask = new CaptureTask2(this, 7);
    /**
     * Posted to the main handler in onCreate and removed by the same reference in onDestroy.
     */
    public final CaptureTicker captureTicker = new CaptureTicker(this, 0);
    /**
     * Start timeout of the setup task; setup removes it from the handler once the engine is ready.
     */
    public Runnable startTimeout;
    /**
     * Constant reported as warehouse_scroll_outcome in every engine-stats block.
     */
    public final String warehouseScrollOutcome = "no_verified_reference";

    /**
     * Starts in BALANCED mode and with an empty frame list, so diagnostics can be written before
     * preferences are read or any frame arrives.
     */
    public CaptureService() {
        speedHolder.speed = CaptureSpeed.BALANCED;
        captureSpeed = CaptureSpeed.BALANCED;
        frameHolder.host = Collections.EMPTY_LIST;
    }

    /**
     * Prepares a ProjectionCapture for the current epoch when everything it needs is present:
     * recognition is allowed, the service is neither destroyed nor paused, and both engine and
     * imageReader exist. Otherwise it returns without scheduling anything. It also refreshes the
     * speed mode, and when capture content is hidden it polls again every 500 ms through
     * captureTask.
     */
    public final void startCaptureIfReady() {
        if (!checkRecognitionAllowed() || destroyed || paused
                || engine == null || imageReader == null) return;
        // A failed engine license check goes through reportFailure, which stops settings and posts
        // a failure task, so capture is not attempted with a rejected model.
        try {
            engine.checkAuthorized();
        } catch (Exception e) {
            reportFailure("模型授权已失效，请重新准备模型", e);
            return;
        }
        // Without overlay permission it pauses through settings and returns without rescheduling,
        // so nothing runs until something posts the task again.
        if (!Settings.canDrawOverlays(this)) {
            statusText = "尚未获得系统悬浮标注权限，采集处理已暂停。请在设置中允许。";
            settings.setPaused(true);
            return;
        }
        // Re-reading the mode on each call lets a preference change take effect on the next
        // capture setup without restarting the service.
        captureSpeed = new AssistantPreferences(this).getRecognitionMode();
        CaptureSpeed selected = captureSpeed;
        speedHolder.speed = selected == null ? CaptureSpeed.BALANCED : selected;
        String modeLabel = captureSpeed.label;
        long budgetMs = FetchProfile.forMode(captureSpeed, false).delayMillis;
        synchronized (stats) {
            stats.calibrationLevel = modeLabel + "；分类独立额度="
                    + budgetMs
                    + " ms；定位单独计时，不占分类额度";
        }
        // While content is hidden it writes a wait diagnostic and the capture_invisible state,
        // then retries after 500 ms.
        if (!captureContentVisible) {
            statusText = "采集画面暂不可见，标注已清空。";
            writeWaitDiagnostic();
            writeCaptureState("capture_invisible");
            handler.postDelayed(captureTask, 500L);
            return;
        }
        // Reads the epoch once so that the build and the recheck below compare against the same
        // value.
        int expectedEpoch = epoch.get();
        ProjectionCapture current = capture;
        // For example, if the epoch is now 3 and the capture was built for 2, the old capture is
        // closed and a new one is built for 3.
        if (current == null || captureEpoch != expectedEpoch) {
            releaseCapture();
            captureEpoch = expectedEpoch;
            current = new ProjectionCapture(
                    expectedEpoch,
                    getResources().getDisplayMetrics().densityDpi,
                    new Rect(0, 0, screenWidth, screenHeight), imageReader, engine, overlay,
                    handler, mainHandler,
                    new ScreenFlowTracker(this, expectedEpoch));
            capture = current;
            // Pause, destroy or another epoch increment may happen while the capture is built; if
            // so it is released at once, so no capture stays bound to an outdated state.
            if (destroyed || paused || epoch.get()
                    != expectedEpoch) releaseCapture();
        }
    }

    /**
     * True while a capture is bound to the current epoch, so results of a released or stale
     * capture are not shown.
     */
    public final boolean isCapturing() {
        return capture != null && captureEpoch == epoch.get();
    }

    /**
     * Combines the scene and the ammo-price flag into a mode name: for example, sceneMode
     * "in_match" with the flag off gives "pc_opencv_general_no_ocr", and any other scene with the
     * flag on gives "warehouse_yolo_opencv_numeric_quantity".
     */
    public final String recognitionModeName() {
        String base = "in_match".equals(sceneMode)
                ? "pc_opencv_general"
                : "warehouse_yolo_opencv";
        boolean ammoPrice = new AssistantPreferences(this)
                .getFlag("price_ammo_group");
        return base.concat(ammoPrice ? "_numeric_quantity"
                : "_no_ocr");
    }

    /**
     * Serializes each rectangle as a four-element array [left, top, right, bottom]; an empty list
     * yields an empty array, and the list must hold GridRect elements or the cast fails while
     * iterating.
     */
    public static JSONArray boundsToJson(
            List bounds) {
        JSONArray result = new JSONArray();
        for (GridRect region : (List<GridRect>) bounds) {
            result.put(new JSONArray()
                    .put(region.left).put(region.top)
                    .put(region.right).put(region.bottom));
        }
        return result;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        CaptureStats captureTiming = stats;
        SessionTimingJournal journal = captureTiming.trace;
        File filesDir = getFilesDir();
        synchronized (journal) {
            // Latency journals go into the recognition-latency directory under the app's private
            // files directory; the path is set under the journal's own lock.
            journal.journalDir = new File(filesDir, "recognition-latency");
        }
        long sessionStartMs = SystemClock.elapsedRealtime();
        // Every counter, trace and list of the static stats goes back to its initial value.
        captureTiming.reset(sessionStartMs);
        settings = SettingsRepository.getInstance(this);
        monitor = settings.startMonitor();
        AuthManager.getInstance(this).listeners.add(authRefreshTask);
        mainHandler.post(captureTicker);
        PowerManager manager = getSystemService(PowerManager.class);
        powerManager = manager;
        // PowerManager can be null; then thermalStatus keeps its default and no thermal listener
        // is registered, which onDestroy also checks.
        if (manager != null) {
            thermalStatus = manager.getCurrentThermalStatus();
            powerManager.addThermalStatusListener(
                    getMainExecutor(), thermalListener);
        }
        // Capture setup, capture tasks and the final cleanup task are posted to this thread's
        // handler, keeping that work off the main thread.
        handlerThread = new HandlerThread("DeltaLatestFrame");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        overlay = new FrameSource(this);
        priceListener = PriceSyncManager.getInstance(this)
                .addListener(new CaptureTask2(this, 1));
        displayManager = getSystemService(DisplayManager.class);
        // Low importance with sound, vibration and lights disabled; the channel must exist before
        // buildNotification's notification is shown through startForeground.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "本机背包识别",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("识别运行状态与停止入口");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(false);
        getSystemService(NotificationManager.class)
                .createNotificationChannel(channel);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START and RESUME both run the authorization check first, and the account id is captured
        // only when no session is running, so checkRecognitionAllowed can later detect an account
        // switch.
        if (intent != null && (ACTION_START.equals(intent.getAction())
                || ACTION_RESUME.equals(intent.getAction()))) {
            if (!checkRecognitionAllowed()) return START_NOT_STICKY;
            if (!running) lastAccountId = AuthManager
                    .getInstance(this).state.accountId;
        }
        // A null intent and the notification's stop action both end the service, which runs
        // onDestroy's cleanup.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_RESUME.equals(intent.getAction())) {
            // The argument means shouldRecognize, so RESUME while running resumes recognition
            // rather than pausing it.
            if (running) setRecognitionPaused(true);
            else stopSelf();
            return START_NOT_STICKY;
        }
        // Invalidates the current capture, clears the overlay and replaces any queued captureTask
        // with a type-8 task on the background thread.
        if (ACTION_ASSISTANT_FOREGROUND.equals(intent.getAction())) {
            if (!running) { stopSelf(); return START_NOT_STICKY; }
            epoch.incrementAndGet();
            releaseCapture();
            overlay.clearOverlay("assistant_foreground");
            handler.removeCallbacks(captureTask);
            handler.post(new CaptureTask2(this, 8));
            return START_NOT_STICKY;
        }
        // Shows or hides the ball from the stored preference, then reposts the notification, whose
        // text depends on the same flag.
        if (ACTION_FLOATING_BALL.equals(intent.getAction())) {
            if (!running) { stopSelf(); return START_NOT_STICKY; }
            boolean ballEnabled = new AssistantPreferences(this)
                    .getFlag("floating_window_enabled");
            FloatingControls controls = floatingControls;
            if (controls != null) {
                if (ballEnabled) controls.show();
                else controls.hide();
            }
            getSystemService(NotificationManager.class)
                    .notify(NOTIFICATION_ID, buildNotification());
            return START_NOT_STICKY;
        }
        // PERFORMANCE only stops a service that is not running; otherwise it falls through to the
        // final return with no further work.
        if (ACTION_PERFORMANCE.equals(intent.getAction())) {
            if (!running) { stopSelf(); return START_NOT_STICKY; }
        } else if (ACTION_PREFERENCES.equals(intent.getAction())) {
            // A preference change bumps the epoch and releases the capture before anything else,
            // so no capture built with old settings survives, even when the service then stops.
            epoch.incrementAndGet();
            releaseCapture();
            overlay.clearOverlay("preferences_changed");
            boolean ballEnabled = new AssistantPreferences(this)
                    .getFlag("floating_window_enabled");
            FloatingControls controls = floatingControls;
            if (controls != null) {
                if (ballEnabled) controls.show();
                else controls.hide();
            }
            boolean shouldPause = paused;
            // Reapplies the current pause state through settings so its stored value matches the
            // static flag.
            settings.setPaused(shouldPause);
            if (running) getSystemService(NotificationManager.class)
                    .notify(NOTIFICATION_ID, buildNotification());
            if (!running) { stopSelf(); return START_NOT_STICKY; }
            // The queued captureTask is removed before the type-9 task is posted, so only the new
            // task runs against the new epoch.
            handler.removeCallbacks(captureTask);
            handler.post(new CaptureTask2(this, 9));
            return START_NOT_STICKY;
        } else if (ACTION_OVERLAY.equals(intent.getAction())) {
            // When the stored overlay preference is off (default on), labels are cleared at once.
            if (!getSharedPreferences("capture_preferences", MODE_PRIVATE)
                    .getBoolean("overlay_enabled", true)) {
                overlay.clearOverlay("cleared");
            }
            if (!running) { stopSelf(); return START_NOT_STICKY; }
        } else if (ACTION_START.equals(intent.getAction()) && !running) {
            int sdkInt = Build.VERSION.SDK_INT;
            // On API 33 and later the parcelable is read through ResultCompat; older versions use
            // the untyped getParcelableExtra.
            Intent resultData = sdkInt
                    >= Build.VERSION_CODES.TIRAMISU
                    ? (Intent) ResultCompat.getProjectionResultData(intent)
                    : (Intent) intent.getParcelableExtra(
                            "projection_result_data");
            int resultCode = intent.getIntExtra(
                    "projection_result_code", Activity.RESULT_CANCELED);
            String requestedRoute = intent.getStringExtra("capture_route");
            // Only an authorized system-screen request without window capture is accepted.
            boolean systemScreen = !intent.getBooleanExtra("game_window_capture", false)
                    && resultData != null && resultCode == Activity.RESULT_OK
                    && "system_screen".equals(requestedRoute);
            CaptureStats routeStats = stats;
            String routeReason = intent.getStringExtra("capture_route_reason");
            String serviceMode = systemScreen ? "SYSTEM_SCREEN" : "REJECTED";
            synchronized (routeStats) {
                routeStats.captureRouteDecision = "请求=" + requestedRoute
                        + "；选择原因=" + routeReason
                        + "；API=" + sdkInt
                        + "；服务采用=" + serviceMode
                        + "；窗口连接=false"
                        + "；窗口失败自动切备用=false";
            }
            // A rejected start records the rejection, saves a forced snapshot so the reason
            // survives, and stops without touching the projection.
            if (!systemScreen) {
                captureSource = "未启动（采集类型或授权参数无效）";
                routeStats.recordRejection(SystemClock.elapsedRealtime(), "启动路由",
                        "capture_route_missing_conflicting_or_unauthorized");
                statusText = "采集请求无效，未切换采集方式。请返回首页重新开始。";
                saveLastSessionSnapshot(true);
                stopSelf();
                return START_NOT_STICKY;
            }
            captureSource = "系统屏幕采集";
            long startedAtMs = SystemClock.elapsedRealtime();
            String currentCaptureSource = captureSource;
            String captureStartOrigin =
                    intent.getStringExtra("capture_start_origin");
            synchronized (routeStats) {
                routeStats.captureMode = currentCaptureSource;
                routeStats.entryMode = captureStartOrigin == null
                        ? "未知入口" : captureStartOrigin;
                routeStats.startMode = currentCaptureSource.contains("窗口")
                        ? "game_window_accessibility_api34"
                        : "display_media_projection";
                routeStats.logEvent(startedAtMs, "启动采集："
                        + routeStats.captureMode + " / " + routeStats.entryMode);
            }
            if (resultData != null && resultCode == Activity.RESULT_OK) {
                try {
                    // The foreground service with the media-projection type is started before
                    // getMediaProjection is called; recent Android versions refuse the projection
                    // otherwise.
                    startForeground(NOTIFICATION_ID,
                            buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                    mediaProjection = getSystemService(MediaProjectionManager.class)
                            .getMediaProjection(resultCode, resultData);
                    // The callback runs on the main handler and is unregistered in onDestroy
                    // before the projection stops.
                    mediaProjection.registerCallback(projectionCallback, mainHandler);
                    running = true;
                    Toast toast = DialogShower.lastToast;
                    if (toast != null) {
                        toast.cancel();
                        DialogShower.lastToast = null;
                    }
                    Set<Dialog> dialogs = DialogShower.shownDialogs;
                    // Iterates a copy of the dialog set and clears the set afterwards, rather than
                    // removing entries while iterating it.
                    for (Dialog dialog : new ArrayList<>(dialogs)) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    dialogs.clear();
                    paused = false;
                    SettingsRepository currentSettings = settings;
                    RunTimer timer = currentSettings.runTimer;
                    // The timer is updated under its own monitor, and notifyAll wakes any thread
                    // waiting on it for the new running state.
                    synchronized (timer) {
                        timer.sessions += 1L;
                        timer.running = true;
                        timer.paused = false;
                        timer.notifyAll();
                    }
                    currentSettings.applyState();
                    floatingControls = new FloatingControls(
                            this, new ApiClient((Object) this));
                    floatingControls.show();
                    statusText = "正在加载本机模型…";
                    displayManager.registerDisplayListener(
                            displayChangeListener, mainHandler);
                    // Setup runs on the background thread as a type-0 task; per the startTimeout
                    // comment, that task removes its timeout once the engine is ready.
                    handler.post(new CaptureTask2(this, 0));
                    return START_NOT_STICKY;
                } catch (RuntimeException error) {
                    reportFailure("屏幕采集无法开始", error);
                    return START_NOT_STICKY;
                }
            }
            statusText = "未获得屏幕采集授权。";
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FloatingControls current = floatingControls;
        if (current != null && !current.dragging) {
            int previousSlot = current.posX
                    >= current.screenBounds.centerX()
                    ? 1 : 0;
            current.computeBounds();
            current.posX = previousSlot != 0
                    ? current.screenBounds.right - current.dp(48)
                    : current.screenBounds.left;
            current.updateLayout();
        }
        Point screen = getScreenSize();
        // The size policy returns the new size triplet, which applyDisplaySize compares against
        // the current size before rebuilding anything.
        applyDisplaySize(sizePolicy.updateDisplaySize(
                        screen.x, screen.y, displayRotation()));
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        releaseCapture();
        scheduler.shutdown();
        mainHandler.removeCallbacks(captureTicker);
        AuthManager.getInstance(this).listeners.remove(authRefreshTask);
        if (settings != null) settings.stop();
        if (monitor != null) {
            monitor.close();
            monitor = null;
        }
        if (priceListener != null) {
            priceListener.unregister();
            priceListener = null;
        }
        // Running and paused are cleared before the epoch bump, so any task still queued sees both
        // the new epoch and a stopped service.
        running = false;
        paused = false;
        epoch.incrementAndGet();
        releaseCapture();
        if (powerManager != null) {
            powerManager.removeThermalStatusListener(
                    thermalListener);
        }
        FrameSource currentOverlay = overlay;
        if (currentOverlay != null) {
            currentOverlay.clearOverlay("cleared");
            // The view is removed only if it was added; overlayAdded is reset even when removal
            // throws.
            if (currentOverlay.overlayAdded) {
                try {
                    currentOverlay.windowManager.removeViewImmediate(currentOverlay.overlayView);
                } catch (RuntimeException ignored) {
                    // Removal failures are ignored; the overlay is marked detached below.
                }
                currentOverlay.overlayAdded = false;
            }
        }
        // The forced snapshot is saved before the projection stops, so the session report reflects
        // the state at stop time.
        saveLastSessionSnapshot(true);
        if (floatingControls != null) floatingControls.destroy();
        if (displayManager != null) displayManager.unregisterDisplayListener(
                displayChangeListener);
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
        // Failure or ended messages are kept, so the final status still shows why the session
        // stopped; any other status becomes the generic stopped text.
        if (!statusText.contains("失败") && !statusText.contains("无法")
                && !statusText.contains("已结束")) statusText =
                "识别已停止，标注已清空。";
        try {
            // This final state sets stopped=true, which is the one kind of object writeJsonFile
            // still writes after destroyed is set.
            JSONObject finalState = new JSONObject()
                    .put("local_only", true)
                    .put("stopped", true)
                    .put("timestamp_elapsed_ms", SystemClock.elapsedRealtime())
                    .put("sceneConfirmed", false)
                    .put("detection_count", 0)
                    .put("visible_labels", new JSONArray())
                    .put("status", statusText);
            writeFrameResult(finalState);
            writeJsonFile("latest-capture-state", finalState);
        } catch (Exception stateError) {
            Log.w("DeltaRecognition",
                    "Cannot write stop diagnostic", stateError);
        }
        // Queued capture work is dropped, then a single type-2 task is posted to finish cleanup on
        // the background thread.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.post(new CaptureTask2(this, 2));
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        releaseCapture();
        settings.stop();
        paused = true;
        epoch.incrementAndGet();
        releaseCapture();
        if (overlay != null) overlay.clearOverlay("task_removed");
        if (floatingControls != null) floatingControls.destroy();
        stopSelf();
    }

    @Override
    public final void dump(FileDescriptor fd, PrintWriter writer,
                        String[] args) {
        writer.println("version=m1.3.3"
                + " running=" + running + " paused=" + paused);
        writer.println(stats.dumpReport(SystemClock.elapsedRealtime()));
    }

    /**
     * Copies a snapshot's classification summary into stats and logs an event, then writes the
     * full per-frame diagnostic to latest-frame-result.json through writeFrameResult. Any JSON or
     * runtime error while building the file is logged and dropped, so a frame is never aborted by
     * diagnostics.
     */
    public static void writeClassificationDiagnostic(
            CaptureService owner,
            InventorySnapshot snapshot, long frameElapsed) {
        // These start as sentinels: with no slots, the confidence and margin minimums stay at
        // positive infinity and the maximums at -1.0.
        double minimumConfidence = Double.POSITIVE_INFINITY;
        double maximumConfidence = -1.0;
        double minimumMargin = Double.POSITIVE_INFINITY;
        double maximumMargin = -1.0;
        int accepted = 0;
        int lowConfidence = 0;
        int pending = 0;
        for (SlotEntry slot : (List<SlotEntry>) snapshot.excludedIds) {
            minimumConfidence = Math.min(
                    minimumConfidence, slot.confidence);
            maximumConfidence = Math.max(
                    maximumConfidence, slot.confidence);
            minimumMargin = Math.min(
                    minimumMargin, slot.margin);
            maximumMargin = Math.max(
                    maximumMargin, slot.margin);
            // Each slot counts once: accepted first, otherwise LOW_CONFIDENCE, otherwise pending,
            // so the three counts add up to the slot total.
            if (slot.accepted) accepted++;
            else if ("LOW_CONFIDENCE".equals(slot.reason))
                lowConfidence++;
            else pending++;
        }
        CaptureStats timingStats = stats;
        long currentTimeMs = SystemClock.elapsedRealtime();
        String scene = snapshot.mode;
        int candidates = snapshot.warehouseItems.size();
        int processed = snapshot.excludedIds.size();
        int detections = snapshot.items.size();
        synchronized (timingStats) {
            timingStats.lastItemTime = currentTimeMs;
            timingStats.lastItemHandling = scene;
            timingStats.candidateMarkCount = candidates;
            timingStats.classifiedCount = processed;
            timingStats.passedCount = accepted;
            timingStats.lowConfidenceCount = lowConfidence;
            timingStats.pendingVerifyCount = pending;
            timingStats.itemCount = detections;
            timingStats.classScoreMin = minimumConfidence;
            timingStats.classScoreMax = maximumConfidence;
            timingStats.topGapMin = minimumMargin;
            timingStats.topGapMax = maximumMargin;
            // The pending count in the log is clamped at zero: for example, 12 candidates and 9
            // processed give 3, while 9 candidates and 12 processed give 0.
            timingStats.logEvent(currentTimeMs,
                    "分类结果：候选=" + timingStats.candidateMarkCount + "，已处理=" + timingStats.classifiedCount
                    + "，待处理=" + Math.max(0, timingStats.candidateMarkCount - timingStats.classifiedCount)
                    + "，通过=" + timingStats.passedCount
                    + "，低置信度=" + timingStats.lowConfidenceCount);
        }
        try {
            JSONObject diagnostic = new JSONObject()
                    .put("local_only", true)
                    .put("capture_source",
                            "display_media_projection")
                    .put("recognition_mode", owner.recognitionModeName())
                    .put("identity_ocr", false)
                    .put("ammo_group_price", new AssistantPreferences(owner).getFlag("price_ammo_group"))
                    .put("quantity_reading_ms", snapshot.timestamp)
                    .put("quantity_ocr_deferred", false);
            // Checked under the engine's monitor; a pending result means the scanner is open and
            // its lastResult is non-null.
            boolean quantityPending = false;
            if (owner.engine != null) {
                RecognitionEngine activeEngine = owner.engine;
                synchronized (activeEngine) {
                    TextScanner scanner = activeEngine.quantityScanner;
                    if (scanner != null && !scanner.closed) {
                        CacheEntry3 request = scanner.lastResult;
                        quantityPending = request != null;
                    }
                }
            }
            diagnostic.put("quantity_ocr_pending", quantityPending)
                    .put("recognition_performance_mode", owner.captureSpeed.level)
                    .put("recognition_work_budget_ms", FetchProfile.forMode(owner.captureSpeed, false).delayMillis)
                    .put("recognition_work_budget_scope",
                            "fresh_classification_only_positioning_excluded")
                    .put("window_incremental_runs", 0L)
                    .put("window_incremental_cards", 0)
                    .put("warehouse_incremental_runs", 0L)
                    .put("warehouse_incremental_cards", 0)
                    .put("detail_veto_policy",
                            "current_page_current_pixel_ownership")
                    .put("game_window_id", owner.gameWindowId)
                    .put("overlay_visible_when_window_requested", false)
                    .put("thermal_status", owner.thermalStatus)
                    .put("floating_ball_visible", new AssistantPreferences(owner).getFlag("floating_window_enabled"))
                    .put("capture_interval_target_ms", owner.speedHolder.delayMillis())
                    .put("pipeline_policy", "android_projection")
                    .put("unchanged_cycles", 0);
            if (owner.engine != null) {
                diagnostic.put("inference_runtime", owner.engine.diagnostics());
            }
            diagnostic.put("captured_frames", owner.capturedFrames)
                    .put("cycle_count", owner.cycleCount)
                    .put("elapsed_ms", frameElapsed)
                    .put("inference_ms",
                            snapshot.createdAt)
                    .put("ocr_ms",
                            snapshot.timestamp)
                    .put("detector_ms",
                            snapshot.lastSeen)
                    .put("detector_preprocess_ms",
                            snapshot.cacheUntil)
                    .put("detector_run_ms",
                            snapshot.refreshedAt)
                    .put("detector_decode_ms", 0L)
                    .put("layout_ms",
                            snapshot.lastUpdate)
                    .put("classification_ms",
                            snapshot.expiresAt)
                    .put("classification_cache_hits",
                            snapshot.pageSize)
                    .put("fresh_classifications",
                            snapshot.pageIndex)
                    .put("pending_classifications",
                            snapshot.missingCount)
                    .put("pending_verifications",
                            snapshot.newCount);
            owner.putEngineStats(diagnostic);
            diagnostic.put("timestamp_elapsed_ms",
                            SystemClock.elapsedRealtime())
                    .put("frame_size", new JSONArray()
                            .put(owner.frameWidth)
                            .put(owner.frameHeight))
                    .put("screen_size", new JSONArray()
                            .put(owner.screenWidth)
                            .put(owner.screenHeight))
                    .put("rotation", owner.rotation)
                    .put("sceneConfirmed", snapshot.enabled)
                    .put("scene", snapshot.mode);
            // Each scene anchor is written with its text and its box in frame coordinates.
            JSONArray anchors = new JSONArray();
            for (LabelBounds anchor : (List<LabelBounds>) snapshot.extraIds) {
                anchors.put(new JSONObject()
                        .put("text", anchor.label)
                        .put("frame_box", new JSONArray()
                                .put(anchor.bounds.left)
                                .put(anchor.bounds.top)
                                .put(anchor.bounds.right)
                                .put(anchor.bounds.bottom)));
            }
            diagnostic.put("scene_anchors", anchors)
                    .put("status", snapshot.title)
                    .put("detection_count",
                            snapshot.items.size());
            JSONArray labels = new JSONArray();
            for (DetectedItem item : (List<DetectedItem>) snapshot.items) {
                int stackQuantity = item.stackQuantity;
                RectF box = item.bounds;
                JSONObject json = new JSONObject()
                        .put("label", item.name)
                        .put("confidence", item.score)
                        .put("occupied_cells",
                                item.occupiedCells)
                        .put("stack_quantity",
                                stackQuantity > 0
                                        ? Integer.valueOf(stackQuantity)
                                        : JSONObject.NULL)
                        .put("frame_box", new JSONArray(
                                new float[] {box.left, box.top, box.right, box.bottom}));
                // Map the frame box back to screen coordinates.
                Rect screen = new Rect(0, 0, owner.screenWidth, owner.screenHeight);
                // Scales frame coordinates by screen size over frame size: with a 2400x1080 screen
                // and a 1920x864 frame, a left edge of 960 maps to 960 * 2400 / 1920 = 1200.
                float screenLeft = item.bounds.left * screen.width() / owner.frameWidth + screen.left;
                float screenTop = item.bounds.top * screen.height() / owner.frameHeight + screen.top;
                float screenRight = item.bounds.right * screen.width() / owner.frameWidth + screen.left;
                float screenBottom = item.bounds.bottom * screen.height() / owner.frameHeight + screen.top;
                json.put("screen_box", new JSONArray(
                        new float[] {screenLeft, screenTop, screenRight, screenBottom}));
                labels.put(json);
            }
            diagnostic.put("visible_labels", labels);
            JSONArray rawUi = new JSONArray();
            for (DetectedItem item : (List<DetectedItem>) snapshot.warehouseItems) {
                RectF box = item.bounds;
                rawUi.put(new JSONObject()
                        .put("label", item.name)
                        .put("confidence", item.score)
                        .put("frame_box", new JSONArray(
                                new float[] {box.left, box.top, box.right, box.bottom})));
            }
            diagnostic.put("raw_ui", rawUi);
            JSONArray sections = new JSONArray();
            for (CaptureFrame section : (List<CaptureFrame>) snapshot.labelNames) {
                RectF box = section.bounds;
                sections.put(new JSONObject()
                        .put("label", section.label)
                        .put("ownership", section.sourceName)
                        .put("confidence", section.scale)
                        .put("frame_box", new JSONArray(
                                new float[] {box.left, box.top, box.right, box.bottom})));
            }
            diagnostic.put("owned_sections", sections);
            JSONArray footerCandidates = new JSONArray();
            for (LabelBounds candidate : (List<LabelBounds>) snapshot.labelBoxes) {
                RectF box = candidate.bounds;
                footerCandidates.put(new JSONObject()
                        .put("text", candidate.label)
                        .put("frame_box", new JSONArray(
                                new float[] {box.left, box.top, box.right, box.bottom})));
            }
            diagnostic.put("ocr_footer_candidates", footerCandidates);
            JSONArray footerLines = new JSONArray();
            for (LabelBounds line : (List<LabelBounds>) snapshot.labelPrices) {
                JSONObject json = new JSONObject().put("text", line.label);
                String text = line.label;
                // Whitespace is removed before matching; a line matching the UID pattern is
                // UID_LINE, else a duration match is PING_LINE, and any other line is labeled
                // COMBINED_PING_UID_LINE.
                boolean uidLine = text != null && RecognitionPatterns.cnuidPattern
                        .matcher(text.replaceAll("\\s+", "")).matches();
                String role;
                if (uidLine) {
                    role = "UID_LINE";
                } else {
                    String lineText = line.label;
                    boolean pingLine = lineText != null && RecognitionPatterns.durationPattern
                            .matcher(lineText.replaceAll("\\s+", "")).matches();
                    role = pingLine ? "PING_LINE" : "COMBINED_PING_UID_LINE";
                }
                RectF box = line.bounds;
                json.put("source", role)
                        .put("frame_box", new JSONArray(
                                new float[] {box.left, box.top, box.right, box.bottom}));
                footerLines.put(json);
            }
            diagnostic.put("ocr_footer_lines", footerLines);
            JSONArray classified = new JSONArray();
            for (SlotEntry item : (List<SlotEntry>) snapshot.excludedIds) {
                classified.put(new JSONObject()
                        .put("raw_label", item.rawLabel)
                        .put("accepted", item.accepted)
                        .put("reason", item.reason)
                        .put("confidence", item.confidence)
                        .put("margin", item.margin));
            }
            diagnostic.put("classified_items", classified);
            // Adds the pause and name-display flags and queues the write, which is dropped if the
            // service has been destroyed.
            owner.writeFrameResult(diagnostic);
        } catch (Exception error) {
            Log.w("DeltaRecognition",
                    "Cannot write local diagnostic", error);
        }
    }

    /**
     * Returns the full display size including system bars: on API 30 and later from maximum window
     * metrics, before that from the display's real size.
     */
    public final Point getScreenSize() {
        WindowManager manager = getSystemService(WindowManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = manager.getMaximumWindowMetrics().getBounds();
            return new Point(bounds.width(), bounds.height());
        }
        Point point = new Point();
        manager.getDefaultDisplay().getRealSize(point);
        return point;
    }

    public final int displayRotation() {
        Display display = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        // Falls back to ROTATION_0 when the default display is unavailable.
        return display == null ? Surface.ROTATION_0 : display.getRotation();
    }

    /**
     * Caps the longer side at 1920 while keeping the aspect ratio: 2400x1080 becomes 1920x864,
     * while 1280x720 stays unchanged because the scale is capped at 1. Both sides are at least 2,
     * and the reader holds two RGBA_8888 images.
     */
    public final ImageReader createImageReader(int width, int height) {
        float scale = Math.min(1f, 1920f / Math.max(width, height));
        frameWidth = Math.max(2, Math.round(width * scale));
        frameHeight = Math.max(2, Math.round(height * scale));
        return ImageReader.newInstance(
                frameWidth, frameHeight, PixelFormat.RGBA_8888, 2);
    }

    /**
     * The fields are cleared before close, so isCapturing is already false while the old capture
     * shuts down; a second call finds capture null and closes nothing.
     */
    public final void releaseCapture() {
        ProjectionCapture expired = capture;
        capture = null;
        captureEpoch = -1;
        if (expired != null) expired.close();
    }

    /**
     * Checks in order the account blocking reason, entitlement session, login state, an unchanged
     * account id and the engine license, keeping the first error found. On any failure it latches
     * authBlocked, invalidates and releases the capture, pauses, stops settings, sets the status
     * and posts a type-4 task on the main thread.
     */
    public final boolean checkRecognitionAllowed() {
        if (authBlocked) {
            return false;
        }
        String error = AccountCheck.blockingReason(this);
        AuthState state = AuthManager.getInstance(this).state;
        if (error == null && !EntitlementManager.getInstance(this).isSessionValid()) {
            error = "识别授权已失效，请联网重新验证。";
        }
        if (error == null && !state.loggedIn) {
            error = "登录状态已失效，请重新登录。";
        }
        // lastAccountId is null until a start captured it, so this check is skipped when no
        // account was recorded.
        if (error == null && lastAccountId != null
                && !lastAccountId.equals(state.accountId)) {
            error = "账号或登录会话已变化，请重新开始识别。";
        }
        RecognitionEngine activeEngine = engine;
        if (error == null && activeEngine != null) {
            try {
                // A closed engine is treated like a failed lease check and gives the
                // model-authorization error.
                if (activeEngine.closed) {
                    throw new IllegalStateException("RecognitionEngine is closed");
                }
                LicenseLease lease = activeEngine.lease;
                if (lease != null) {
                    lease.verify();
                }
            } catch (Exception e) {
                error = "模型授权已失效，请重新准备模型。";
            }
        }
        if (error == null) return true;
        authBlocked = true;
        epoch.incrementAndGet();
        releaseCapture();
        paused = true;
        if (settings != null) settings.stop();
        statusText = "识别已结束：".concat(error);
        mainHandler.post(
                new CaptureTask2(this, 4));
        return false;
    }

    /**
     * Ignored after destroy; otherwise it records the rejection with the exception's simple class
     * name, forces a snapshot, stops settings and posts a type-5 task on the main thread, logging
     * the full exception.
     */
    public final void reportFailure(String title, Exception error) {
        if (destroyed) return;
        stats.recordRejection(SystemClock.elapsedRealtime(),
                "采集初始化或运行",
                title + "/" + error.getClass().getSimpleName());
        saveLastSessionSnapshot(true);
        settings.stop();
        statusText = title + "：" + error.getClass().getSimpleName();
        Log.e("DeltaRecognition", title, error);
        mainHandler.post(
                new CaptureTask2(this, 5));
    }

    /**
     * Rebuilt whenever paused or the floating-ball flag changes, since the title and text depend
     * on both; FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
     */
    public final Notification buildNotification() {
        PendingIntent openIntent = PendingIntent.getActivity(this,
                CONTENT_REQUEST, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The stop action sends ACTION_STOP back to this service, whose onStartCommand answers
        // with stopSelf.
        PendingIntent stopIntent = PendingIntent.getService(this,
                STOP_REQUEST, new Intent(this, CaptureService.class)
                        .setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle(paused
                        ? "识别已暂停，可在助手首页继续"
                        : "游戏识别助手正在本机运行")
                .setContentText(new AssistantPreferences(this).getFlag("floating_window_enabled")
                        ? "展开悬浮球可控制识别与名称显示，或结束会话"
                        : "悬浮球已隐藏，可在助手首页或通知中停止识别")
                .setContentIntent(openIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setVibrate(new long[0])
                .setDefaults(0)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause, "停止识别", stopIntent)
                        .build());
        // The foreground-behavior helper is applied only on API 31 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            NotificationBuilderHelper.setForegroundBehavior(builder);
        }
        return builder.build();
    }

    /**
     * The empty synchronized blocks wait until any current holder of frameLock and resultLock lets
     * go before the pending result is cleared. pendingResult.host must hold an AtomicReference.
     */
    public final void clearPendingState() {
        // The frame list is replaced before waiting on the locks.
        frameHolder.host = Collections.EMPTY_LIST;
        synchronized (frameLock) {
        }
        synchronized (resultLock) {
        }
        ((AtomicReference) pendingResult.host).set(null);
        ((AtomicReference) pendingResult.host).set(null);
    }

    /**
     * The argument means shouldRecognize: true resumes, false pauses. It returns early when
     * destroyed, not running or already in the requested state; for example, paused false and
     * shouldRecognize true gives paused == !true, which is false == false, so the call returns.
     */
    public final void setRecognitionPaused(boolean shouldRecognize) {
        if (destroyed || !running
                || paused == !shouldRecognize) return;
        if (shouldRecognize) {
            CaptureStats captureTrace = stats;
            long resumedAtMs = SystemClock.elapsedRealtime();
            String currentCaptureSource = captureSource;
            synchronized (captureTrace) {
                // Only a resume records a restored-session entry, with the same capture source as
                // before.
                captureTrace.lastRestoredSession = "沿用原采集方式：".concat(currentCaptureSource);
                captureTrace.logEvent(resumedAtMs, "恢复原会话：".concat(currentCaptureSource));
            }
        }
        paused = !shouldRecognize;
        releaseCapture();
        settings.setPaused(paused);
        // The new epoch is taken after paused is updated and handed to RetryTask, so that
        // task can tell whether a later pause or resume has superseded it.
        int resumeEpoch = epoch.incrementAndGet();
        releaseCapture();
        overlay.clearOverlay(shouldRecognize ? "recognition_resuming" : "recognition_paused");
        statusText = shouldRecognize
                ? "识别已开启，等待当前游戏画面。"
                : "识别已关闭，可从悬浮控制面板重新开启。";
        // The queued captureTask is removed, so only RetryTask continues this transition.
        handler.removeCallbacks(captureTask);
        handler.post(new RetryTask(this, resumeEpoch, shouldRecognize));
        if (floatingControls != null) floatingControls.syncSwitches();
        // Reposted so the title follows the new paused state.
        getSystemService(NotificationManager.class)
                .notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Ignored for a null size, after destroy, or before onCreate has created the handler. The
     * geometry trace is always refreshed, but the capture is rebuilt only when width, height or
     * rotation differ from the current values.
     */
    public final void applyDisplaySize(Triplet size) {
        if (size != null && !destroyed && handler != null) {
            int width = size.first;
            int height = size.second;
            int newRotation = size.third;
            String sizeTrace = sizePolicy.describeState();
            synchronized (stats) {
                stats.captureGeometry = sizeTrace;
            }
            if (width != screenWidth || height != screenHeight || newRotation != rotation) {
                Log.i("DeltaRecognition", "Capture resize: " + width + "x" + height + " rotation=" + newRotation);
                epoch.incrementAndGet();
                releaseCapture();
                overlay.clearOverlay("cleared");
                handler.removeCallbacks(captureTask);
                // RotationUpdateTask carries the new size and rotation to the background thread,
                // where per updateDisplaySize's comment it is applied.
                handler.post(new RotationUpdateTask(this, size, width, height, newRotation));
            }
        }
    }

    /**
     * Records the capture geometry after RotationUpdateTask has applied a new size.
     */
    public final void updateDisplaySize() {
        String geometry = sizePolicy.describeState();
        synchronized (stats) {
            stats.captureGeometry = geometry;
        }
    }

    /**
     * Writes the stats report to last-session-support.txt, preceded by a wall-clock save time.
     * Nothing is written when stats has no records, and unforced saves are throttled to one per
     * second: for example, with a last save at 5000 ms, a call at 5600 ms is skipped and one at
     * 6000 ms is written.
     */
    public final void saveLastSessionSnapshot(boolean force) {
        long currentTimeMs = SystemClock.elapsedRealtime();
        CaptureStats snapshot = stats;
        synchronized (snapshot) {
            if (!snapshot.hasRecords()) return;
            if (!force && lastSaveMs >= 0 && currentTimeMs - lastSaveMs < 1000) return;
            String output = "\n\n上次识别会话快照（保存时的状态，非当前运行状态）\n保存时间："
                    + new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())
                    + snapshot.dumpReport(currentTimeMs);
            writeFileAsync("last-session-support.txt",
                    output.getBytes(StandardCharsets.UTF_8));
            lastSaveMs = currentTimeMs;
        }
    }

    /**
     * Records the phase in stats, attempts an unforced, throttled snapshot, then writes
     * latest-capture-state.json with the current flags, counters, gate reasons and overlay state;
     * JSON errors are logged, not thrown.
     */
    public final void writeCaptureState(String phase) {
        CaptureStats captureStats = stats;
        boolean engineAvailable = engine != null;
        synchronized (captureStats) {
            captureStats.processStage = phase;
            captureStats.startMode = "display_media_projection";
            captureStats.modelLoaded = engineAvailable;
        }
        saveLastSessionSnapshot(false);
        try {
            FloatingControls controls = floatingControls;
            JSONObject state = new JSONObject()
                    .put("recognition_paused", paused)
                    .put("floating_controls_attached",
                            controls != null
                                    && controls.attached)
                    .put("name_display_enabled",
                            new AssistantPreferences(this).getFlag("label_names"))
                    .put("local_only", true)
                    .put("capture_source",
                            "display_media_projection")
                    .put("game_window_id",
                            gameWindowId)
                    .put("overlay_visible_when_window_requested",
                            false)
                    .put("thermal_status",
                            thermalStatus)
                    .put("floating_ball_visible",
                            new AssistantPreferences(this).getFlag("floating_window_enabled"))
                    .put("capture_interval_target_ms",
                            speedHolder.delayMillis())
                    .put("pipeline_policy",
                            "android_projection")
                    .put("unchanged_cycles",
                            0);
            if (engine != null) {
                state.put("inference_runtime", engine.diagnostics());
            }
            // target_cycle_ms is a fixed 1100 written into every capture-state file.
            state.put("timestamp_elapsed_ms", SystemClock.elapsedRealtime())
                    .put("cycle_count", cycleCount)
                    .put("captured_frames",
                            capturedFrames)
                    .put("phase", phase)
                    .put("recognition_mode", recognitionModeName())
                    .put("detail_veto_policy",
                            "current_page_current_pixel_ownership")
                    .put("target_cycle_ms", 1100L);
            putEngineStats(state);
            state.put("captured_content_visible", captureContentVisible)
                    .put("epoch", epoch.get())
                    .put("last_image_timestamp",
                            0L)
                    .put("preview_gate_reason",
                            previewGateReason)
                    .put("preview_roi_channel_tolerance", 0)
                    .put("preview_full_frame_channel_tolerance", 0)
                    .put("full_frame_fast_gate_hits", 0L)
                    .put("full_frame_exact_gate_hits", 0L)
                    .put("full_frame_tolerance_gate_hits", 0L)
                    .put("full_frame_footer_exact_gate_hits", 0L)
                    .put("full_frame_fast_preview_restores",
                            fullFrameFastRestores.get())
                    .put("fast_gate_outcome", fastGateOutcome)
                    .put("fast_gate_elapsed_ms", 0L)
                    .put("frame_unpack_elapsed_ms", 0L)
                    .put("frame_unpack_mode",
                            frameUnpacker.lastPath)
                    .put("fast_gate_reference_footer_bounds", boundsToJson(fastGateFootprints))
                    .put("fast_gate_first_difference", JSONObject.NULL);
            if (overlay != null) {
                state.put("overlay_last_hidden_ms",
                                0L)
                        .put("overlay_max_hidden_ms", 0L)
                        .put("overlay_resume_count", 0L)
                        .put("overlay_resume_reason", overlay.lastReason)
                        .put("overlay_result_generation",
                                overlay.revision)
                        .put("overlay_source_frame_elapsed_ms",
                                overlay.sourceTimestamp);
            }
            writeJsonFile("latest-capture-state", state);
        } catch (Exception error) {
            Log.w("DeltaRecognition", "Cannot write capture state", error);
        }
    }

    /**
     * Writes an empty frame result (zero detections, no labels) and then the capture state with
     * phase waiting_frame_timeout; any error is logged.
     */
    public final void writeWaitDiagnostic() {
        try {
            JSONObject diagnostic = new JSONObject()
                    .put("local_only", true)
                    .put("capture_source",
                            "display_media_projection")
                    .put("game_window_id",
                            gameWindowId)
                    .put("overlay_visible_when_window_requested",
                            false)
                    .put("thermal_status",
                            thermalStatus)
                    .put("floating_ball_visible",
                            new AssistantPreferences(this).getFlag("floating_window_enabled"))
                    .put("capture_interval_target_ms",
                            speedHolder.delayMillis())
                    .put("pipeline_policy",
                            "android_projection")
                    .put("unchanged_cycles",
                            0);
            if (engine != null) {
                diagnostic.put("inference_runtime", engine.diagnostics());
            }
            diagnostic.put("captured_frames", capturedFrames)
                    .put("cycle_count", cycleCount)
                    .put("timestamp_elapsed_ms", SystemClock.elapsedRealtime())
                    .put("sceneConfirmed", false)
                    .put("scene", "等待新画面")
                    .put("status", statusText)
                    .put("detection_count", 0)
                    .put("visible_labels", new JSONArray());
            putEngineStats(diagnostic);
            writeFrameResult(diagnostic);
            writeCaptureState("waiting_frame_timeout");
        } catch (Exception error) {
            Log.w("DeltaRecognition", "Cannot write wait diagnostic", error);
        }
    }

    /**
     * Shared by the frame, capture-state and wait diagnostics, so all three files carry the same
     * key set; live counters and reasons sit alongside fixed zero values.
     */
    public final void putEngineStats(JSONObject state) throws JSONException {
        state.put("window_pixel_guard_reason", windowPixelGuardReason)
                .put("window_pixel_guard_ms", 0L)
                .put("window_pixel_changed_clear_count", windowPixelClearCount.get())
                .put("window_pixel_guard_regions", 0)
                .put("window_semantic_cache_hits", 0L)
                .put("window_engine_runs", 0L)
                .put("window_incremental_runs", 0L)
                .put("window_incremental_cards", 0)
                .put("warehouse_incremental_runs", 0L)
                .put("warehouse_incremental_cards", 0)
                .put("warehouse_scroll_runs", 0L)
                .put("warehouse_scroll_labels", 0)
                .put("warehouse_scroll_left_native_shift", 0)
                .put("warehouse_scroll_right_native_shift", 0)
                .put("warehouse_scroll_ms", 0L)
                .put("warehouse_scroll_outcome", warehouseScrollOutcome)
                .put("warehouse_scroll_seed_cards", 0)
                .put("window_fresh_screenshots", 0L)
                .put("window_engine_ran", false)
                .put("window_cache_compare_ms", 0L)
                .put("first_capture_wait_ms", 0L)
                .put("page_check_ms", pageCheckMs)
                .put("ui_queue_ms", 0L)
                .put("cycle_to_visible_ms", 0L)
                .put("cycle_to_visible_scope", "latest_successful_publication_excludes_idle_before_request")
                .put("window_request_min_interval_ms", JSONObject.NULL)
                .put("window_verification_ms", 0L)
                .put("window_verification_method", verificationMethod)
                .put("window_fresh_regions_refresh_count", freshRefreshCount.get())
                .put("window_fresh_regions_eligible_this_cycle", false)
                .put("window_fresh_regions_refreshed_this_cycle", false)
                .put("window_fresh_regions_refresh_ms", 0L)
                .put("window_fresh_regions_refresh_source_elapsed_ms", freshRefreshSourceMs)
                .put("window_fresh_regions_classification_source_elapsed_ms", freshClassificationSourceMs)
                .put("window_last_publication_method", lastPublicationMethod)
                .put("window_classification_source_elapsed_ms", classificationSourceMs)
                .put("window_verification_source_elapsed_ms", verificationSourceMs)
                .put("window_published_source_elapsed_ms", publishedSourceMs)
                .put("window_publish_source_age_ms", publishSourceAgeMs)
                .put("window_publish_veto_count", vetoCount.get())
                .put("window_publish_veto_reason", publishVetoReason)
                .put("window_last_clear_reason", lastClearReason)
                .put("window_ui_refresh_gap_ms", 0L)
                .put("window_ui_max_refresh_gap_ms", 0L);
        FrameSource currentOverlay = overlay;
        // The overlay reason is added only when an overlay exists.
        if (currentOverlay != null) state.put("window_actual_overlay_reason", currentOverlay.lastReason);
    }

    /**
     * Every frame result gets the current pause and name-display flags before it goes to
     * latest-frame-result.json.
     */
    public final void writeFrameResult(JSONObject result) throws JSONException {
        result.put("recognition_paused", paused);
        result.put("name_display_enabled", new AssistantPreferences(this).getFlag("label_names"));
        writeJsonFile("latest-frame-result", result);
    }

    /**
     * Synchronized so concurrent callers serialize their JSON under one lock; after destroy only
     * objects with stopped=true get through, which lets onDestroy's final state be written. The
     * JSON is indented by two spaces.
     */
    public final synchronized void writeJsonFile(String name, JSONObject result)
            throws JSONException {
        if (destroyed && !result.optBoolean("stopped", false)) return;
        writeFileAsync(name.concat(".json"),
                result.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Queues bytes for a file in the app's files directory under its absolute path. A closed queue
     * throws IllegalStateException, and the first write after the started flag is cleared launches
     * one drain task on the queue's executor.
     */
    public final void writeFileAsync(String name, byte[] data) {
        File output = new File(getFilesDir(), name);
        TaskQueue writer = journalWriter;
        String path = output.getAbsolutePath();
        TaskRunner task = new TaskRunner(2, output, data);
        synchronized (writer) {
            if (writer.closed) {
                throw new IllegalStateException("writer closed");
            }
            // Later writes to the same path replace queued ones; one drain task runs at a time.
            writer.entries.put(path, task);
            if (!writer.started) {
                writer.started = true;
                writer.executor.execute(new UiTaskRunner(writer, 0));
            }
        }
    }

}
