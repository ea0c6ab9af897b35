package app.core;

import core.CaptureStats;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.SystemClock;

import app.match.RegionMatch;
import app.match.TaskState;
import app.result.CaptureResult;
import com.cymetia.recognition.prototype.CaptureService;

public final class CaptureTask implements Runnable {
    public final int kind;
    public final ProjectionCapture owner;

    public CaptureTask(ProjectionCapture g, int i) {
        this.kind = i;
        this.owner = g;
    }

    private final void captureFrame() {
        ProjectionCapture g = this.owner;
        long start = SystemClock.elapsedRealtime();
        FrameLease handle = null;
        try {
            CachedBitmap cachedBitmap;
            synchronized (g.lock) {
                // Cleared first, so that scheduleProcessing in the finally block can queue another
                // run for frames that arrive meanwhile.
                g.processScheduled = false;
                if (!g.isRunning() || g.unstable) {
                    return;
                }
                // Only a frame newer than the last processed key is taken, so each queued frame is
                // processed at most once.
                handle = g.frameQueue.takeAfter(g.lastFrameKey);
                if (handle == null) {
                    return;
                }
                g.processing = true;
                cachedBitmap = (CachedBitmap) handle.value();
                g.lastFrameKey = handle.key;
                PageBuilder pageBuilder = g.pageBuilder;
                FrameInfo imageMatcher = cachedBitmap.matcher;
                ScreenFlowTracker tracker = g.flowTracker;
                // The grouping setting is read on every frame, so a change takes effect on the
                // next processed frame.
                boolean grouped = new PrefsHelper((CaptureService) tracker.service).isEnabled("price_ammo_group");
                PageHint regrouped;
                // A changed grouping setting invalidates the cached hints.
                if (pageBuilder.grouped != grouped) {
                    pageBuilder.grouped = grouped;
                    pageBuilder.changeDetector = null;
                    pageBuilder.hintCache.clear();
                    PageHint lastHint = pageBuilder.lastHint;
                    if (lastHint != null) {
                        regrouped = pageBuilder.regroup(lastHint);
                        pageBuilder.lastHint = regrouped;
                    } else {
                        regrouped = null;
                    }
                } else {
                    regrouped = null;
                }
                PageHint hint = pageBuilder.hintFor(imageMatcher);
                // Every early exit below resets this detector to null, so it survives only when
                // processing goes on past the matching steps.
                pageBuilder.changeDetector = new PixelChangeDetector(imageMatcher);
                // The regrouped previous hint is used only when no hint exists for this frame.
                g.applyHint(hint != null ? hint : regrouped);
            }
            ScreenFlowTracker tracker = g.flowTracker;
            boolean active = tracker.isActive() && ((CaptureService) tracker.service).isCapturing();
            if (!active) {
                return;
            }
            RegionMatch match = g.matchTitle(cachedBitmap);
            long sessionStart = g.sessionStart;
            if (g.mode == 1 && g.hasRegion(match)) {
                // Mode 1 commits directly only when the decision guard confirms the region.
                // Otherwise the frame is dropped with no recognition.
                if (g.decisionGuard.confirm(g.taskState.target, g.profileKey, match.region)) {
                    g.commitFast(cachedBitmap, match, start, sessionStart);
                    g.releaseFrame(cachedBitmap);
                    return;
                }
                synchronized (g.lock) {
                    g.pageBuilder.changeDetector = null;
                }
                return;
            }
            int mode = g.mode;
            if (mode == 3) {
                synchronized (g.lock) {
                    g.pageBuilder.changeDetector = null;
                }
                return;
            }
            if (mode == 2 && g.hasRegion(match)) {
                g.markGuard(cachedBitmap, match.region);
            }
            ItemSnapshot guard = g.mode == 2 && match != null
                    ? g.guardSnapshot(cachedBitmap, match, "screen_current_capture_guard_pending")
                    : ProjectionCapture.blankSnapshot(cachedBitmap.bitmap.getWidth(), cachedBitmap.bitmap.getHeight());
            long recognizeStart = SystemClock.elapsedRealtime();
            ItemSnapshot itemSnapshot;
            synchronized (g.lock) {
                // Title matching ran outside the lock, so the running state is checked again
                // before results are stored.
                if (!g.isRunning()) {
                    return;
                }
                CaptureResult result = g.recognize(cachedBitmap, guard);
                g.latestResult = result;
                itemSnapshot = (ItemSnapshot) result.snapshot;
                // pendingResult and latestResult point to the same object. commitResult compares
                // them by identity to drop a result that a newer one has replaced.
                g.pendingResult = result;
                g.postCommit();
            }
            g.flowTracker.onFrameRecognized(itemSnapshot, cachedBitmap.capturedAt, sessionStart,
                    SystemClock.elapsedRealtime() - start,
                    SystemClock.elapsedRealtime() - recognizeStart);
        } catch (CacheConflictException e) {
            // A newer frame arrived while the title search was running.
            synchronized (g.lock) {
                g.pageBuilder.changeDetector = null;
            }
            long now = SystemClock.elapsedRealtime();
            CaptureStats diagnostics = CaptureService.stats;
            long newerAt = e.newerAt;
            diagnostics.recordPreemption(now - e.searchStartedAt, newerAt - e.sourceAt, now - newerAt);
            diagnostics.journal.log(now, "title_search_preempted", new Object[] {
                    "source_frame", e.sourceFrame,
                    "newer_frame", e.newerFrame,
                    "source_to_newer_ms", e.newerAt - e.sourceAt,
                    "search_ms", now - e.searchStartedAt,
                    "newer_frame_age_ms", now - e.newerAt,
                    "positive_probe_ms", e.positiveProbeMs,
                    "page_decision_committed", Boolean.FALSE,
                    "pipeline", "screen_item_flow"
            });
        } catch (QuietException e) {
            synchronized (g.lock) {
                g.pageBuilder.changeDetector = null;
            }
        } catch (Exception | OutOfMemoryError e) {
            synchronized (g.lock) {
                PageBuilder pageBuilder = g.pageBuilder;
                pageBuilder.changeDetector = null;
                pageBuilder.lastHint = null;
                pageBuilder.guardHint = null;
                pageBuilder.hintCache.clear();
                g.decisionGuard.clear();
                g.pendingResult = null;
                g.latestResult = null;
            }
            TaskState taskState = g.taskState;
            taskState.candidate = null;
            taskState.candidateSince = -1L;
            taskState.notifyChanged();
            g.searchState.reset();
            g.handler.post(new CaptureTask(g, 4));
            if (g.isRunning()) {
                g.flowTracker.reportError("screen_recognition_" + e.getClass().getSimpleName());
            }
        } finally {
            if (handle != null) {
                handle.close();
            }
            // Clearing processing and rescheduling always happens, even on failure, so the next
            // queued frame is not stranded.
            synchronized (g.lock) {
                g.processing = false;
                g.scheduleProcessing();
            }
        }
    }

    private final void commitResult() {
        ProjectionCapture g = this.owner;
        synchronized (g.lock) {
            g.commitScheduled = false;
            if (!g.isRunning() || g.unstable) {
                return;
            }
            CaptureResult result = g.pendingResult;
            if (result == null) {
                return;
            }
            g.pendingResult = null;
            // Only the most recent recognition result is shown.
            if (result != g.latestResult) {
                return;
            }
            ScreenFlowTracker tracker = g.flowTracker;
            if (!(tracker.isActive() && ((CaptureService) tracker.service).isCapturing())) {
                return;
            }
            if (g.flowTracker.accepts((ItemSnapshot) result.snapshot)
                    && !((ItemSnapshot) result.snapshot).items.isEmpty()) {
                // Identical items on a shown overlay with no running animations are not redrawn.
                // Only the unchanged capture time is recorded.
                if (g.shownResult != null && g.overlay.shown
                        && ProjectionCapture.sameItems((ItemSnapshot) g.shownResult.snapshot, (ItemSnapshot) result.snapshot)
                        && g.overlay.pendingAnimations.isEmpty()) {
                    long capturedAt = ((CachedBitmap) result.frame).capturedAt;
                    ((CaptureService) g.flowTracker.service).screenSettings.markUnchanged(capturedAt,
                            SystemClock.elapsedRealtime());
                    return;
                }
                if (result.incremental && g.shownResult != null) {
                    FrameSource overlay = g.overlay;
                    // An incremental result is applied in place when the overlay accepts it.
                    // Otherwise it falls through to a full show.
                    if (overlay.updateInPlace((ItemSnapshot) result.snapshot, overlay.displayOptions)) {
                        g.shownResult = result;
                        g.refreshOverlay();
                        return;
                    }
                }
                // The commit id is incremented before use, so the pixel processor, the overlay and
                // the tracker all share the same id for this result.
                long commitId = g.commitCount + 1L;
                g.commitCount = commitId;
                int[] pixels = ((CachedBitmap) result.frame).frameData.pixels();
                ItemSnapshot snapshot = (ItemSnapshot) result.snapshot;
                g.pixelProcessor.remember(commitId, snapshot.layout, snapshot.slots, pixels);
                g.overlay.show((ItemSnapshot) result.snapshot, g.displayOptions, commitId,
                        ((CachedBitmap) result.frame).capturedAt);
                g.shownResult = result;
                g.refreshOverlay();
                CachedBitmap frame = (CachedBitmap) result.frame;
                g.flowTracker.onPageResult(snapshot, frame.capturedAt, commitId, frame.matcher.key);
                return;
            }
            // Rejected or empty results hide the overlay. The tracker still hears about them, with
            // a commit id of -1.
            if (g.overlay.shown) {
                g.overlay.dismiss("screen_page_or_items_changed");
                g.shownResult = null;
                g.pixelProcessor.reset();
                g.refreshOverlay();
            }
            CachedBitmap frame = (CachedBitmap) result.frame;
            g.flowTracker.onPageResult((ItemSnapshot) result.snapshot, frame.capturedAt, -1L, frame.matcher.key);
        }
    }

    private final void reportFailure() {
        ProjectionCapture g = this.owner;
        synchronized (g.lock) {
            if (g.isRunning()) {
                g.overlay.dismiss("screen_recognition_failed");
                g.shownResult = null;
                g.pixelProcessor.reset();
                g.refreshOverlay();
            }
        }
    }

    @Override
    public final void run() {
        // Kind selects the job: 0 is the capture loop, 1 the no-frame timeout, 2 frame processing,
        // 3 commit, 4 failure handling, and 5 and any other value redraw the overlay view.
        switch (this.kind) {
            case 0: {
                ProjectionCapture g = this.owner;
                long delay = g.flowTracker.speed().intervalMs;
                synchronized (g.lock) {
                    if (!g.isRunning()) {
                        return;
                    }
                    Bitmap bitmap = null;
                    try {
                        try {
                            g.ensureCapturing();
                            long now = SystemClock.elapsedRealtime();
                            boolean slow = g.flowTracker.speed() == CaptureSpeed.SLOW;
                            FrozenSnapshot page = g.overlay.currentPage();
                            // Without a current page, the loop retries in 20 ms and marks the page
                            // unstable.
                            if (page == null) {
                                g.unstable = true;
                                delay = 20L;
                                g.noteIdle(now);
                                return;
                            }
                            long lastPageId = g.lastPageId;
                            // A negative lastPageId means no page was seen yet, so the first page
                            // never counts as a change.
                            if (lastPageId >= 0L && lastPageId != page.id) {
                                g.unstable = true;
                                g.pageChanged = true;
                            }
                            g.lastPageId = page.id;
                            if (g.pageChanged) {
                                // Skip images rendered before the page switch and wait briefly.
                                Image image = g.imageReader.acquireLatestImage();
                                if (image != null) {
                                    try {
                                        // The drained image belongs to the old page. Its timestamp
                                        // becomes the floor, so only images strictly newer than it
                                        // are accepted below.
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
                                g.pageChanged = false;
                                // Capture is held off for 50 ms after a page switch.
                                g.nextCaptureAt = now + 50L;
                                g.handler.post(new CaptureTask(g, 5));
                                delay = 50L;
                                return;
                            }
                            long nextCaptureAt = g.nextCaptureAt;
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
                                if (image != null
                                        && image.getTimestamp() > Math.max(g.skippedTimestamp, g.lastTimestamp)) {
                                    g.ensureCapturing();
                                    timestamp = image.getTimestamp();
                                    g.lastTimestamp = timestamp;
                                    bitmap = g.imageConverter.toBitmap(image);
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
                                        // Slow mode waits out the rest of a 3000 ms window, capped
                                        // at 1000 ms. For example, 2500 ms since the last frame
                                        // gives 500, 200 ms gives 1000, and 2999 ms gives 1.
                                        delay = Math.max(1L, Math.min(1000L, 3000L - (now - g.lastFrameAt)));
                                    } else if (g.unstable) {
                                        delay = 20L;
                                    } else {
                                        delay = g.flowTracker.speed().intervalMs;
                                    }
                                    // At 3000 ms or more, the formula above would clamp to 1 ms,
                                    // so this resets the wait to a steady 1000 ms poll.
                                    if (slow && now - g.lastFrameAt >= 3000L) {
                                        delay = 1000L;
                                    }
                                    // Overlay redraw requests while idle are limited to one per
                                    // 100 ms.
                                    if (now - g.lastInvalidateAt >= 100L) {
                                        g.lastInvalidateAt = now;
                                        g.handler.post(new CaptureTask(g, 6));
                                    }
                                    g.noteIdle(now);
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
                            image.close();
                            g.lastCaptureAt = now;
                            CaptureStats diagnostics = CaptureService.stats;
                            diagnostics.recordCapture(now, g.flowTracker.speed().intervalMs);
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // The overlay moved to another page while the image was converted, so
                            // this frame is discarded.
                            if (g.overlay.pageId != page.id) {
                                g.unstable = true;
                                delay = 20L;
                                return;
                            }
                            int[] pixels;
                            // Pages without regions skip the pixel copy and scan entirely.
                            if (page.regions.isEmpty()) {
                                pixels = null;
                            } else if (slow) {
                                // Slow captures reuse one pixel buffer.
                                int[] buffer = g.pixelBuffer;
                                // The buffer is reallocated whenever the frame size changes. For
                                // example, 1080 x 2400 needs 2,592,000 ints.
                                if (buffer == null || buffer.length != width * height) {
                                    g.pixelBuffer = new int[width * height];
                                }
                                pixels = g.pixelBuffer;
                            } else {
                                pixels = new int[width * height];
                            }
                            if (pixels != null) {
                                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                            }
                            ScanResult scan;
                            if (pixels == null) {
                                scan = null;
                            } else {
                                scan = g.pixelProcessor.scan(pixels, width, height, page.bounds, timestamp,
                                        page.regions, page.state, slow);
                            }
                            // An aborted scan drops this frame and retries after 20 ms.
                            if (scan != null && scan.aborted) {
                                delay = 20L;
                                return;
                            }
                            diagnostics.recordRegions(scan == null ? 0 : scan.scannedRegions);
                            if (scan != null && !scan.state.equals(page.state)) {
                                g.unstable = true;
                                g.handler.post(new BackgroundTask2(g, page, scan, 6));
                            }
                            // A scan with no output pixels cannot build a frame, so capture
                            // retries after 20 ms as unstable.
                            if (scan != null && scan.pixels == null) {
                                g.unstable = true;
                                delay = 20L;
                                return;
                            }
                            if (slow && scan != null) {
                                // The shared buffer is dropped because scan.pixels may be that
                                // same array, and it is kept by the frame data. The next slow
                                // capture then allocates a fresh one.
                                g.pixelBuffer = null;
                                boolean reused = scan.patchedRegions > 0 && bitmap.isMutable();
                                if (scan.patchedRegions > 0) {
                                    if (bitmap.isMutable()) {
                                        // A mutable bitmap takes the patched pixels directly. An
                                        // immutable one is replaced with a copy.
                                        bitmap.setPixels(scan.pixels, 0, width, 0, 0, width, height);
                                    } else {
                                        bitmap.recycle();
                                        bitmap = Bitmap.createBitmap(scan.pixels, width, height,
                                                Bitmap.Config.ARGB_8888);
                                    }
                                }
                                // The long factor keeps the byte count from overflowing int. For
                                // example, 1080 x 2400 x 4 = 10,368,000 bytes.
                                long avoided = scan.patchedRegions > 0 ? height * (width * 4L) : 0L;
                                diagnostics.journal.log(now, "slow_capture_copy", new Object[] {
                                        "avoided_array_copy_bytes", avoided,
                                        "reused_bitmap", reused,
                                        "image_ready_wakeups", g.imageReadyWakeups,
                                        "empty_image_checks", g.emptyImageChecks
                                });
                            }
                            Bitmap frameBitmap;
                            if (scan != null) {
                                int[] scanned = scan.pixels;
                                // A scan that returned its own array needs a new bitmap. Otherwise
                                // the captured bitmap moves into the frame, and nulling it stops
                                // the finally block from recycling it.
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
                            long frameId = g.frameCounter + 1L;
                            g.frameCounter = frameId;
                            ProcessingParams params = new ProcessingParams(g.profileKey, width, height,
                                    g.profileExtraCacheCap, g.profileForceFullEvery);
                            PlayerProfileHelper frameData = new PlayerProfileHelper(frameBitmap,
                                    scan == null ? null : scan.pixels);
                            FrameInfo matcher = frameData.buildMatcher(frameId, params);
                            CachedBitmap cachedBitmap = new CachedBitmap(frameBitmap, frameData, now, matcher);
                            g.frameQueue.put(frameId, cachedBitmap);
                            g.lastFrameAt = now;
                            g.awaitingFrame = false;
                            // The page stays unstable only when the scan reported a state
                            // different from the page's.
                            g.unstable = scan != null && !scan.state.equals(page.state);
                            g.applyHint(g.pageBuilder.hintFor(matcher));
                            diagnostics.recordFrameSize(width, height, now);
                            diagnostics.journal.logFrame(now, SystemClock.elapsedRealtime(), width, height, frameId);
                            g.postCommit();
                            g.scheduleProcessing();
                            // The next capture aims at one interval after this capture started.
                            // For example, a 200 ms interval with 70 ms spent here waits 130 ms.
                            // Unstable pages retry after 20 ms.
                            delay = g.unstable ? 20L
                                    : Math.max(0L, g.flowTracker.speed().intervalMs
                                            - (SystemClock.elapsedRealtime() - g.lastCaptureAt));
                            return;
                        } catch (RuntimeException | OutOfMemoryError e) {
                            g.flowTracker.reportError("screen_capture_".concat(e.getClass().getSimpleName()));
                            g.noteIdle(SystemClock.elapsedRealtime());
                            delay = 100L;
                        }
                    } finally {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        // This finally block always runs, including after the early returns above,
                        // so every branch leaves the capture loop rescheduled. The value of delay
                        // at that moment picks the wait. Any bitmap still referenced here was not
                        // handed to a frame and is recycled.
                        g.scheduleCapture(delay);
                    }
                }
                return;
            }
            case 1: {
                // Hide the overlay when no frame has been captured for three seconds.
                ProjectionCapture g = this.owner;
                synchronized (g.lock) {
                    if (g.isRunning()) {
                        long now = SystemClock.elapsedRealtime();
                        // The overlay is hidden once no frame has been captured for 3000 ms or
                        // more.
                        if (now - g.lastFrameAt >= 3000L) {
                            g.overlay.dismiss("screen_capture_unavailable");
                            g.shownResult = null;
                            g.pixelProcessor.reset();
                            g.refreshOverlay();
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
                if (g.flowTracker.isActive()) {
                    FrameSource overlay = g.overlay;
                    if (overlay.shown && overlay.attached) {
                        overlay.view.invalidate();
                    }
                }
                return;
            }
            default: {
                ProjectionCapture g = this.owner;
                if (g.flowTracker.isActive()) {
                    FrameSource overlay = g.overlay;
                    if (overlay.shown && overlay.attached) {
                        overlay.view.invalidate();
                    }
                }
                return;
            }
        }
    }
}
