/*
 * Runs screen-projection capture for one projection id and crop rectangle, on a background
 * HandlerThread that runs the capture loop task. recognizeFrame looks for a page anchor in each
 * frame and passes it through a two-capture confirmation in TaskState, which sets captureState.
 * prepareFirstPage runs item inference on a frame and stores the result in PageIdentityState.
 * onFrame and reuseCachedPage later promote that stored result to currentPage, once a newer frame
 * shows the same scope, reset count and scene while captureState is STATE_PROCESSING. Shared
 * fields are guarded by lock, and sessionCache, frameBuffer and the stats objects also have their
 * own monitors. close clears the state and stops the thread, and progress is logged throughout to
 * CaptureService.stats and its trace journal.
 */
package app.core;

import core.CaptureStats;
import ai.onnxruntime.OrtException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.cymetia.recognition.prototype.CaptureService;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;

import org.opencv.core.Mat;

import app.match.Hint;
import app.match.TaskState;


public final class ProjectionCapture implements AutoCloseable {
    /**
     * Values of captureState. recognizeFrame stores the int from TaskState.resolve here. A
     * warehouse frame seen while warehouse capture is off forces 1, the idle value.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_PROCESSING = 2;
    /**
     * Delay in milliseconds that scheduleCapture passes to scheduleDelayed.
     */
    private static final long CHECK_INTERVAL = 20L;
    /**
     * A confirmed scene is dropped once frame timestamps run this far past tracker.deadline. The
     * deadline is set by the first frame after confirmation that lacks an accepted anchor.
     */
    private static final long STAGE_FALLBACK_MS = 450L;
    /**
     * handleStall ignores stalls until this long after construction, measured from startTime.
     */
    private static final long SLOW_FALLBACK_TIMEOUT_MS = 3_000L;

    public final ApiClient pipelineHolder;
    public final Handler captureHandler;
    public final Handler retryHandler;
    public final Handler callbackHandler;

    /**
     * Guards closed, the page fields and the session-cache resets. canCapture is checked under it
     * before work is published.
     */
    public final Object lock = new Object();
    /**
     * The thread captureHandler runs on. It is started in the constructor and quit in close.
     */
    public final HandlerThread captureThread = new HandlerThread("ProjectionCapture");
    public final FramePool frameBuffer;
    public final DownsampleSelector pageBuilder;
    public final ImageBitmapConverter frameQueue = new ImageBitmapConverter();
    public final ImageReader imageReader;
    public final FrameSource frameSource;
    public final ScreenFlowTracker hostBridge;
    public final long projectionId;
    public final int mode;

    public final Rect bounds;
    public final String scopeKey;
    public final OverlayCompositor scopeTracker = new OverlayCompositor();
    public final TaskState pageTracker = new TaskState();
    public final PageIdentityState sessionCache = new PageIdentityState();
    public long startTime;
    /**
     * Written by recognizeFrame for every frame, including repeated ones. Read by onFrame and
     * reuseCachedPage to gate the reuse of a cached page.
     */
    public int captureState = STATE_IDLE;
    public long lastCaptureId;
    public long generation;
    public long pendingFrameId;
    public long activeFrameId;
    public long lastPublishedId;
    public boolean closed;
    public boolean refreshPending;
    public boolean recheckPending;
    public boolean paused;
    public boolean listenerRegistered;
    public long lastFrameTime = -1L;
    public long lastEventTime = -1L;
    public long scheduledAt = -1L;
    public long lastGenerationTime = -1L;
    public long lastSampleTime;
    public long lastDeliveredTime;
    public long searchMs;
    /**
     * currentPage and lastPage are always assigned together. applyPendingResult matches later
     * label results against lastPage's state sequence.
     */
    public CaptureResult previousPage;
    public CaptureResult currentPage;
    public CaptureResult lastPage;
    public int[] cachedPixels;

    /**
     * Set by scheduleCapture. While true, scheduleRecheck and scheduleReconfirm do nothing.
     */
    public boolean suspended;
    public boolean restartRequested;

    /**
     * At the SLOW stage this limits handleStall to acting once. At other stages handleStall acts
     * on every call past the timeout.
     */
    public boolean slowFallback;

    // Capture-loop state of CaptureTask kind 0.
    public long skippedTimestamp;
    public long nextCaptureAt;
    public long lastCaptureAt;
    public long lastInvalidateAt;
    public long emptyImageChecks;
    public boolean awaitingFrame;
    public int profileForceFullEvery;

    /**
     * Kinds 0, 2 and 3 are posted repeatedly, so they are kept as single instances that can be
     * removed from their handlers in close. Kind 1 is created fresh on each handleStall.
     */
    public final CaptureTask captureTask = new CaptureTask(this, 0);
    public final CaptureTask reconfirmTask = new CaptureTask(this, 2);
    public final CaptureTask recheckTask = new CaptureTask(this, 3);

    /**
     * Wraps the engine in a client, clears the engine's per-capture state for this scope, then
     * starts the capture thread and posts the capture loop.
     */
    public ProjectionCapture(long projectionId,
                             int mode,
                             Rect cropBounds,
                             ImageReader imageReader,
                             RecognitionEngine engine,
                             FrameSource frameSource,
                             Handler retryHandler,
                             Handler statusHandler,
                             ScreenFlowTracker flowTracker) {
        // The engine becomes the client's host, and it is cast back to RecognitionEngine wherever
        // detection or inference runs.
        ApiClient mqttClient = new ApiClient(engine);
        // -1 means no frame observed and no deadline pending. Any first frame stamp of 0 or more
        // therefore counts as new in recognizeFrame.
        pageTracker.deadline = -1L;
        pageTracker.lastUpdate = -1L;
        // -1 keeps applyPendingResult and reuseCachedPage from matching a payload before
        // prepareFirstPage stores one.
        sessionCache.sequence = -1L;
        sessionCache.sourceFrame = -1L;
        this.projectionId = projectionId;
        this.mode = mode;
        // new Rect(Rect) copies the caller's rectangle, so later edits to cropBounds do not change
        // bounds.
        this.bounds = new Rect(cropBounds);
        this.imageReader = imageReader;
        this.pipelineHolder = mqttClient;
        this.frameSource = frameSource;
        this.retryHandler = retryHandler;
        this.callbackHandler = statusHandler;
        this.hostBridge = flowTracker;
        // Ties the tracker, session cache and warehouse to this projection and crop. For example,
        // id 7 with Rect(0, 0 - 100, 200) gives "projection:7:Rect(0, 0 - 100, 200)".
        this.scopeKey = "projection:" + projectionId + ":" + cropBounds;
        startTime = SystemClock.elapsedRealtime();
        frameBuffer = new FramePool(projectionId, new BitmapRecycler());
        pageBuilder = new DownsampleSelector(
                new MapFunction(3),
                new MapFunction(4),
                new AssistantPreferences((CaptureService) flowTracker.owner)
                        .getFlag("price_ammo_group"),
                new MapFunction(5)
        );
        mqttClient.shutdownSession();
        // The engine's detector buffers and scope fields are changed under the engine's own
        // monitor. Other code that synchronizes on the engine sees either the old state or the
        // fully reset state.
        synchronized (engine) {
            if (engine.ammoGroup != null) {
                engine.ammoGroup.close();
                engine.ammoGroup = null;
            }
            ((Mat) engine.cardDetector.buffers.primary).release();
            ((Mat) engine.cardDetector.buffers.secondary).release();
            ((Mat) engine.cardDetector.buffers.tertiary).release();
            engine.cardDetector.lastResult = null;
            Objects.requireNonNull(scopeKey, "scope");
            // The warehouse is reset only when the scope changes. A new capture with the same id
            // and crop keeps its warehouse data.
            if (!engine.warehouse.scoped || !scopeKey.equals(engine.warehouse.label)) {
                engine.warehouse.scoped = true;
                engine.warehouse.label = scopeKey;
                engine.warehouse.reset();
            }
            engine.scopeId = scopeKey;
        }
        // The thread has to be started before getLooper is called on it. The capture loop is
        // posted at once so capturing begins without a separate start call.
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());
        captureHandler.post(captureTask);
    }

    /**
     * Builds an empty, non-inventory snapshot with every list empty and every counter zero.
     * prepareFirstPage passes the frame's width and height as modelSize and minArea, and shows
     * this snapshot while inference runs.
     */
    public static InventorySnapshot placeholderPage(int modelSize, int minArea) {
        return new InventorySnapshot(false,
                "not_inventory",
                "等待当前物品页",
                0L,
                modelSize,
                minArea,
                Collections.EMPTY_LIST,
                Collections.EMPTY_LIST,
                Collections.EMPTY_LIST,
                Collections.EMPTY_LIST,
                Collections.EMPTY_LIST,
                Collections.EMPTY_LIST,
                Collections.EMPTY_LIST,
                0L,
                0L,
                0L,
                0L,
                0,
                0,
                0L,
                0L,
                Collections.EMPTY_LIST);
    }

    /**
     * Two pages are equal when their version, flags, mode and item count match, and then every
     * item pair at the same index matches on bounds, name, cells and quantity. The same items in a
     * different order therefore compare as different pages.
     */
    public static boolean samePage(InventorySnapshot p1, InventorySnapshot p2) {
        if (p1.version != p2.version
                || p1.flags != p2.flags
                || !p1.mode.equals(p2.mode)
                || p1.items.size() != p2.items.size()) {
            return false;
        }
        for (int i = 0; i < p1.items.size(); i++) {
            DetectedItem a = (DetectedItem) p1.items.get(i);
            DetectedItem b = (DetectedItem) p2.items.get(i);
            if (!a.bounds.equals(b.bounds)
                    || !a.name.equals(b.name)
                    || a.occupiedCells != b.occupiedCells
                    || a.stackQuantity != b.stackQuantity) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both the local closed flag and the host's activity must hold. Every scheduling method and
     * both locked stages of prepareFirstPage check this first.
     */
    public final boolean canCapture() {
        return !closed && hostBridge.isActive();
    }

    /**
     * The listener runs on captureHandler's thread. The flag lets clearListener skip the detach
     * call when nothing is registered.
     */
    public final void registerListener() {
        listenerRegistered = true;
        imageReader.setOnImageAvailableListener(new ImageAvailableHandler(this), captureHandler);
    }

    /**
     * The capture loop paces itself by the speed's interval, so no image callback stays registered
     * to run it early when the next frame arrives.
     */
    public final void ensureCapturing() {
        clearListener();
    }

    /**
     * Records frameSource.revision as scheduledAt and queues the capture loop 20 ms ahead,
     * replacing any pending run. It also sets suspended, which blocks rechecks and reconfirms
     * until suspended is cleared.
     */
    public final void scheduleCapture() {
        suspended = true;
        restartRequested = true;
        scheduledAt = frameSource.revision;
        scheduleDelayed(CHECK_INTERVAL);
    }

    /**
     * Runs only once, because of the closed flag. Under lock it drops the builder, session and
     * page state, closes the pool and converter, detaches the listener and removes queued tasks
     * from all three handlers.
     */
    @Override
    public final void close() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            pageBuilder.pendingSession = null;
            pageBuilder.lastResult = null;
            pageBuilder.activeSession = null;
            pageBuilder.lastMatches.clear();
            sessionCache.reset();
            scopeTracker.reset();
            frameBuffer.close();
            previousPage = null;
            currentPage = null;
            lastPage = null;
            frameQueue.close();
            clearListener();
            cachedPixels = null;
            captureHandler.removeCallbacksAndMessages(null);
            retryHandler.removeCallbacks(reconfirmTask);
            callbackHandler.removeCallbacks(recheckTask);
        }
        // Called after the lock is released. A capture-thread task blocked on lock can then
        // proceed, find closed set through canCapture, and return.
        captureThread.quitSafely();
    }

    /**
     * Merges the labels of a snapshot, resolved against the newest pooled frame, into the page.
     * The frame is marked used only when the page has items.
     */
    public final CaptureResult buildResult(CachedBitmap frame, InventorySnapshot page) {
        try {
            if (!page.items.isEmpty()) {
                frame.used = true;
            }
            FrameLease latest;
            synchronized (frameBuffer) {
                // The pool is locked only while the lease is taken. Resolving the snapshot runs
                // outside that monitor.
                latest = frameBuffer.acquireFrame(0L, false);
            }
            FrameState snapshot;
            try {
                FrameState source = new FrameState(frame.source.stamp, frame.timestamp, scopeKey,
                        new IntPair(page.version, page.flags), page.items, projectionId);
                snapshot = pageBuilder.resolveSnapshot(frame.source, source,
                        latest == null ? null : ((CachedBitmap) latest.getFrame()).source);
            } catch (Throwable e) {
                if (latest != null) {
                    try {
                        latest.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                }
                throw e;
            }
            if (latest != null) {
                latest.close();
            }
            return new CaptureResult(ModelCopyUtils.withResults(page, snapshot.labels), frame, snapshot, false);
        } catch (Throwable e) {
            // Rethrows any throwable, including the checked exceptions of resolveSnapshot, without
            // wrapping it.
            throw rethrow(e);
        }
    }

    /**
     * Works only when a prepared payload is waiting, since the only action it can take is to
     * promote that payload. The lease is taken under lock, while recognition runs outside it and
     * the lease is released in the finally block.
     */
    public final void onFrame(CachedBitmap frame) {
        FrameLease handle;
        synchronized (lock) {
            if (!canCapture()) return;
            boolean hasPayload;
            synchronized (sessionCache) {
                hasPayload = sessionCache.payload != null;
            }
            if (!hasPayload) return;
            handle = frameBuffer.acquire(frame.source.stamp);
        }
        // A null lease means the pool no longer holds this frame's stamp, so there is nothing to
        // recognize.
        if (handle == null) return;
        try {
            CachedBitmap current = (CachedBitmap) handle.getFrame();
            Hint pageAnchor = recognizeFrame(current);
            // captureState was just updated by recognizeFrame for this same frame.
            if (captureState == STATE_PROCESSING && isAcceptedScene(pageAnchor)) {
                reuseCachedPage(current, pageAnchor.scene);
            }
        } finally {
            handle.close();
        }
    }

    /**
     * Because && binds tighter than ||, this reads as in_match, or warehouse with the preference
     * on. The preference is read again on every call, so toggling it takes effect on the next
     * frame.
     */
    public final boolean isAcceptedScene(Hint pageAnchor) {
        return pageAnchor != null
                && ("in_match".equals(pageAnchor.scene)
                || "warehouse".equals(pageAnchor.scene)
                && ((CaptureService) hostBridge.owner).getSharedPreferences("capture_preferences", 0)
                        .getBoolean("warehouse_enabled", false));
    }

    /**
     * For example, startTime 10000 and wallClockMs 12500 give 2500, which is under 3000, so
     * nothing happens. Past the timeout it drops the builder, session and page state, posts a
     * kind-1 task on callbackHandler and records an event.
     */
    public final void handleStall(long wallClockMs) {
        long totalMs = wallClockMs - startTime;
        if (totalMs < SLOW_FALLBACK_TIMEOUT_MS) {
            return;
        }
        if (hostBridge.currentStage() == CaptureSpeed.SLOW) {
            if (slowFallback) return;
            slowFallback = true;
        }
        pageBuilder.pendingSession = null;
        pageBuilder.lastResult = null;
        pageBuilder.activeSession = null;
        pageBuilder.lastMatches.clear();
        sessionCache.reset();
        currentPage = null;
        lastPage = null;
        callbackHandler.post(new CaptureTask(this, 1));
        hostBridge.recordEvent("screen_capture_unavailable");
    }

    /**
     * recheckPending keeps at most one recheck queued. It is cleared again when Handler.post
     * returns false, which it does when the looper is quitting.
     */
    public final void scheduleRecheck() {
        if (!canCapture() || suspended || currentPage == null || recheckPending) return;
        recheckPending = true;
        if (!callbackHandler.post(recheckTask)) {
            recheckPending = false;
        }
    }

    /**
     * Detects the page anchor, updates the confirmation state in pageTracker, sets captureState,
     * and drops stale cached payloads. It then writes search timing, the decision and
     * page-observation events to the stats. It returns the Hint, which is null when no anchor
     * matched.
     */
    public final Hint recognizeFrame(CachedBitmap frame) {
        long wallClockMs = SystemClock.elapsedRealtime();
        long pageGeneration = pageTracker.resetCount;
        Hint pageAnchor = ((RecognitionEngine) pipelineHolder.host).detectRegion(
                frame.bitmap,
                new TitleSearchProbeTask(this, new long[] {frame.source.stamp}, frame, wallClockMs)
        );
        // The search time covers only detectRegion, not the confirmation or logging that follows.
        searchMs = SystemClock.elapsedRealtime() - wallClockMs;
        TaskState tracker = pageTracker;
        long frameId = frame.source.stamp;
        long frameTime = frame.timestamp;
        String scene = pageAnchor == null ? null : pageAnchor.scene;
        Context owner = (CaptureService) hostBridge.owner;
        boolean warehouseEnabled = owner.getSharedPreferences("capture_preferences", 0)
                .getBoolean("warehouse_enabled", false);
        // A tracker still labelled for another scope, or for none as on the first frame, starts
        // from a clean state.
        if (!Objects.equals(tracker.label, scopeKey)) {
            tracker.label = null;
            tracker.lastUpdate = -1L;
            tracker.reset();
            tracker.label = scopeKey;
        }
        int decision;
        // Stamps at or below lastUpdate leave the confirmation state untouched. Frames delivered
        // twice or out of order therefore cannot count toward confirmation.
        if (frameId <= tracker.lastUpdate) {
            // Frames that are not newer than the last observed one only repeat the current decision.
            decision = tracker.resolve(warehouseEnabled);
        } else {
            tracker.lastUpdate = frameId;
            if (!Objects.equals(tracker.label, scopeKey)) {
                tracker.label = null;
                tracker.lastUpdate = -1L;
                tracker.reset();
                tracker.label = scopeKey;
            }
            // For example, deadline 1000 and frameTime 1450 give 450, which meets
            // STAGE_FALLBACK_MS, so the confirmed stage is dropped.
            if (tracker.deadline >= 0L && frameTime - tracker.deadline >= STAGE_FALLBACK_MS) {
                tracker.reset();
            }
            if (tracker.stage == null
                    && ("in_match".equals(scene) || "warehouse".equals(scene) && warehouseEnabled)) {
                scene.equals(tracker.source);
            }
            // A warehouse frame while warehouse capture is off clears any progress and forces
            // decision 1 without calling resolve.
            if ("warehouse".equals(scene) && !warehouseEnabled) {
                if (tracker.stage != null || tracker.source != null) {
                    tracker.reset();
                }
                decision = 1;
            } else {
                // A frame with no anchor, or with another scene, breaks a candidate streak. Only
                // the first such frame after confirmation sets the deadline, so the timeout counts
                // from when the scene was last lost.
                if (!"warehouse".equals(scene) && !"in_match".equals(scene)) {
                    tracker.source = null;
                    tracker.retries = 0;
                    if (tracker.stage != null && tracker.deadline < 0L) {
                        tracker.deadline = frameTime;
                    }
                } else {
                    String confirmed = tracker.stage;
                    // A different accepted scene replaces the confirmed one, and confirmation
                    // starts again.
                    if (confirmed != null && !confirmed.equals(scene)) {
                        tracker.reset();
                    }
                    // Seeing the confirmed scene again cancels any pending timeout.
                    if (tracker.stage != null) {
                        tracker.deadline = -1L;
                    } else {
                        // A scene is confirmed after two consecutive new captures show it.
                        if (!scene.equals(tracker.source)) {
                            tracker.source = scene;
                            tracker.retries = 0;
                        }
                        // For example, frame 10 shows in_match, so source becomes in_match and
                        // retries becomes 1. Frame 11 shows in_match, so retries becomes 2 and
                        // stage is set. A frame without an anchor in between would have reset
                        // retries to 0.
                        if (++tracker.retries >= 2) {
                            tracker.stage = scene;
                            tracker.deadline = -1L;
                        }
                    }
                }
                if (tracker.deadline >= 0L && frameTime - tracker.deadline >= STAGE_FALLBACK_MS) {
                    tracker.reset();
                }
                decision = tracker.resolve(warehouseEnabled);
            }
        }
        captureState = decision;
        // A changed resetCount means earlier results belong to an older page generation. The
        // session is shut down and the stored payload is dropped.
        if (pageGeneration != pageTracker.resetCount) {
            pipelineHolder.shutdownSession();
            synchronized (lock) {
                sessionCache.reset();
            }
        }
        // Without an accepted scene the payload is cleared. onFrame then returns early until
        // prepareFirstPage stores a new one.
        if (!isAcceptedScene(pageAnchor)) {
            synchronized (lock) {
                sessionCache.reset();
            }
        }
        long diagTime = SystemClock.elapsedRealtime();
        CaptureStats diag = CaptureService.stats;
        long titleSearchMs = searchMs;
        String titleScene = pageAnchor == null ? null : pageAnchor.scene;
        synchronized (diag) {
            long lastSearch = diag.lastTitleSearchAt;
            // -1 on the first search. After that it is the gap since the previous search, never
            // below 0.
            diag.checkIntervalMs = lastSearch < 0L ? -1L : Math.max(0L, diagTime - lastSearch);
            diag.lastTitleSearchAt = diagTime;
            diag.pageTitleSearchMs = titleSearchMs;
            diag.lastTitleCheck = titleScene == null ? "无锚点" : titleScene;
        }
        diag.trace.logEvent(diagTime, "title_search_completed",
                "source_frame", frame.source.stamp,
                "search_ms", searchMs,
                "source_age_ms", diagTime - frame.timestamp,
                "matched", pageAnchor != null,
                "scene", pageAnchor == null ? "none" : pageAnchor.scene,
                "confirmation_clock", "capture_observed",
                "confirmation_policy", "two_new_captures",
                "confirmation_min_interval_ms", 0,
                "pipeline", "screen_item_flow");
        String checkScene = pageAnchor == null ? null : pageAnchor.scene;
        String checkCandidate = pageAnchor == null ? null : pageAnchor.candidate;
        double checkScore = pageAnchor == null ? 0.0 : pageAnchor.score;
        synchronized (diag) {
            diag.lastPageCheckTime = diagTime;
            diag.lastPageCheck = checkScene == null ? "未通过" : checkScene;
            diag.pageAnchorCandidate = checkCandidate == null ? "无候选" : checkCandidate;
            diag.score = checkScore;
            // The confirm time and page are updated for any anchor found in this frame, even
            // before the two-capture confirmation completes.
            if (checkScene != null) {
                diag.lastConfirmTime = diagTime;
                diag.lastConfirmedItemPage = checkScene;
            }
        }
        String phase = CaptureStateNames.phaseName(captureState);
        String frameScene = pageAnchor == null ? null : pageAnchor.scene;
        long decisionGeneration = pageTracker.resetCount;
        synchronized (diag) {
            diag.lastPageDecision = new StringBuilder().append(phase).append("；本帧=")
                    .append(frameScene == null ? "无锚点" : frameScene).append("；页面代次=")
                    .append(decisionGeneration)
                    .toString();
            // Every decision other than RUN is recorded as a rejection with the full decision
            // text.
            if (!"RUN".equals(phase)) {
                diag.recordRejection(diagTime, "页面确认", diag.lastPageDecision);
            }
        }
        SessionTimingJournal journal = diag.trace;
        long capturedAt = frame.timestamp;
        String sampleScene = pageAnchor == null ? null : pageAnchor.scene;
        String scope = scopeKey;
        long sampleGeneration = pageTracker.resetCount;
        String phaseName = CaptureStateNames.phaseName(captureState);
        synchronized (journal) {
            if (sampleScene != null) {
                // Joins scope, reset count and scene, so a new generation or a new scene starts a
                // new observation even on the same scope. For example, ":3:in_match" follows the
                // scope.
                String pageKey = scope + ":" + sampleGeneration + ":" + sampleScene;
                SampleRecord observed = journal.currentSession;
                // The previous observation is closed with its count of pending slots, and the slot
                // map is cleared before the new record starts.
                if (observed == null || !observed.label.equals(pageKey)) {
                    SampleRecord previous = journal.currentSession;
                    if (previous != null) {
                        journal.logEvent(diagTime, "page_observation_ended",
                                "scene", previous.category,
                                "pending_slots", journal.slots.values().stream().filter(new FilterPredicate2(4)).count());
                    }
                    journal.slots.clear();
                    journal.currentSession = new SampleRecord(capturedAt, diagTime, journal.lastEventMs,
                            pageKey, sampleScene);
                    // Set only once per journal, to the first in_match observation. Later
                    // observations do not replace it here.
                    if (journal.firstTitleSession == null && "in_match".equals(sampleScene)) {
                        journal.firstTitleSession = journal.currentSession;
                    }
                    journal.logEvent(diagTime, "page_first_sample",
                            "scene", sampleScene,
                            "frame_session_ms", journal.sessionMs(capturedAt),
                            "previous_nonpage_session_ms", journal.sessionMs(journal.lastEventMs),
                            "page_generation", sampleGeneration);
                }
                if ("RUN".equals(phaseName)) {
                    SampleRecord decided = journal.currentSession;
                    // Keeps the time of the first RUN decision within this observation. Later RUN
                    // frames leave it unchanged.
                    if (decided.firstTimestamp < 0L) {
                        decided.firstTimestamp = diagTime;
                    }
                }
                if ("RUN".equals(phaseName) && "in_match".equals(sampleScene)) {
                    SampleRecord first = journal.firstTitleSession;
                    if (first != null && first.firstTimestamp < 0L) {
                        first.firstTimestamp = diagTime;
                    }
                }
                journal.logEvent(diagTime, "page_decision",
                        "scene", sampleScene,
                        "decision", phaseName,
                        "page_generation", sampleGeneration);
                // Frames with an anchor return here, so the code below handles only frames without
                // an anchor.
                return pageAnchor;
            }
            // The capture time of the latest frame without an anchor. The next observation records
            // it as the end of the preceding period without a page.
            journal.lastEventMs = capturedAt;
            journal.logEvent(diagTime, "page_missing",
                    "observed_session_ms", journal.sessionMs(capturedAt),
                    "decision", phaseName);
            // An observation is closed on a missing anchor only during WAIT. In other phases a
            // single frame without an anchor keeps it open.
            if (journal.currentSession != null && "WAIT".equals(phaseName)) {
                journal.logEvent(diagTime, "page_observation_ended",
                        "scene", journal.currentSession.category,
                        "reason", "page_missing_after_gate_wait",
                        "pending_slots", journal.slots.values().stream().filter(new FilterPredicate2(3)).count());
                journal.currentSession = null;
                journal.slots.clear();
            }
        }
        return pageAnchor;
    }

    /**
     * Puts a placeholder page in place right away, runs inference outside the lock, then stores
     * the result in sessionCache rather than in currentPage. reuseCachedPage later promotes it.
     * pageAnchor must be non-null, since its scene is read unconditionally.
     */
    public final void prepareFirstPage(CachedBitmap frame,
                                       Hint pageAnchor,
                                       long inferenceStart,
                                       long admittedAt) throws OrtException, IOException {
        // The generation is captured before inference. The payload is then stored under the
        // generation in which its frame was seen, even if a reset happens meanwhile.
        long generation = pageTracker.resetCount;
        synchronized (lock) {
            if (!canCapture()) return;
            ProcessingParams params = (ProcessingParams) frame.source.params;
            InventorySnapshot nonInventory = placeholderPage(params.width, params.height);
            FrameState placeholder = new FrameState(frame.source.stamp, frame.timestamp, scopeKey,
                    new IntPair(nonInventory.version, nonInventory.flags), nonInventory.items, projectionId);
            // The placeholder is flagged true in the result, and scheduleRecheck is asked to run
            // while inference is still pending.
            lastPage = currentPage = new CaptureResult(nonInventory, frame, placeholder, true);
            scheduleRecheck();
        }
        CaptureStats diag = CaptureService.stats;
        diag.trace.logEvent(SystemClock.elapsedRealtime(), "first_page_prepare_started",
                "frame", frame.source.stamp,
                "scene", pageAnchor.scene,
                "page_generation", generation,
                "pipeline", "screen_item_flow");
        InventorySnapshot page = runInference(frame, pageAnchor, "first_page_prepared_before_confirmation");
        long snapshotAt = SystemClock.elapsedRealtime();
        CaptureResult result;
        synchronized (lock) {
            // Checked again because close may have run during inference. In that case nothing is
            // stored or published.
            if (!canCapture()) return;
            result = buildResult(frame, page);
            sessionCache.update(scopeKey, generation, pageAnchor.scene, frame.source.stamp, result);
        }
        synchronized (diag) {
            diag.prepareCount++;
        }
        diag.trace.logEvent(SystemClock.elapsedRealtime(), "first_page_prepared",
                "frame", frame.source.stamp,
                "labels", result.page.items.size(),
                "page_admitted", false,
                "processing_ms", SystemClock.elapsedRealtime() - inferenceStart,
                "pipeline", "screen_item_flow");
        // Publishes the total time since inferenceStart, and separately the time spent since
        // inference finished.
        hostBridge.publishItemFlow(result.page, frame.timestamp, admittedAt,
                SystemClock.elapsedRealtime() - inferenceStart, SystemClock.elapsedRealtime() - snapshotAt);
    }

    /**
     * Applies a later label result either to the stored payload or to lastPage, choosing by frame
     * sequence. A null state is ignored.
     */
    public final void applyPendingResult(FrameState resultState) {
        if (resultState == null) return;
        CaptureResult pending;
        long sequence = resultState.sequence;
        synchronized (sessionCache) {
            // Matching sourceFrame means the result belongs to the payload still waiting for
            // confirmation.
            pending = sequence == sessionCache.sourceFrame ? sessionCache.payload : null;
        }
        if (pending != null) {
            long pendingFrame = resultState.sequence;
            CaptureResult newResult = new CaptureResult(
                    ModelCopyUtils.withResults(pending.page, resultState.labels),
                    pending.frame,
                    resultState,
                    false);
            synchronized (sessionCache) {
                // Checked again after the new result is built, because the monitor was released in
                // between. If the payload was taken or replaced, the new result is discarded.
                if (sessionCache.payload == null || sessionCache.sourceFrame != pendingFrame) return;
                sessionCache.payload = newResult;
            }
            return;
        }
        CaptureResult last = lastPage;
        // Otherwise the result is applied only when it belongs to the page already shown. Results
        // for any other frame are dropped.
        if (last != null && last.state.sequence == resultState.sequence) {
            currentPage = lastPage = new CaptureResult(
                    ModelCopyUtils.withResults(last.page, resultState.labels),
                    lastPage.frame, resultState, true);
            scheduleRecheck();
        }
    }

    /**
     * Refreshes the builder's cache from the newest pooled frame, then checks whether the stored
     * payload matches the current generation, scope and scene. On a match, and when this frame is
     * newer, the payload becomes the shown page.
     */
    public final void reuseCachedPage(CachedBitmap frame, String pageAnchorMode) {
        synchronized (lock) {
            if (!canCapture() || captureState != STATE_PROCESSING) return;
            FrameLease latest;
            synchronized (frameBuffer) {
                latest = frameBuffer.acquireFrame(0L, false);
            }
            if (latest != null) {
                try {
                    // Runs while lock is held, so the label result is applied before the payload
                    // is checked and possibly taken below.
                    applyPendingResult(pageBuilder.refreshCache(((CachedBitmap) latest.getFrame()).source));
                } catch (Throwable e) {
                    try {
                        latest.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                    throw e;
                }
            }
            if (latest != null) {
                latest.close();
            }
            long generation = pageTracker.resetCount;
            long currentFrame = frame.source.stamp;
            CaptureResult cached;
            synchronized (sessionCache) {
                PageIdentityState.checkIdentity(generation, scopeKey, pageAnchorMode);
                boolean matches = sessionCache.matches(generation, scopeKey, pageAnchorMode);
                cached = null;
                // A mismatch discards the payload, so a result prepared for another scene or
                // generation is never shown.
                if (!matches) {
                    sessionCache.reset();
                } else {
                    CaptureResult payload = sessionCache.payload;
                    // For example, a payload from frame 40 is taken on frame 41 but kept on frame
                    // 40 itself. Clearing it means each payload is promoted at most once.
                    if (payload != null && currentFrame > sessionCache.sourceFrame) {
                        sessionCache.payload = null;
                        cached = payload;
                    }
                }
            }
            if (cached != null) {
                currentPage = cached;
                lastPage = cached;
                scheduleRecheck();
                CaptureStats diag = CaptureService.stats;
                int items = cached.page.items.size();
                synchronized (diag) {
                    diag.confirmedUsedCount++;
                    diag.recentPassedItems = items;
                }
                SessionTimingJournal timing = diag.trace;
                long start = SystemClock.elapsedRealtime();
                String stage = cached.page.items.isEmpty() ? "复核无可发布标签" : "复核通过";
                CachedBitmap sourceFrame = cached.frame;
                InventorySnapshot cachedPage = cached.page;
                timing.logRecognitionStage(start,
                        stage,
                        sourceFrame.source.stamp,
                        cachedPage.mode,
                        sourceFrame.timestamp,
                        cachedPage.items.size(),
                        cached.page.items.size(), cached.page.items.size(),
                        "first_page_current_pixels_and_confirmed_title");
                diag.trace.logEvent(SystemClock.elapsedRealtime(), "first_page_prepared_reused",
                        "source_frame", cached.frame.source.stamp,
                        "confirmation_frame", frame.source.stamp,
                        "labels", cached.page.items.size(),
                        "source_age_ms", SystemClock.elapsedRealtime() - cached.frame.timestamp,
                        "pipeline", "screen_item_flow");
            }
        }
    }

    public final InventorySnapshot runInference(CachedBitmap frame,
                                       Hint pageAnchor,
                                       String reason) throws OrtException, IOException {
        // Inference always uses the default fetch profile.
        FetchProfile profile = FetchProfile.DEFAULT;
        InventorySnapshot rawItemPage = ((RecognitionEngine) pipelineHolder.host).recognizeWithRegion(
                frame.bitmap, pageAnchor, profile);
        CaptureStats diag = CaptureService.stats;
        SessionTimingJournal timing = diag.trace;
        long start = SystemClock.elapsedRealtime();
        // -1 is logged for the two counts that are not known until labels are resolved.
        timing.logRecognitionStage(start,
                "推理完成",
                frame.source.stamp,
                rawItemPage.mode,
                frame.timestamp,
                rawItemPage.items.size(),
                -1,
                -1,
                reason);
        Bitmap bitmap = frame.bitmap;
        long capturedAt = frame.timestamp;
        long trackedAt = SystemClock.elapsedRealtime();
        SessionTimingJournal journal = diag.trace;
        try {
            journal.trackItemPixels(bitmap, rawItemPage, capturedAt, trackedAt);
            return rawItemPage;
        } catch (RuntimeException | OutOfMemoryError e) {
            journal.logEvent(trackedAt, "item_timing_unavailable", "reason", e.getClass().getSimpleName());
            return rawItemPage;
        }
    }

    /**
     * Slow captures are far apart, so the converter's reusable row buffer is dropped between them.
     */
    public final void trimMemory() {
        frameQueue.rowBuffer = null;
    }

    /**
     * Removing the task first keeps at most one capture run pending. Negative delays are clamped
     * to 0.
     */
    public final void scheduleDelayed(long delayMs) {
        if (!canCapture()) return;
        captureHandler.removeCallbacks(captureTask);
        captureHandler.postDelayed(captureTask, Math.max(0L, delayMs));
    }

    /**
     * Detaches the listener only when registerListener attached one.
     */
    public final void clearListener() {
        if (!listenerRegistered) return;
        listenerRegistered = false;
        imageReader.setOnImageAvailableListener(null, null);
    }

    /**
     * Queues a reconfirm only while pendingFrameId is still in the pool, probing this by taking a
     * lease and releasing it at once. refreshPending prevents duplicate posts and is cleared if
     * the post fails.
     */
    public final void scheduleReconfirm() {
        if (!canCapture() || suspended || refreshPending || paused) return;
        FrameLease checkHandle = frameBuffer.acquire(pendingFrameId);
        if (checkHandle == null) return;
        checkHandle.close();
        refreshPending = true;
        if (!retryHandler.post(reconfirmTask)) {
            refreshPending = false;
        }
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
