/*
 * Runs one step of a screen-capture and recognition pipeline for its owner ProjectionCapture,
 * picking the step from the kind fixed at construction. Kind 0 is the capture loop: it takes the
 * newest image from the image reader, turns it into a bitmap, composes a scan, stores the frame in
 * frameBuffer and always reschedules itself once past its first check. Kind 2 claims a buffered
 * frame, recognizes it and stages a CaptureResult in currentPage and lastPage. Kind 3 shows that
 * staged result as an overlay or clears it, kind 4 clears the overlay after a recognition failure,
 * and kind 1 clears it once frames stop. Other kinds only invalidate the overlay view. Most shared
 * state of the owner is read and written while holding g.lock, and follow-up steps are posted as
 * new tasks to the owner's callbackHandler.
 */
package app.core;

import core.CaptureStats;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.SystemClock;

import app.match.Hint;
import app.match.TaskState;
import com.cymetia.recognition.prototype.CaptureService;

public final class CaptureTask implements Runnable {
    /**
     * Kinds 0 to 5 have their own branches in run. Any other value, such as the 6 posted by the
     * capture loop, falls into the default branch.
     */
    public final int kind;
    public final ProjectionCapture owner;

    public CaptureTask(ProjectionCapture g, int i) {
        this.kind = i;
        this.owner = g;
    }

    /**
     * Clears refreshPending, then claims the frame after pendingFrameId from frameBuffer and keeps
     * paused set while it works. Recognition then runs outside the lock, and the result is staged
     * for commitResult. The finally block runs on every exit, including the early returns inside
     * the try. It closes the handle and clears paused.
     */
    private final void captureFrame() {
        ProjectionCapture g = this.owner;
        long start = SystemClock.elapsedRealtime();
        FrameLease handle = null;
        try {
            CachedBitmap cachedBitmap;
            synchronized (g.lock) {
                // Cleared on entry, before any early return, so every run of this task resets the
                // flag even when it does no work.
                g.refreshPending = false;
                if (!g.canCapture() || g.suspended) {
                    return;
                }
                // A null handle means no frame can be claimed. The return still runs the finally
                // block, which clears paused and calls scheduleReconfirm.
                handle = g.frameBuffer.acquire(g.pendingFrameId);
                if (handle == null) {
                    return;
                }
                g.paused = true;
                cachedBitmap = (CachedBitmap) handle.getFrame();
                // The claimed frame's timestamp becomes the id passed to the next acquire.
                g.pendingFrameId = handle.timestamp;
                DownsampleSelector pageBuilder = g.pageBuilder;
                FrameInfo imageMatcher = cachedBitmap.source;
                ScreenFlowTracker tracker = g.hostBridge;
                // The preference is read again on every run so that a change takes effect on the
                // next frame.
                boolean grouped = new AssistantPreferences((CaptureService) tracker.owner).getFlag("price_ammo_group");
                FrameState regrouped;
                // A changed grouping setting invalidates the cached hints.
                if (pageBuilder.needsMapping != grouped) {
                    // When the setting flips, the pending session and cached matches are dropped.
                    // Any last result is re-mapped under the new setting. For example, if the flag
                    // turns true while lastResult is set, lastResult becomes mapItems(lastResult)
                    // and regrouped carries that value.
                    pageBuilder.needsMapping = grouped;
                    pageBuilder.pendingSession = null;
                    pageBuilder.lastMatches.clear();
                    FrameState lastHint = pageBuilder.lastResult;
                    if (lastHint != null) {
                        regrouped = pageBuilder.mapItems(lastHint);
                        pageBuilder.lastResult = regrouped;
                    } else {
                        regrouped = null;
                    }
                } else {
                    regrouped = null;
                }
                // The fresh cache result wins. regrouped is only used when refreshCache returns
                // null, and applyPendingResult gets null when both are null.
                FrameState hint = pageBuilder.refreshCache(imageMatcher);
                // A new detector for this frame is stored as the pending session. The not-stale
                // scene path, state 3 and all three catch blocks clear it again.
                pageBuilder.pendingSession = new PixelChangeDetector(imageMatcher);
                g.applyPendingResult(hint != null ? hint : regrouped);
            }
            // The lock has been released, so the checks and recognition below run without holding
            // g.lock.
            ScreenFlowTracker tracker = g.hostBridge;
            // If the host is inactive or the service is not capturing, the run ends here. The
            // finally block still releases the handle.
            boolean active = tracker.isActive() && ((CaptureService) tracker.owner).isCapturing();
            if (!active) {
                return;
            }
            Hint match = g.recognizeFrame(cachedBitmap);
            long sessionStart = g.startTime;
            // In state 1, an accepted scene only starts a first page when the session cache
            // reports the scene as stale for the current reset count and scope key. Otherwise the
            // pending session is dropped. Either way no CaptureResult is built.
            if (g.captureState == 1 && g.isAcceptedScene(match)) {
                if (g.sessionCache.isStale(g.pageTracker.resetCount, g.scopeKey, match.scene)) {
                    g.prepareFirstPage(cachedBitmap, match, start, sessionStart);
                    g.onFrame(cachedBitmap);
                    return;
                }
                synchronized (g.lock) {
                    g.pageBuilder.pendingSession = null;
                }
                return;
            }
            int mode = g.captureState;
            // State 3 discards the pending session and builds no result.
            if (mode == 3) {
                synchronized (g.lock) {
                    g.pageBuilder.pendingSession = null;
                }
                return;
            }
            if (mode == 2 && g.isAcceptedScene(match)) {
                g.reuseCachedPage(cachedBitmap, match.scene);
            }
            // Only state 2 with a non-null match runs inference. Every other case gets a
            // placeholder page sized like the frame, for example 1080x2400 for a 1080x2400 bitmap.
            InventorySnapshot guard = g.captureState == 2 && match != null
                    ? g.runInference(cachedBitmap, match, "screen_current_capture_guard_pending")
                    : ProjectionCapture.placeholderPage(cachedBitmap.bitmap.getWidth(), cachedBitmap.bitmap.getHeight());
            // Taken after inference, so the last duration passed to publishItemFlow covers only
            // result building and what follows it.
            long recognizeStart = SystemClock.elapsedRealtime();
            InventorySnapshot itemSnapshot;
            synchronized (g.lock) {
                // Checked again because capture may have been stopped while the lock was released.
                if (!g.canCapture()) {
                    return;
                }
                // The same result is stored as both lastPage and currentPage. commitResult later
                // consumes currentPage and shows it only while it is still identical to lastPage.
                CaptureResult result = g.buildResult(cachedBitmap, guard);
                g.lastPage = result;
                itemSnapshot = result.page;
                g.currentPage = result;
                g.scheduleRecheck();
            }
            // Publishing happens outside the lock. It reports the total time since start and the
            // time since recognizeStart.
            g.hostBridge.publishItemFlow(itemSnapshot, cachedBitmap.timestamp, sessionStart,
                    SystemClock.elapsedRealtime() - start,
                    SystemClock.elapsedRealtime() - recognizeStart);
        } catch (CacheConflictException e) {
            // A newer frame arrived while the title search was running.
            synchronized (g.lock) {
                g.pageBuilder.pendingSession = null;
            }
            long now = SystemClock.elapsedRealtime();
            CaptureStats diagnostics = CaptureService.stats;
            long newerAt = e.remoteVersion;
            // The three values are the search time, the gap between the source and newer frames,
            // and the newer frame's age. For example, lowerBound 1000, localVersion 990,
            // remoteVersion 1040 and now 1100 give 100, 50 and 60.
            diagnostics.recordFindResult(now - e.lowerBound, newerAt - e.localVersion, now - newerAt);
            diagnostics.trace.logEvent(now, "title_search_preempted", new Object[] {
                    "source_frame", e.localSequence,
                    "newer_frame", e.remoteSequence,
                    "source_to_newer_ms", e.remoteVersion - e.localVersion,
                    "search_ms", now - e.lowerBound,
                    "newer_frame_age_ms", now - e.remoteVersion,
                    "positive_probe_ms", e.upperBound,
                    "page_decision_committed", Boolean.FALSE,
                    "pipeline", "screen_item_flow"
            });
        } catch (QuietException e) {
            // This exception only drops the pending session. Cached results stay and no failure is
            // reported.
            synchronized (g.lock) {
                g.pageBuilder.pendingSession = null;
            }
        } catch (Exception | OutOfMemoryError e) {
            // Any other exception or out-of-memory error wipes the builder state, session cache
            // and both staged pages, so a later commitResult finds no result to show.
            synchronized (g.lock) {
                DownsampleSelector pageBuilder = g.pageBuilder;
                pageBuilder.pendingSession = null;
                pageBuilder.lastResult = null;
                pageBuilder.activeSession = null;
                pageBuilder.lastMatches.clear();
                g.sessionCache.reset();
                g.currentPage = null;
                g.lastPage = null;
            }
            // The page tracker is reset outside the lock, and its source and deadline are cleared
            // first.
            TaskState taskState = g.pageTracker;
            taskState.source = null;
            taskState.deadline = -1L;
            taskState.reset();
            g.sessionCache.reset();
            // Posts a kind 4 task, which reportFailure handles by clearing the overlay while
            // capture is still allowed.
            g.callbackHandler.post(new CaptureTask(g, 4));
            if (g.canCapture()) {
                // The event name ends with the exception's simple class name, for example
                // screen_recognition_IllegalStateException.
                g.hostBridge.recordEvent("screen_recognition_" + e.getClass().getSimpleName());
            }
        } finally {
            // handle is non-null only after a successful acquire, so only a claimed frame is
            // closed, and each claimed frame is closed exactly once.
            if (handle != null) {
                handle.close();
            }
            // paused is cleared under the lock on every exit path, before scheduleReconfirm runs.
            synchronized (g.lock) {
                g.paused = false;
                g.scheduleReconfirm();
            }
        }
    }

    /**
     * Runs entirely under g.lock. It consumes the staged result and either shows it, updates the
     * visible overlay in place, or clears the overlay, and then publishes the region.
     */
    private final void commitResult() {
        ProjectionCapture g = this.owner;
        synchronized (g.lock) {
            g.recheckPending = false;
            if (!g.canCapture() || g.suspended) {
                return;
            }
            CaptureResult result = g.currentPage;
            if (result == null) {
                return;
            }
            // currentPage is consumed before the lastPage check, so a superseded result is thrown
            // away rather than retried.
            g.currentPage = null;
            // Only the most recent recognition result is shown.
            if (result != g.lastPage) {
                return;
            }
            ScreenFlowTracker tracker = g.hostBridge;
            if (!(tracker.isActive() && ((CaptureService) tracker.owner).isCapturing())) {
                return;
            }
            // A page is only drawn when the host wants an overlay for it and it has items.
            // Otherwise control falls to the clearing branch below.
            if (g.hostBridge.shouldOverlay(result.page)
                    && !result.page.items.isEmpty()) {
                // If the same page is already visible and maskSet is empty, only sourceTimestamp
                // is refreshed. No commit id is used and previousPage stays as it was.
                if (g.previousPage != null && g.frameSource.visible
                        && ProjectionCapture.samePage(g.previousPage.page, result.page)
                        && g.frameSource.maskSet.isEmpty()) {
                    long capturedAt = result.frame.timestamp;
                    g.frameSource.sourceTimestamp = capturedAt;
                    return;
                }
                // An incremental result is first applied as a partial update against the overlay's
                // current frameId. If that fails, it falls through to a full show.
                if (result.incremental && g.previousPage != null) {
                    FrameSource overlay = g.frameSource;
                    if (overlay.applyPartialUpdate(result.page, overlay.frameId)) {
                        g.previousPage = result;
                        g.scheduleCapture();
                        return;
                    }
                }
                // Each full show takes the next commit id, for example 7 becomes 8. setSource,
                // showResult and publishRegion all receive that same id.
                long commitId = g.lastPublishedId + 1L;
                g.lastPublishedId = commitId;
                int[] pixels = result.frame.meta.readPixels();
                InventorySnapshot snapshot = result.page;
                g.scopeTracker.setSource(commitId, snapshot.version, snapshot.flags, pixels);
                g.frameSource.showResult(result.page, g.bounds, commitId,
                        result.frame.timestamp);
                g.previousPage = result;
                g.scheduleCapture();
                CachedBitmap frame = result.frame;
                g.hostBridge.publishRegion(snapshot, frame.timestamp, commitId, frame.source.stamp);
                return;
            }
            // The overlay is torn down only if it is visible. The region is published with commit
            // id -1 whether or not anything was cleared.
            if (g.frameSource.visible) {
                g.frameSource.clearOverlay("screen_page_or_items_changed");
                g.previousPage = null;
                g.scopeTracker.reset();
                g.scheduleCapture();
            }
            CachedBitmap frame = result.frame;
            g.hostBridge.publishRegion(result.page, frame.timestamp, -1L, frame.source.stamp);
        }
    }

    /**
     * Runs after a recognition failure in captureFrame. It clears the overlay and resets overlay
     * tracking only while capture is still allowed.
     */
    private final void reportFailure() {
        ProjectionCapture g = this.owner;
        synchronized (g.lock) {
            if (g.canCapture()) {
                g.frameSource.clearOverlay("screen_recognition_failed");
                g.previousPage = null;
                g.scopeTracker.reset();
                g.scheduleCapture();
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ProjectionCapture g = this.owner;
                // delay starts as the stage interval. Each path below adjusts it, and the finally
                // block passes it to scheduleDelayed. The early return when capture is not allowed
                // happens before the try, so it ends the loop without rescheduling.
                long delay = g.hostBridge.currentStage().intervalMs;
                synchronized (g.lock) {
                    if (!g.canCapture()) {
                        return;
                    }
                    Bitmap bitmap = null;
                    try {
                        try {
                            g.ensureCapturing();
                            long now = SystemClock.elapsedRealtime();
                            // The slow stage changes memory trimming, the back-off when no image
                            // is ready, reuse of the pixel buffer and write-back into the bitmap.
                            boolean slow = g.hostBridge.currentStage() == CaptureSpeed.SLOW;
                            FrozenSnapshot page = g.frameSource.getFrameResult();
                            // With no frame result, the loop suspends, reports a stall and retries
                            // in 20 ms.
                            if (page == null) {
                                g.suspended = true;
                                delay = 20L;
                                g.handleStall(now);
                                return;
                            }
                            long lastPageId = g.scheduledAt;
                            // A negative scheduledAt means no page has been seen yet. A different
                            // lastTimeMs means the page switched, which triggers the skip below.
                            if (lastPageId >= 0L && lastPageId != page.lastTimeMs) {
                                g.suspended = true;
                                g.restartRequested = true;
                            }
                            g.scheduledAt = page.lastTimeMs;
                            if (g.restartRequested) {
                                // Skip images rendered before the page switch and wait briefly.
                                Image image = g.imageReader.acquireLatestImage();
                                if (image != null) {
                                    // The image is closed if reading its timestamp throws, with
                                    // any close failure attached as suppressed, and the error is
                                    // rethrown. The normal path closes it just below.
                                    try {
                                        g.skippedTimestamp = Math.max(g.skippedTimestamp, image.getTimestamp());
                                    } catch (Throwable e) {
                                        try {
                                            image.close();
                                        } catch (Throwable suppressed) {
                                            e.addSuppressed(suppressed);
                                        }
                                        throw e;
                                    }
                                }
                                if (image != null) {
                                    image.close();
                                }
                                g.restartRequested = false;
                                // Capture resumes no sooner than 50 ms later, and a kind 5 task
                                // invalidates the overlay meanwhile.
                                g.nextCaptureAt = now + 50L;
                                g.callbackHandler.post(new CaptureTask(g, 5));
                                delay = 50L;
                                return;
                            }
                            long nextCaptureAt = g.nextCaptureAt;
                            // For example, if nextCaptureAt is 1050 and now is 1030, the loop
                            // waits another 20 ms.
                            if (now < nextCaptureAt) {
                                delay = nextCaptureAt - now;
                                return;
                            }
                            if (slow) {
                                g.trimMemory();
                            }
                            Image image = g.imageReader.acquireLatestImage();
                            long timestamp = 0L;
                            boolean fresh = false;
                            try {
                                // An image is used only if it is newer than both the skip mark and
                                // the last sampled image, so the same image is never converted
                                // twice.
                                if (image != null
                                        && image.getTimestamp() > Math.max(g.skippedTimestamp, g.lastSampleTime)) {
                                    g.ensureCapturing();
                                    timestamp = image.getTimestamp();
                                    g.lastSampleTime = timestamp;
                                    bitmap = g.frameQueue.toBitmap(image);
                                    fresh = true;
                                }
                            } catch (Throwable e) {
                                if (image != null) {
                                    try {
                                        image.close();
                                    } catch (Throwable suppressed) {
                                        e.addSuppressed(suppressed);
                                    }
                                }
                                throw e;
                            }
                            if (!fresh) {
                                // No new image yet: back off, and slow down further once frames stop arriving.
                                try {
                                    g.emptyImageChecks += 1L;
                                    if (slow) {
                                        // In the slow stage the wait shrinks as the three-second
                                        // mark nears. At 2500 ms since the last frame it is 500
                                        // ms, and at 2999 ms it is 1 ms. Past 3000 ms the clamp
                                        // would give 1, so the check below sets 1000 instead.
                                        delay = Math.max(1L, Math.min(1000L, 3000L - (now - g.lastFrameTime)));
                                    } else if (g.suspended) {
                                        delay = 20L;
                                    } else {
                                        delay = g.hostBridge.currentStage().intervalMs;
                                    }
                                    if (slow && now - g.lastFrameTime >= 3000L) {
                                        delay = 1000L;
                                    }
                                    // Invalidation is posted at most once per 100 ms, as a kind 6
                                    // task handled by the default branch.
                                    if (now - g.lastInvalidateAt >= 100L) {
                                        g.lastInvalidateAt = now;
                                        g.callbackHandler.post(new CaptureTask(g, 6));
                                    }
                                    g.handleStall(now);
                                } catch (Throwable e) {
                                    if (image != null) {
                                        try {
                                            image.close();
                                        } catch (Throwable suppressed) {
                                            e.addSuppressed(suppressed);
                                        }
                                    }
                                    throw e;
                                }
                                if (image != null) {
                                    image.close();
                                }
                                return;
                            }
                            // fresh implies a non-null image, and the image is no longer needed
                            // once converted to a bitmap.
                            image.close();
                            g.lastCaptureAt = now;
                            CaptureStats diagnostics = CaptureService.stats;
                            diagnostics.recordFrame(now, g.hostBridge.currentStage().intervalMs);
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // If the frame result changed since it was read, the frame is dropped
                            // and the unused bitmap is recycled in finally.
                            if (g.frameSource.revision != page.lastTimeMs) {
                                g.suspended = true;
                                delay = 20L;
                                return;
                            }
                            int[] pixels;
                            // Pixels are only extracted when the page has items. Otherwise scan
                            // stays null and the bitmap is stored as it is.
                            if (page.items.isEmpty()) {
                                pixels = null;
                            } else if (slow) {
                                // Slow captures reuse one pixel buffer.
                                int[] buffer = g.cachedPixels;
                                // The buffer is reallocated when it is missing or the frame size
                                // changed. A 1080x2400 frame needs 2,592,000 ints.
                                if (buffer == null || buffer.length != width * height) {
                                    g.cachedPixels = new int[width * height];
                                }
                                pixels = g.cachedPixels;
                            } else {
                                pixels = new int[width * height];
                            }
                            if (pixels != null) {
                                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                            }
                            FrameSample scan;
                            if (pixels == null) {
                                scan = null;
                            } else {
                                scan = g.scopeTracker.compose(pixels, width, height, page.firstTimeMs, timestamp,
                                        page.items, page.keys, slow);
                            }
                            // A stale scan drops this frame and retries after 20 ms.
                            if (scan != null && scan.stale) {
                                delay = 20L;
                                return;
                            }
                            diagnostics.addItemCount(scan == null ? 0 : scan.frameCount);
                            // A scan whose ids differ from the page keys suspends the loop and
                            // posts a follow-up task, but this frame is still stored.
                            if (scan != null && !scan.ids.equals(page.keys)) {
                                g.suspended = true;
                                g.callbackHandler.post(new BackgroundTask2(g, page, scan, 6));
                            }
                            // A scan without pixels drops the frame and retries after 20 ms.
                            if (scan != null && scan.pixels == null) {
                                g.suspended = true;
                                delay = 20L;
                                return;
                            }
                            if (slow && scan != null) {
                                // The cached buffer is detached after each slow scan, so the next
                                // slow capture allocates a fresh one at the check above.
                                g.cachedPixels = null;
                                boolean reused = scan.sampleStep > 0 && bitmap.isMutable();
                                if (scan.sampleStep > 0) {
                                    if (bitmap.isMutable()) {
                                        bitmap.setPixels(scan.pixels, 0, width, 0, 0, width, height);
                                    } else {
                                        bitmap.recycle();
                                        bitmap = Bitmap.createBitmap(scan.pixels, width, height,
                                                Bitmap.Config.ARGB_8888);
                                    }
                                }
                                // The avoided copy is four bytes per pixel, for example 1080 x
                                // 2400 x 4 = 10,368,000 bytes.
                                long avoided = scan.sampleStep > 0 ? height * (width * 4L) : 0L;
                                diagnostics.trace.logEvent(now, "slow_capture_copy", new Object[] {
                                        "avoided_array_copy_bytes", avoided,
                                        "reused_bitmap", reused,
                                        "image_ready_wakeups", g.lastDeliveredTime,
                                        "empty_image_checks", g.emptyImageChecks
                                });
                            }
                            Bitmap frameBitmap;
                            // If the scan kept the extracted array, the bitmap already holds those
                            // pixels and becomes the frame. bitmap is then nulled so finally does
                            // not recycle it. Otherwise a new bitmap is built from the scan
                            // pixels, and the old one is recycled in finally.
                            if (scan != null) {
                                int[] scanned = scan.pixels;
                                if (scanned != pixels) {
                                    frameBitmap = Bitmap.createBitmap(scanned, width, height, Bitmap.Config.ARGB_8888);
                                } else {
                                    frameBitmap = bitmap;
                                    bitmap = null;
                                }
                            } else {
                                frameBitmap = bitmap;
                                bitmap = null;
                            }
                            // Frame ids increase by one per stored frame, and insertFrame keys the
                            // buffer by that id.
                            long frameId = g.lastCaptureId + 1L;
                            g.lastCaptureId = frameId;
                            ProcessingParams params = new ProcessingParams(g.scopeKey, width, height,
                                    g.projectionId, g.profileForceFullEvery);
                            PlayerProfileHelper frameData = new PlayerProfileHelper(frameBitmap,
                                    scan == null ? null : scan.pixels);
                            FrameInfo matcher = frameData.sampleFrame(frameId, params);
                            CachedBitmap cachedBitmap = new CachedBitmap(frameBitmap, frameData, now, matcher);
                            g.frameBuffer.insertFrame(frameId, cachedBitmap);
                            g.lastFrameTime = now;
                            g.awaitingFrame = false;
                            // suspended stays set only when the scan ids still differ from the
                            // page keys.
                            g.suspended = scan != null && !scan.ids.equals(page.keys);
                            g.applyPendingResult(g.pageBuilder.refreshCache(matcher));
                            diagnostics.markCaptured(width, height, now);
                            diagnostics.trace.logFrame(now, SystemClock.elapsedRealtime(), width, height, frameId);
                            g.scheduleRecheck();
                            g.scheduleReconfirm();
                            // Unless suspended, the next tick keeps the stage interval by
                            // subtracting this tick's work time. For example, an interval of 200
                            // ms with 35 ms of work gives 165 ms.
                            delay = g.suspended ? 20L
                                    : Math.max(0L, g.hostBridge.currentStage().intervalMs
                                            - (SystemClock.elapsedRealtime() - g.lastCaptureAt));
                            return;
                        } catch (RuntimeException | OutOfMemoryError e) {
                            g.hostBridge.recordEvent("screen_capture_".concat(e.getClass().getSimpleName()));
                            g.handleStall(SystemClock.elapsedRealtime());
                            delay = 100L;
                        }
                    } finally {
                        // Any bitmap not handed to a CachedBitmap is recycled here.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        g.scheduleDelayed(delay);
                    }
                }
                return;
            }
            case 1: {
                // Hide the overlay when no frame has been captured for three seconds.
                ProjectionCapture g = this.owner;
                synchronized (g.lock) {
                    if (g.canCapture()) {
                        long now = SystemClock.elapsedRealtime();
                        if (now - g.lastFrameTime >= 3000L) {
                            g.frameSource.clearOverlay("screen_capture_unavailable");
                            g.previousPage = null;
                            g.scopeTracker.reset();
                            g.scheduleCapture();
                        }
                    }
                }
                return;
            }
            case 2:
                this.captureFrame();
                return;
            case 3:
                this.commitResult();
                return;
            case 4:
                this.reportFailure();
                return;
            case 5: {
                ProjectionCapture g = this.owner;
                // The view is invalidated only when the overlay is visible and added, and this is
                // done without taking g.lock.
                if (g.hostBridge.isActive()) {
                    FrameSource overlay = g.frameSource;
                    if (overlay.visible && overlay.overlayAdded) {
                        overlay.overlayView.invalidate();
                    }
                }
                return;
            }
            default: {
                ProjectionCapture g = this.owner;
                if (g.hostBridge.isActive()) {
                    FrameSource overlay = g.frameSource;
                    // Reached by kind 6 tasks from the capture loop. It behaves the same as kind
                    // 5.
                    if (overlay.visible && overlay.overlayAdded) {
                        overlay.overlayView.invalidate();
                    }
                }
                return;
            }
        }
    }
}
