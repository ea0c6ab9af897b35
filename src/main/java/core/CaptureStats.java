/*
 * Collects diagnostics for one recognition session in a single mutable object: public counters and
 * status texts, plus synchronized recording methods that update counters, bounded event queues and
 * a timing journal. reset starts each session and sets sessionStart, which appendEvents and
 * dumpReport use to turn absolute millisecond times into session-relative offsets.
 * assistantForeground is shared state. recordRejection and onPublish set it, and markCaptured
 * clears it. While it is set, logEvent stops copying messages into gameEvents, and the
 * game-specific "last reason" fields stop changing. dumpReport renders every field and queue into
 * one multi-line report and ends it with the journal's summary.
 */
package core;

import app.core.SessionTimingJournal;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every recording method and reset synchronize on this instance, so their updates to counters,
 * maps and queues do not interleave with each other or with dumpReport.
 */
public final class CaptureStats {

    public int itemCount;
    public int classifiedCount;
    public int passedCount;
    public int lowConfidenceCount;
    public int pendingVerifyCount;
    public int candidateMarkCount;
    public int lastCandidateCount;
    public int keptCandidateCount;
    /**
     * A value of -1 means no value has been recorded yet, and formatScore prints it as the
     * placeholder text.
     */
    public double classScoreMin = -1;
    public double classScoreMax = -1;
    public double topGapMin = -1;
    public double topGapMax = -1;
    // 本次识别会话起点；输出时统一换算相对时间。
    public long sessionStart = -1;
    /**
     * Timestamps use -1 for never; formatElapsed prints the placeholder for any negative time, so
     * these fields need no separate flag.
     */
    public long lastSaveTime = -1;
    public long lastPageCheckTime = -1;
    public long lastConfirmTime = -1;
    public long lastItemTime = -1;
    public long lastPublishTime = -1;
    public String lastItemHandling = "无记录";
    public long perItemTempCount;
    public long annotatedItemCount;
    public int recentKeptCount;
    public int recentHiddenCount;
    public int recentPassedItems;
    public boolean visible;
    public boolean assistantForeground;
    public long itemShowCount;
    public long shownUpdateCount;
    public long continuousUpdateCount;
    public long localUpdateCount;
    public long clearCallCount;
    public long markedClearedCount;
    public long visibleClearedCount;
    public long originallyEmptyCount;
    public String lastVisibleChange = "无记录";
    public long staleOnlyCount;
    public String lastStaleResult = "无记录";
    public String lastCaptureFail = "无记录";
    public String lastPublishReason = "无记录";
    /**
     * Only cleared in reset and printed through the map's own toString in dumpReport; the
     * insertion order of LinkedHashMap keeps the printed order stable.
     */
    public final LinkedHashMap<String, Long> branchCount = new LinkedHashMap<String, Long>();
    public String lastItem = "无记录";
    public String captureMode = "尚未启动";
    public String processStage = "尚未启动";
    public String lastStepCost = "无记录";
    public String lastPageCheck = "无记录";
    public String lastConfirmedItemPage = "无记录";
    public String pageAnchorCandidate = "无记录";
    public double score = -1;
    public long savedCaptureCount;
    public int captureWidth;
    public int captureHeight;
    /**
     * Printed as space-separated key=value pairs in dumpReport. A non-empty map alone makes
     * hasRecords return true.
     */
    public final LinkedHashMap<String, Long> failCounts =
            new LinkedHashMap<String, Long>();
    /**
     * This is the size cap that recordEvent enforces on each queue it appends to. When a queue
     * already holds 64 entries, the 65th distinct message evicts the oldest one.
     */
    private static final int EVENT_LIMIT = 64;
    /**
     * Restarted by reset and fed by logEvent and recordFrame; its summary is the last part of
     * dumpReport.
     */
    public final SessionTimingJournal trace = new SessionTimingJournal();
    /**
     * Receives every logEvent message, whatever the foreground state.
     */
    public final ArrayDeque<Tracked> generalEvents = new ArrayDeque<Tracked>();
    /**
     * Receives logEvent messages only while assistantForeground is false, so failures logged after
     * leaving the game do not push out the game's own events.
     */
    public final ArrayDeque<Tracked> gameEvents = new ArrayDeque<Tracked>();
    /**
     * In this class, this queue and itemEvents are only cleared and printed.
     */
    public final ArrayDeque<Tracked> sessionEvents = new ArrayDeque<Tracked>();
    public final ArrayDeque<Tracked> itemEvents = new ArrayDeque<Tracked>();
    // 推理和复核只说明展示前进度，不能当作系统已经成功盖住物品。
    public String lastInferDone = "无记录";
    public String lastReviewResult = "无记录";
    public String lastValidPeriod = "无记录";
    public String lastNonFrontReason = "无记录";
    // 保留最后一次真正发布的方式。
    public String lastPublishMode = "无记录";
    public boolean modelLoaded;
    public String startMode = "尚未启动";
    public String entryMode = "无记录";
    public String lastPageDecision = "无记录";
    public String lastRejectStage = "无记录";
    public String lastGameRejectReason = "无记录";
    public String windowFindDetail = "无记录";
    public String fallbackStatus = "尚未校准";
    public String calibrationLevel = "尚未开始本轮识别";
    public String captureRouteDecision = "无记录";
    public String lastRestoredSession = "无记录";
    public long lastHiddenMs = -1;
    public long maxHiddenMs = -1;
    public String captureCycle = "无记录";
    public long captureHiddenAt = -1;
    public long checkIntervalMs = -1;
    public long lastTitleSearchAt = -1;
    public String lastTitleCheck = "无记录";
    public String windowSchedule = "无记录";
    public String captureGeometry = "无记录";
    /**
     * dumpReport reads this once into a local, so the summary and time it prints come from the
     * same object even if another thread replaces it meanwhile.
     */
    public volatile OverlayDraw lastOverlayDraw;
    /**
     * Holds at most 16 distinct stage/reason keys, plus the overflow key "other" that
     * recordRejection creates.
     */
    public final LinkedHashMap<String, Long> rejectCounts =
            new LinkedHashMap<String, Long>();
    // 独立屏幕采集的成功帧数与实际间隔。
    public long frameCount;
    public long lastFrameTime = -1;
    public long actualIntervalMs = -1;
    public long gridCheckCount;
    public long sameFrameReuseCount;
    public long lastCostMs;
    public long skippedTitleCount;
    public long prepareCount;
    public String titleCheckPath = "无记录";
    public long pageTitleSearchMs;
    public String dynamicGridCheck = "无记录";
    public String localNewItemRef = "无记录";
    public long pageFindCount;
    public long lastFindCostMs;
    public long newFrameLeadMs;
    public long unpublishedResultCount;
    public String lastFindDetail = "无记录";
    public long confirmedUsedCount;

    /**
     * Puts every counter, text and queue back to its initial value and starts a new timing
     * session, so each recognition session begins with a clean report.
     */
    public final synchronized void reset(long sessionStartMs) {
        itemCount = 0;
        classifiedCount = 0;
        passedCount = 0;
        lowConfidenceCount = 0;
        pendingVerifyCount = 0;
        candidateMarkCount = 0;
        lastCandidateCount = 0;
        keptCandidateCount = 0;
        classScoreMin = -1;
        classScoreMax = -1;
        topGapMin = -1;
        topGapMax = -1;
        sessionStart = -1;
        lastSaveTime = -1;
        lastPageCheckTime = -1;
        lastConfirmTime = -1;
        lastItemTime = -1;
        lastPublishTime = -1;
        lastItemHandling = "无记录";
        perItemTempCount = 0;
        annotatedItemCount = 0;
        recentKeptCount = 0;
        recentHiddenCount = 0;
        recentPassedItems = 0;
        visible = false;
        assistantForeground = false;
        itemShowCount = 0;
        shownUpdateCount = 0;
        continuousUpdateCount = 0;
        localUpdateCount = 0;
        clearCallCount = 0;
        markedClearedCount = 0;
        visibleClearedCount = 0;
        originallyEmptyCount = 0;
        lastVisibleChange = "无记录";
        staleOnlyCount = 0;
        lastStaleResult = "无记录";
        lastCaptureFail = "无记录";
        lastPublishReason = "无记录";
        branchCount.clear();
        failCounts.clear();
        rejectCounts.clear();
        lastItem = "无记录";
        captureMode = "尚未启动";
        processStage = "尚未启动";
        lastStepCost = "无记录";
        lastPageCheck = "无记录";
        lastConfirmedItemPage = "无记录";
        pageAnchorCandidate = "无记录";
        score = -1;
        savedCaptureCount = 0;
        captureWidth = 0;
        captureHeight = 0;
        generalEvents.clear();
        gameEvents.clear();
        sessionEvents.clear();
        itemEvents.clear();
        lastInferDone = "无记录";
        lastReviewResult = "无记录";
        lastValidPeriod = "无记录";
        lastNonFrontReason = "无记录";
        lastPublishMode = "无记录";
        modelLoaded = false;
        startMode = "尚未启动";
        entryMode = "无记录";
        lastPageDecision = "无记录";
        lastRejectStage = "无记录";
        lastGameRejectReason = "无记录";
        windowFindDetail = "无记录";
        fallbackStatus = "尚未校准";
        calibrationLevel = "尚未开始本轮识别";
        captureRouteDecision = "无记录";
        lastRestoredSession = "无记录";
        lastHiddenMs = -1;
        maxHiddenMs = -1;
        captureCycle = "无记录";
        captureHiddenAt = -1;
        checkIntervalMs = -1;
        lastTitleSearchAt = -1;
        lastTitleCheck = "无记录";
        windowSchedule = "无记录";
        captureGeometry = "无记录";
        lastOverlayDraw = null;
        frameCount = 0;
        lastFrameTime = -1;
        actualIntervalMs = -1;
        gridCheckCount = 0;
        sameFrameReuseCount = 0;
        lastCostMs = 0;
        skippedTitleCount = 0;
        prepareCount = 0;
        titleCheckPath = "无记录";
        pageTitleSearchMs = 0;
        dynamicGridCheck = "无记录";
        localNewItemRef = "无记录";
        pageFindCount = 0;
        lastFindCostMs = 0;
        newFrameLeadMs = 0;
        unpublishedResultCount = 0;
        lastFindDetail = "无记录";
        confirmedUsedCount = 0;
        // Assigned after the field clears above, so the new session start is what appendEvents and
        // formatElapsed use as the reference point.
        sessionStart = sessionStartMs;
        // The journal is restarted with the same start time so its entries line up with the
        // offsets in this report.
        trace.startSession(sessionStartMs);
    }

    /**
     * Negative, NaN and infinite values print the placeholder, because -1 is the unset sentinel.
     * Anything else prints with four decimals under Locale.ROOT, so the decimal mark is always a
     * dot; for example 0.91237 becomes "0.9124".
     */
    public static String formatScore(double value) {
        return value < 0 || !Double.isFinite(value) ? "无记录"
                : String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * Returns the placeholder when thenMs is unset (negative) or lies after nowMs. For example,
     * now 5000 and then 4200 give "800 ms前".
     */
    public static String formatElapsed(long nowMs, long thenMs) {
        return thenMs < 0 || nowMs < thenMs ? "无记录" : (nowMs - thenMs) + " ms前";
    }

    /**
     * Only saved captures, capture failures and rejections count as records; the other counters
     * and texts are ignored here.
     */
    public final synchronized boolean hasRecords() {
        return savedCaptureCount > 0 || !failCounts.isEmpty() || !rejectCounts.isEmpty();
    }

    /**
     * Clears assistantForeground because a successful capture means the game is being captured
     * again, so later logEvent messages go back into gameEvents.
     */
    public final synchronized void markCaptured(int width, int height, long nowMs) {
        assistantForeground = false;
        lastSaveTime = nowMs;
        savedCaptureCount++;
        captureWidth = width;
        captureHeight = height;
    }

    /**
     * Adds count as given to the running total; a negative count lowers it.
     */
    public final synchronized void addItemCount(int count) {
        itemShowCount += count;
    }

    /**
     * recordRejection, onPublish and recordStaleResult call this after updating
     * assistantForeground, so the flag they just changed already decides where the same message is
     * filed.
     */
    public final synchronized void logEvent(long nowMs, String text) {
        trace.logEvent(nowMs, "event", "message", text);
        recordEvent(generalEvents, nowMs, text);
        if (!assistantForeground) {
            recordEvent(gameEvents, nowMs, text);
        }
    }

    // 与上一条相同的连续事件只累加次数；队列满时丢弃最早的一条。
    public static void recordEvent(ArrayDeque<Tracked> queue, long nowMs,
                                   String text) {
        // Only the newest entry is compared. For example, if it is "A" first seen at 100 and "A"
        // arrives again at 250, current becomes 250 and count becomes 2, while initial stays 100.
        // This method is static and not synchronized; the callers in this class hold the instance
        // lock.
        Tracked last = queue.peekLast();
        if (last != null && last.label.equals(text)) {
            last.current = nowMs;
            last.count++;
            return;
        }
        // The check happens before adding, so a queue never holds more than EVENT_LIMIT entries.
        if (queue.size() >= EVENT_LIMIT) {
            queue.removeFirst();
        }
        queue.addLast(new Tracked(nowMs, text));
    }

    public final synchronized void recordFrame(long nowMs, long targetIntervalMs) {
        frameCount++;
        // The first frame after reset has no previous time, so its interval stays -1. For example,
        // frames at 1000 and 1033 give 33.
        actualIntervalMs = lastFrameTime < 0 ? -1 : nowMs - lastFrameTime;
        lastFrameTime = nowMs;
        trace.logEvent(nowMs, "screen_capture_producer", "frame", frameCount,
                "actual_interval_ms", actualIntervalMs, "target_interval_ms",
                targetIntervalMs);
    }

    public final synchronized void recordFindResult(long costMs, long newFrameLeadMs,
                                                    long resultAgeMs) {
        pageFindCount++;
        lastFindCostMs = costMs;
        this.newFrameLeadMs = newFrameLeadMs;
        // The report prints this value as the age of the new frame at takeover, in ms, not as a
        // count.
        unpublishedResultCount = resultAgeMs;
    }

    public final synchronized void recordRejection(long nowMs, String stage, String reason) {
        lastRejectStage = stage + "：" + reason;
        // Either marker sets the flag, and no path in this method clears it; only markCaptured and
        // reset do.
        if (reason.contains("focused_application_is_not_supported_game")
                || reason.contains("assistant_foreground")) {
            assistantForeground = true;
        }
        // The game-specific reason is kept only while the game is in front, and not for a missing
        // focused game window, so leaving the game does not overwrite it.
        if (!assistantForeground
                && !reason.startsWith("game_window_unavailable:focused_game_window_unavailable")) {
            lastGameRejectReason = lastRejectStage;
        }
        // 计数键为阶段加原因中“；”之前的部分；超过 16 种后新键归入 other。
        String key = stage + "/" + (reason.indexOf('；') < 0
                ? reason : reason.substring(0, reason.indexOf('；')));
        // Keys already present keep counting after the limit; only a new seventeenth key and later
        // ones go into "other".
        if (!rejectCounts.containsKey(key) && rejectCounts.size() >= 16) {
            key = "other";
        }
        rejectCounts.put(key, rejectCounts.getOrDefault(key, 0L) + 1);
        logEvent(nowMs, "拒绝[" + stage + "]：" + reason);
    }

    /**
     * A positive count is a successful publish that updates the publish time, candidate count and
     * mode. Zero or less is a clear; then lastNonFrontReason changes only while the game is in
     * front and the reason is not one of the listed routine clear causes.
     */
    public final synchronized void onPublish(long nowMs, int count, String reason) {
        lastPublishReason = reason;
        // This is set before the branch below, so an "assistant_foreground" clear already counts
        // as foreground when the next condition is checked.
        if (reason.equals("assistant_foreground")) {
            assistantForeground = true;
        }
        if (count > 0) {
            lastPublishTime = nowMs;
            lastCandidateCount = count;
            lastPublishMode = reason;
        } else if (!assistantForeground
                && !reason.startsWith("game_window_unavailable:focused_game_window_unavailable")
                && !reason.equals("assistant_foreground") && !reason.equals("task_removed")
                && !reason.equals("game_window_resize") && !reason.equals("cleared")) {
            lastNonFrontReason = reason;
        }
        // The message kind follows the count, so a zero-count call is logged as a clear even when
        // it has a reason.
        logEvent(nowMs, (count > 0 ? "发布 " + count + " 个：" : "清除：") + reason);
    }

    public final synchronized void recordStaleResult(long nowMs, String reason,
                                                     boolean oldVisible, int oldCount) {
        staleOnlyCount++;
        // Keeps the reason together with the old overlay's visibility and candidate count, so the
        // report shows what stayed on screen when a newer result was not published.
        lastStaleResult = reason + "；旧标注可见=" + oldVisible + "；旧候选=" + oldCount;
        logEvent(nowMs, "新结果未发布：" + lastStaleResult);
    }

    /**
     * Not synchronized itself; dumpReport calls it while holding the lock. Offsets are relative to
     * sessionStart, and only the first time is clamped at zero. For example, sessionStart 1000
     * with an entry first seen at 1500, last seen at 2300 and count 3 prints "+500 ms" and
     * "末次会话+1300 ms".
     */
    public final void appendEvents(StringBuilder out, ArrayDeque<Tracked> queue) {
        for (Tracked event : queue) {
            out.append("\n  会话+")
                    .append(Math.max(0, event.initial - sessionStart))
                    .append(" ms：").append(event.label)
                    .append(event.count > 1 ? "（连续 " + event.count
                            + " 次，末次会话+"
                            + (event.current - sessionStart) + " ms）" : "");
        }
    }

    /**
     * Synchronized, so every value changed through this class's methods comes from one consistent
     * moment. now is the single reference time for every elapsed value in the report.
     */
    public final synchronized String dumpReport(long now) {
        StringBuilder out = new StringBuilder();
        out.append("\n\n本次识别会话诊断（仅本进程，非历史使用统计）");
        out.append("\n会话开始：").append(formatElapsed(now, sessionStart));
        out.append("\n采集方式：").append(captureMode);
        out.append("\n当前处理阶段：").append(processStage);
        out.append("\n最近恢复会话：").append(lastRestoredSession);
        out.append("\n采集路由决策：").append(captureRouteDecision);
        out.append("\n本次启动模式：").append(startMode)
                .append("；入口：").append(entryMode);
        out.append("\n本轮识别档位：").append(calibrationLevel);
        out.append("\n最近复核分阶段耗时：").append(lastStepCost);
        out.append("\n最近页面最终决策：").append(lastPageDecision);
        out.append("\n最近普通帧标题检查：").append(lastTitleCheck)
                .append("；两次检查完成间隔=").append(checkIntervalMs)
                .append(" ms；截图交付等待=").append(0L)
                .append(" ms；页面标题搜索=").append(pageTitleSearchMs).append(" ms");
        out.append("\n最近窗口调度：").append(windowSchedule);
        out.append("\n提前复核截图：取用=").append(0L)
                .append("；失败回落=").append(0L)
                .append("；").append(lastFindDetail);
        out.append("\n局部新物资参考：").append(localNewItemRef);
        out.append("\n窗口查找详情：").append(windowFindDetail);
        out.append("\n最近拒绝阶段与原因：").append(lastRejectStage);
        out.append("\n最近游戏内拒绝原因：").append(lastGameRejectReason);
        out.append("\n拒绝计数：").append(rejectCounts.isEmpty()
                ? "无记录" : rejectCounts);
        out.append("\n备用静止连续显示：").append(fallbackStatus)
                .append("；页面与物品区域一致保留次数=").append(0L);
        out.append("\n新物品页画面中止旧页面查找（背包或仓库）：次数=")
                .append(pageFindCount)
                .append("；最近旧查找已用=").append(lastFindCostMs)
                .append(" ms；新画面领先=").append(newFrameLeadMs)
                .append(" ms；接管时新画面年龄=").append(unpublishedResultCount).append(" ms");
        out.append("\n屏幕采集130首屏提前计算：准备=").append(prepareCount)
                .append("；确认后取用=").append(confirmedUsedCount)
                .append("；最近通过物品=").append(recentPassedItems);
        out.append("\n价签保持显示建立参考：物品次数=").append(itemShowCount);
        out.append("\n逐件采集临时处理：次数=").append(perItemTempCount)
                .append("；涉及全部标注=").append(annotatedItemCount)
                .append("；最近保留=").append(recentKeptCount)
                .append("；最近暂隐=").append(recentHiddenCount);
        out.append("\n独立屏幕采集：成功帧=").append(frameCount)
                .append("；最近实际间隔=").append(actualIntervalMs).append(" ms");
        out.append("\n格子定位：检查=").append(gridCheckCount)
                .append("；整帧像素相同复用=").append(sameFrameReuseCount)
                .append("；最近耗时=").append(lastCostMs).append(" ms");
        out.append("\n关闭仓库后的标题区域相同跳过：次数=")
                .append(skippedTitleCount);
        out.append("\n备用干净截图隐藏次数：").append(0L);
        out.append("\n屏幕采集实际可见转隐藏次数：").append(0L);
        // Both durations use -1 for never recorded and print the placeholder then, as
        // formatElapsed does.
        out.append("；最近隐藏时长=").append(lastHiddenMs < 0 ? "无记录" : lastHiddenMs + " ms");
        out.append("；最长隐藏时长=").append(maxHiddenMs < 0 ? "无记录" : maxHiddenMs + " ms");
        out.append("\n显示层当前状态：可见=").append(visible)
                .append("；保留候选=").append(keptCandidateCount);
        out.append("\n实际显示更新：显示或恢复=").append(shownUpdateCount)
                .append("；连续更新=").append(continuousUpdateCount)
                .append("；局部更新=").append(localUpdateCount);
        out.append("\n清除调用与实际影响：调用=").append(clearCallCount)
                .append("；有标注被清空=").append(markedClearedCount)
                .append("；可见转清空=").append(visibleClearedCount)
                .append("；原本已空=").append(originallyEmptyCount);
        out.append("\n最近实际显示变化：").append(lastVisibleChange);
        out.append("\n仅新结果未发布：次数=").append(staleOnlyCount)
                .append("；最近=").append(lastStaleResult);
        out.append("\n最近屏幕采集周期：").append(captureCycle);
        out.append("\n采集几何：").append(captureGeometry);
        // The single volatile read happens here; if draw is null, formatElapsed gets -1 and prints
        // the placeholder.
        OverlayDraw draw = lastOverlayDraw;
        out.append("\n最近标注绘制：").append(draw == null ? "无记录" : draw.summary)
                .append(" / ").append(formatElapsed(now, draw == null ? -1 : draw.timeMs));
        out.append("\n模型已加载：").append(modelLoaded);
        out.append("\n成功截图数（含复核）：").append(savedCaptureCount);
        out.append("\n最近成功截图：").append(formatElapsed(now, lastSaveTime));
        out.append("\n最近截图尺寸：").append(captureWidth).append('×').append(captureHeight);
        out.append("\n最近截图失败：").append(lastCaptureFail);
        out.append("\n截图失败计数：");
        // Each pair is followed by a space, so the line ends with a trailing space when the map is
        // not empty.
        if (failCounts.isEmpty()) out.append("无记录");
        else for (Map.Entry<String, Long> e : failCounts.entrySet()) {
            out.append(e.getKey()).append('=').append(e.getValue()).append(' ');
        }
        out.append("\n最近页面检查：").append(lastPageCheck)
                .append(" / ").append(formatElapsed(now, lastPageCheckTime));
        out.append("\n页面锚点候选：").append(pageAnchorCandidate)
                .append(" / 相似度 ").append(formatScore(score));
        out.append("\n最近确认的物品页：").append(lastConfirmedItemPage)
                .append(" / ").append(formatElapsed(now, lastConfirmTime))
                .append("（模板命中，是否放行见最终决策）");
        out.append("\n最近物品处理：").append(lastItemHandling).append(" / ")
                .append(formatElapsed(now, lastItemTime));
        out.append("\n完整物品格子：").append(itemCount);
        out.append("；已分类：").append(classifiedCount);
        out.append("\n分类通过：").append(passedCount);
        out.append("；低置信度：").append(lowConfidenceCount);
        out.append("；类别待验证：").append(pendingVerifyCount);
        out.append("\n分类分数范围：").append(formatScore(classScoreMin))
                .append(" ～ ").append(formatScore(classScoreMax));
        out.append("\n分类前两名分差范围：").append(formatScore(topGapMin))
                .append(" ～ ").append(formatScore(topGapMax));
        out.append("\n候选标注数：").append(candidateMarkCount);
        // Clamped to zero, so a classified count larger than the item count prints 0 instead of a
        // negative number.
        out.append("\n尚未分类候选：").append(Math.max(0, itemCount - classifiedCount));
        out.append("\n独立推理与复核计数（不代表已显示）：推理完成=")
                .append(0L)
                .append("；复核通过=").append(0L)
                .append("；复核拒绝=").append(0L);
        out.append("\n最近推理完成（发布前）：").append(lastInferDone);
        out.append("\n最近复核结果（发布前）：").append(lastReviewResult);
        out.append("\n最近成功发布：").append(formatElapsed(now, lastPublishTime))
                .append(" / ").append(lastCandidateCount).append(" 个候选");
        out.append("\n最近发布或清除原因：").append(lastPublishReason);
        out.append("\n最近成功发布方式：").append(lastPublishMode);
        out.append("\n最近非前台切换清除原因：").append(lastNonFrontReason);
        out.append("\n最近有效游戏周期：").append(lastValidPeriod);
        out.append("\n标签显示定时到期：已取消；页面、窗口、物品变化及停止事件仍撤销标签")
                .append("\n窗口证据时效：").append(500L).append(" ms（复核、滚动与显示统一）")
                .append("\n瞬时采集失败：先重试；连续失去有效采集最多保留 ")
                .append(3000L).append(" ms；成功发布取消旧超时回调")
                .append("\n应用温控采集退避：已取消；温控等级仅记录");
        // The four queues are printed from the most specific to the general one, each oldest
        // first, in the deques' insertion order.
        out.append("\n最近推理/复核记录（独立保留最多24条，后续采集失败不覆盖；不代表已显示）：");
        appendEvents(out, sessionEvents);
        out.append("\n最近物品处理耗时（独立保留最多24轮，静止刷新不覆盖；不代表已显示）：");
        appendEvents(out, itemEvents);
        out.append("\n最近游戏事件（独立保留最多64条；离开游戏后的窗口失败不覆盖）：");
        appendEvents(out, gameEvents);
        out.append("\n最近通用事件（最多64条，相同连续事件合并）：");
        appendEvents(out, generalEvents);
        out.append("\n最近标题复核路径：").append(titleCheckPath);
        out.append("\n最近动态格子复核：").append(dynamicGridCheck);
        out.append("\n局内已定位格子快速刷新：");
        out.append("省去整页定位=").append(0L);
        out.append("；分支计数=").append(branchCount);
        out.append("；最近=").append(lastItem);
        // The journal summary is appended last, after all fields and queues.
        out.append(trace.buildSummary());
        return out.toString();
    }
}
