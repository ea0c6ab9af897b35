/*
 * Holds an owner whose type depends on the constructor, plus a generation number. With a
 * CaptureService owner it tells whether a capture cycle is still current and publishes page
 * timings, overlay decisions and failure counts into the shared static CaptureStats. With the
 * digits constructor the owner is a queue of up to 16 digits read back by queuedValues. Methods
 * cast owner to the type they need, so calling one on a tracker built with another owner throws
 * ClassCastException.
 */
package app.core;

import android.content.Context;
import android.os.SystemClock;

import com.cymetia.recognition.prototype.CaptureService;

import check.Checks;
import data.Source;
import part.Part;

import core.CaptureStats;
import core.Tracked;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class ScreenFlowTracker {
    /**
     * Typed Object because it holds a Source, an ArrayDeque of digits, a Part array or a
     * CaptureService, depending on the constructor.
     */
    public final Object owner;
    /**
     * For capture trackers, the service epoch this tracker was created under; isActive fails once
     * the epoch moves on.
     */
    public int generation;

    public ScreenFlowTracker(Source owner, int generation) {
        Checks.notNull(owner);
        this.owner = owner;
        this.generation = generation;
    }

    /**
     * Digits outside 0–9 are skipped and at most 16 are kept; generation falls back to 0 when
     * value is outside 0–9, and values 0, 4, 5 and 9 empty the queue. E.g. value 3 with {1, 12, 7}
     * keeps [1, 7].
     */
    public ScreenFlowTracker(int value, int[] values) {
        this.owner = new ArrayDeque<>();
        this.generation = value >= 0 && value <= 9 ? value : 0;
        for (int digit : values) {
            if (digit >= 0 && digit <= 9 && ((ArrayDeque) this.owner).size() < 16) {
                ((ArrayDeque) this.owner).addLast(digit);
            }
        }
        if (clearsQueue(value)) {
            ((ArrayDeque) this.owner).clear();
        }
    }

    public ScreenFlowTracker(int generation, Part[] owner) {
        this.generation = generation;
        this.owner = owner;
    }

    public ScreenFlowTracker(CaptureService owner, int generation) {
        this.owner = owner;
        this.generation = generation;
    }

    public static boolean clearsQueue(int value) {
        return value == 0 || value == 4 || value == 5 || value == 9;
    }

    /**
     * Work started before a visibility change or restart turns stale because the epoch no longer
     * equals generation; all five conditions must hold.
     */
    public boolean isActive() {
        return !((CaptureService)this.owner).destroyed && !CaptureService.paused && CaptureService.running && ((CaptureService)this.owner).captureContentVisible && ((CaptureService)this.owner).epoch.get() == this.generation;
    }

    /**
     * Overlay needs the overlay preference (default on) and either an in-match page or a warehouse
     * page with the warehouse preference (default off); since && binds tighter than ||,
     * "pc_in_match" alone passes the inner test.
     */
    public boolean shouldOverlay(InventorySnapshot page) {
        Context context = (CaptureService)this.owner;
        if (context.getSharedPreferences("capture_preferences", 0).getBoolean("overlay_enabled", true)) {
            String mode = page.mode;
            if ("pc_in_match".equals(mode) || ApiUtil.isWarehousePage(mode) && context.getSharedPreferences("capture_preferences", 0).getBoolean("warehouse_enabled", false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the result when the tracker is stale; otherwise counts a cycle and a frame, records
     * the scene, and writes a timing summary to the diagnostics log, the bounded item-event list,
     * the trace and writeCaptureState.
     */
    public void publishItemFlow(InventorySnapshot page, long sampledAt, long admittedAt, long lagMs, long pollMs) {
        if (!this.isActive()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Both callers pass the time the page was admitted; the page time is measured from it.
        long pipelineMs = now - admittedAt;
        CaptureService capture = (CaptureService)this.owner;
        capture.cycleCount = capture.cycleCount + 1L;
        capture.capturedFrames = capture.capturedFrames + 1L;
        capture.pageCheckMs = pipelineMs;
        ((CaptureService)this.owner).sceneMode = page.enabled ? page.mode : null;
        CaptureSpeed speed = this.currentStage();
        CaptureStats diagnostics = CaptureService.stats;
        String label = speed.label;
        // CaptureService.stats is static and shared, so each update to it is made under its lock.
        synchronized (diagnostics) {
            diagnostics.calibrationLevel = label.concat("；复用130识别流程；每轮最多41个新身份；首屏提前计算，确认后显示");
        }
        // sourceAge spans from sampling to now, pipelineMs only from admission; e.g. sampled 1000,
        // admitted 1040, now 1100 give 100 and 60.
        long sourceAge = now - sampledAt;
        // The page's lastSeen, lastUpdate and expiresAt values are reported as the locate, layout
        // and classify durations.
        long locateMs = page.lastSeen;
        long layoutMs = page.lastUpdate;
        long classifyMs = page.expiresAt;
        int thermalLevel = ((CaptureService)this.owner).thermalStatus;
        long intervalMs = speed.intervalMs;
        int missingCount = page.missingCount;
        int pageSize = page.pageSize;
        int pageIndex = page.pageIndex;
        boolean enabled = page.enabled;
        synchronized (diagnostics) {
            diagnostics.lastValidPeriod = "总耗时=" + sourceAge + " ms；截图等待=0 ms；页面=" + pipelineMs + " ms；定位=" + locateMs + " ms；布局=" + layoutMs + " ms；分类=" + classifyMs + " ms；复核=" + pollMs + " ms；界面排队=0 ms；温控等级=" + thermalLevel + "；目标采集间隔=" + intervalMs + " ms；待处理=" + missingCount + "；身份复用=" + pageSize + "；新分类=" + pageIndex + "；续处理=屏幕独立采集；130识别流程；首屏提前计算";
            diagnostics.logEvent(now, "有效游戏周期：" + diagnostics.lastValidPeriod);
            if (enabled) {
                // itemEvents is capped at 24 entries by dropping the oldest before each append.
                if (diagnostics.itemEvents.size() >= 24) {
                    diagnostics.itemEvents.removeFirst();
                }
                diagnostics.itemEvents.addLast(new Tracked(now, "物品处理周期：" + diagnostics.lastValidPeriod));
            }
        }
        diagnostics.trace.logEvent(now, "screen_flow_result", "source_age_ms", sourceAge, "page_ms", pipelineMs, "processing_ms", lagMs, "labels", page.items.size(), "guard_ms", pollMs);
        CaptureService.writeClassificationDiagnostic((CaptureService)this.owner, page, lagMs);
        ((CaptureService)this.owner).writeCaptureState("screen_item_flow");
    }

    /**
     * Returns the queued digits in insertion order; only valid for trackers built with the digits
     * constructor.
     */
    public int[] queuedValues() {
        ArrayDeque queue = (ArrayDeque)this.owner;
        int[] values = new int[queue.size()];
        Iterator iterator = queue.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            values[index] = (Integer) iterator.next();
            index++;
        }
        return values;
    }

    /**
     * Publishes only non-empty pages that pass shouldOverlay: records the source time and its age,
     * stamps first-publish times on matching trace spans, then updates stats and status text. Any
     * other page clears pending state and records a zero-label publish.
     */
    public void publishRegion(InventorySnapshot page, long accepted, long pipelineMs, long lagMs) {
        long now = SystemClock.elapsedRealtime();
        if (!page.items.isEmpty() && this.shouldOverlay(page)) {
            ((CaptureService)this.owner).publishedSourceMs = accepted;
            ((CaptureService)this.owner).publishSourceAgeMs = now - accepted;
            CaptureStats diagnostics = CaptureService.stats;
            SessionTimingJournal trace = diagnostics.trace;
            int size = page.items.size();
            String mode = page.mode;
            // trace is locked while spans are read and stamped; one call can stamp both the
            // current span and the first-title span.
            synchronized (trace) {
                SampleRecord current = trace.currentSession;
                if (current != null && SessionTimingJournal.isAcceptedScene(mode, current.category)) {
                    SampleRecord span = trace.currentSession;
                    // minValue (the first publish time) below 0 means unset. It is set once per span, and only for
                    // frames at or after the span's start generation.
                    if (accepted >= span.timestamp && span.minValue < 0L && size > 0) {
                        span.minValue = now;
                    }
                }
                // The first-title span is stamped only for in-match pages, independently of the
                // current-session scene check.
                if (trace.firstTitleSession != null && "pc_in_match".equals(mode)) {
                    SampleRecord span = trace.firstTitleSession;
                    if (accepted >= span.timestamp && span.minValue < 0L && size > 0) {
                        span.minValue = now;
                    }
                }
                trace.logEvent(now, "published", "generation", pipelineMs, "pipeline", lagMs, "frame_session_ms", trace.sessionMs(accepted), "labels", size);
            }
            diagnostics.onPublish(now, page.items.size(), "screen_current_capture_guard");
            CaptureService.statusText = "屏幕采集 \u00b7 " + page.items.size() + " 个标签 \u00b7 " + this.currentStage().label;
            return;
        }
        ((CaptureService)this.owner).clearPendingState();
        CaptureService.stats.onPublish(now, 0, "screen_page_unavailable");
    }

    /**
     * A new AssistantPreferences is built on each call, so the stage is not cached by this
     * tracker.
     */
    public CaptureSpeed currentStage() {
        return new AssistantPreferences((CaptureService)this.owner).getRecognitionMode();
    }

    /**
     * Ignored when stale; otherwise stores the event as the last failure, counts it and passes it
     * to writeCaptureState.
     */
    public void recordEvent(String event) {
        if (!this.isActive()) {
            return;
        }
        CaptureStats diagnostics = CaptureService.stats;
        synchronized (diagnostics) {
            diagnostics.lastCaptureFail = event;
            // assistantForeground is only set here; this method never clears it.
            if (event.contains("focused_application_is_not_supported_game")) {
                diagnostics.assistantForeground = true;
            }
            // events are counted by the text before the first full-width semicolon
            int end = event.indexOf('\uff1b');
            // E.g. "timeout；retry 2" counts under "timeout", while text with no full-width
            // semicolon counts whole.
            String key = end < 0 ? event : event.substring(0, end);
            // Once 16 keys exist, an event with a new key is counted under "other" instead.
            if (!diagnostics.failCounts.containsKey(key) && diagnostics.failCounts.size() >= 16) {
                key = "other";
            }
            LinkedHashMap counts = diagnostics.failCounts;
            counts.put(key, (Long) counts.getOrDefault(key, 0L) + 1L);
        }
        ((CaptureService)this.owner).writeCaptureState(event);
    }
}
