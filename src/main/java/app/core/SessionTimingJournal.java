/*
 * Collects timing events for a recognition session and appends them as JSON lines to a per-session
 * file, while also keeping counters in memory for a readable summary. startSession must run first,
 * because logEvent drops every event while sessionStartMs is negative. Callers feed in frames,
 * recognition stages and item pixels; these update the currentSession and firstTitleSession
 * records and the per-slot CacheEntry state under the object's lock. Each event is encoded by
 * logEvent and queued by writeLine on a single writer thread, so file tasks run in the order they
 * were submitted. buildSummary and exportAndHash read the results back.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.cymetia.recognition.prototype.CaptureService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Records recognition timing events of a session in a size-capped JSONL journal. */
public final class SessionTimingJournal {
    private static final String VERSION = "m1.3.3";
    /**
     * Byte cap for each journal, counted by writeLine: 32 × 1024 × 1024 = 33,554,432 bytes.
     */
    private static final long CAPACITY_BYTES = 32L * 1024 * 1024;
    /**
     * Upper bound on the number of slot keys tracked per session; new slots beyond it are not
     * added.
     */
    private static final int SLOT_LIMIT = 4096;
    /**
     * Upper bound on the identity candidates kept per slot before one is evicted.
     */
    private static final int HEADER_LIMIT = 16;
    private static final String MEASUREMENT_ORIGIN =
            "page: source timestamp of the first frame with a positive title match; excludes waiting before that frame, including old-frame title-search blocking; item: first accepted item pixels; neither is a touch/open timestamp; first price is any drawn price, not whole-page completion";
    /**
     * A single thread means that the setup task queued by startSession runs before any line queued
     * after it, and an export runs after the lines already queued.
     */
    public final ExecutorService writer = Executors.newSingleThreadExecutor(
            new DeltaThreadFactory(5));

    /**
     * -1 means no session has started; both logEvent and sessionMs check for a negative value.
     */
    public long sessionStartMs = -1L;
    public SampleRecord currentSession;
    public SampleRecord firstTitleSession;
    /**
     * Newest frame source time seen so far, or -1 before the first frame; logFrame uses it for
     * sample_interval_ms.
     */
    public long lastFrameMs = -1L;
    public long lastEventMs = -1L;
    /**
     * Per-slot state keyed by rectKey, kept in insertion order and cleared on each startSession.
     */
    public final LinkedHashMap<String, CacheEntry> slots = new LinkedHashMap<>();
    public final ArrayDeque<String> recentLines = new ArrayDeque<>();
    public File journalDir;
    public File journalFile;
    /**
     * Empty means no encoding error; otherwise it holds the class of the latest failure, which
     * buildSummary shows.
     */
    public String writeError = "";
    public long sampleCount;
    public long totalDurationMs;
    public long maxDurationMs;
    /**
     * Starts at Long.MAX_VALUE so that any real duration is smaller.
     */
    public long minDurationMs = Long.MAX_VALUE;
    public long over1sCount;
    public long over15sCount;
    /**
     * Counts bytes when they are queued, not when they are written, so the cap is enforced before
     * the writer runs.
     */
    public long journalBytes;
    public boolean journalFull;

    /**
     * Rounds each edge to the nearest integer, so (10.4, 20.6, 50.5, 80.2) gives "10,21,51,80";
     * rectangles that round the same way share one slot.
     */
    public static String rectKey(RectF region) {
        return Math.round(region.left) + "," + Math.round(region.top) + ","
                + Math.round(region.right) + "," + Math.round(region.bottom);
    }

    /**
     * Joins name, stack quantity and occupied cells with "|", so a change in any of them counts as
     * a new identity for the slot.
     */
    public static String identityKey(DetectedItem item) {
        return item.name + "|" + item.stackQuantity + "|" + item.occupiedCells;
    }

    /**
     * An "in_match" session accepts only the "pc_in_match" scene. Any other session accepts the
     * scenes that ApiUtil.isWarehousePage accepts.
     */
    public static boolean isAcceptedScene(String scene, String session) {
        return "in_match".equals(session) ? "pc_in_match".equals(scene) : ApiUtil.isWarehousePage(scene);
    }

    /**
     * Does nothing without a file or once the cap has been reached. The line that would cross the
     * cap is replaced by a capacity marker and journalFull is set, so every later line is dropped.
     * For example, with 100 bytes left, a 150-byte line becomes the marker, and the marker's bytes
     * are still counted.
     */
    public void writeLine(String text) {
        if (journalFile == null || journalFull) return;
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        if (journalBytes + data.length > CAPACITY_BYTES) {
            journalFull = true;
            data = "{\"type\":\"journal_capacity_reached\",\"beginning_preserved\":true}\n"
                    .getBytes(StandardCharsets.UTF_8);
        }
        journalBytes += data.length;
        File file = journalFile;
        // The current file reference is captured in the task, so a later startSession that
        // switches journalFile does not redirect this line.
        writer.execute(new BackgroundTask2(this, file, data, 9));
    }

    /**
     * pairs is read as alternating names and values, and a trailing name without a value is
     * ignored, so ("a", 1, "b") writes only a. A repeated name overwrites the earlier value in the
     * JSON object. Encoding failures are not thrown; they are stored in writeError as "encode_"
     * followed by the exception class name.
     */
    public synchronized void logEvent(long now, String type, Object... pairs) {
        if (sessionStartMs < 0L) return;
        try {
            /* session_ms is relative to the session start and never negative. */
            JSONObject event = new JSONObject().put("type", type)
                    .put("session_ms", Math.max(0L, now - sessionStartMs));
            for (int index = 0; index + 1 < pairs.length; index += 2) {
                String field = String.valueOf(pairs[index]);
                event.put(field, pairs[index + 1]);
            }
            writeLine(event + "\n");
        }
        catch (Exception e) { writeError = "encode_" + e.getClass().getSimpleName(); }
    }

    /**
     * A negative record time means the stage has not happened yet; otherwise the result is the
     * difference, so record 1250 with session 1000 gives "250 ms".
     */
    public static String formatElapsed(long record, long session) {
        if (record < 0L) return "未发生";
        return (record - session) + " ms";
    }

    /**
     * sample_interval_ms is -1 for the first frame and otherwise the gap from the newest earlier
     * source time, which is negative if frames arrive out of order; lastFrameMs only moves
     * forward.
     */
    public synchronized void logFrame(long source, long now, int width, int height, long pipeline) {
        logEvent(now, "frame", "pipeline", pipeline, "observed_session_ms",
                sessionMs(source), "delivery_age_ms", now - source,
                "sample_interval_ms", lastFrameMs < 0L ? -1L : source - lastFrameMs,
                "width", width, "height", height, "verification", false);
        lastFrameMs = Math.max(lastFrameMs, source);
    }

    /**
     * Hashes each item's pixels outside the lock, then, under the lock, compares the hashes with
     * the stored slot state and records when each new item identity is first accepted. It returns
     * early for a null frame, for a scene that is neither a warehouse page nor pc_in_match, when
     * there is no current session, for a frame older than the session's start, or for a scene the
     * session does not accept.
     */
    public void trackItemPixels(Bitmap frame, InventorySnapshot inventory, long source, long now) {
        if (frame == null) return;
        String scene = inventory.mode;
        String serviceState = CaptureService.statusText;
        if (!ApiUtil.isWarehousePage(scene) && !"pc_in_match".equals(scene)) return;

        Map<String, Long> hashes = new LinkedHashMap<>();
        for (DetectedItem item : (List<DetectedItem>) inventory.warehouseItems) {
            RectF r = item.bounds;
            // Bounds are widened to whole pixels and clipped to the frame; for example, left -3.2
            // becomes 0, and right 1920.4 on a 1920-wide frame becomes 1920. Boxes that end up
            // empty or lie outside the frame are skipped.
            int left = Math.max(0, (int) Math.floor(r.left));
            int top = Math.max(0, (int) Math.floor(r.top));
            int right = Math.min(frame.getWidth(), (int) Math.ceil(r.right));
            int bottom = Math.min(frame.getHeight(), (int) Math.ceil(r.bottom));
            int width = right - left;
            int height = bottom - top;
            if (width <= 0 || height <= 0) continue;

            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, left, top, width, height);
            // 64-bit FNV-1a hash of the slot pixels
            long hash = 0xcbf29ce484222325L;
            for (int p : pixels) hash = 1099511628211L * (hash ^ p);
            // Items whose rectangles round to the same key overwrite each other, and the last one
            // wins.
            hashes.put(rectKey(r), hash);
        }

        synchronized (this) {
            SampleRecord session = currentSession;
            // Frames older than the current page record's timestamp are ignored.
            if (session == null || source < session.timestamp
                    || !isAcceptedScene(scene, session.category)) return;

            for (Map.Entry<String, Long> entry : hashes.entrySet()) {
                CacheEntry container = slots.get(entry.getKey());
                if (container == null) {
                    // At the limit, one capacity event is logged and the loop ends, so existing
                    // slots that come later in this frame's map are not updated either.
                    if (slots.size() >= SLOT_LIMIT) {
                        logEvent(now, "item_tracking_capacity_reached");
                        break;
                    }
                    container = new CacheEntry();
                    slots.put(entry.getKey(), container);
                }
                // A frame older than the slot's last sample is ignored, so out-of-order delivery
                // cannot roll the state back.
                if (source < container.start) continue;
                // A slot with no earlier sample (negative start) or with a different hash counts
                // as changed. end is assigned only while it is still negative, so it keeps the
                // time of the first change.
                if (container.start < 0L || container.value != entry.getValue()) {
                    if (container.end < 0L) container.end = source;
                    logEvent(now, "slot_pixels_changed", "slot", entry.getKey(),
                            "frame_session_ms", sessionMs(source),
                            "previous_sample_session_ms", sessionMs(container.start));
                }
                container.value = entry.getValue();
                container.start = source;
            }

            // Second pass: for each active entry, the item with equal bounds and an equal name is
            // looked up; entries without a matching item or without hashed slot state are skipped.
            for (SlotEntry slot : (List<SlotEntry>) inventory.excludedIds) {
                if (!slot.active) continue;
                DetectedItem item = null;
                for (DetectedItem current : (List<DetectedItem>) inventory.items) {
                    if (current.bounds.equals(slot.region) && current.name.equals(slot.name)) {
                        item = current;
                        break;
                    }
                }
                if (item == null) continue;
                CacheEntry state = slots.get(rectKey(slot.region));
                if (state == null) continue;

                String key = identityKey(item);
                // An identity that is already the slot's key or already a candidate is not
                // recorded again, so each identity is logged at most once per slot.
                if (key.equals(state.key) || state.entries.containsKey(key)) continue;
                // initial_item while the session's totalValue is still negative, new_slot when the
                // slot has no key, and replacement_or_quantity otherwise.
                String kind = session.totalValue < 0L ? "initial_item"
                        : state.key == null ? "new_slot" : "replacement_or_quantity";
                // When the limit is reached, the first key in the map's iteration order is evicted
                // to make room.
                if (state.entries.size() >= HEADER_LIMIT) {
                    logEvent(now, "candidate_superseded", "slot", rectKey(slot.region));
                    state.entries.remove(state.entries.keySet().iterator().next());
                }
                // The content start is the slot's first pixel change if one was seen, otherwise
                // this frame; for example, end 4200 and source 4500 give 4200.
                long contentStart = state.end < 0L ? source : state.end;
                ItemCandidate candidate = new ItemCandidate(kind, source, now, contentStart);
                state.entries.put(key, candidate);
                logEvent(now, "item_first_accepted", "scene", scene, "slot", rectKey(slot.region),
                        "identity", Integer.toHexString(key.hashCode()), "kind", kind,
                        "frame_session_ms", sessionMs(source),
                        "first_change_session_ms", sessionMs(contentStart));
            }
        }
    }

    /**
     * Returns -1 if either time is unknown; otherwise, for example, 5300 with a start of 5000
     * gives 300.
     */
    public long sessionMs(long when) {
        return when < 0L || sessionStartMs < 0L ? -1L : when - sessionStartMs;
    }

    /**
     * Resets all per-session state under the lock, names a new journal file from the wall-clock
     * time and the elapsed-realtime start, queues the file setup on the writer, and then logs
     * session_start, which becomes the first line of the new journal.
     */
    public synchronized void startSession(long now) {
        sessionStartMs = now;
        firstTitleSession = null;
        currentSession = null;
        lastFrameMs = -1L;
        lastEventMs = -1L;
        slots.clear();
        recentLines.clear();
        sampleCount = totalDurationMs = maxDurationMs = 0L;
        minDurationMs = Long.MAX_VALUE;
        over1sCount = over15sCount = 0L;
        // Resetting the byte count and the full flag gives the new file the full capacity.
        journalBytes = 0;
        journalFull = false;
        writeError = "";
        if (journalDir != null) {
            journalFile = new File(journalDir, "session-" + System.currentTimeMillis() + "-" + now + ".jsonl");
            File file = journalFile;
            File dir = journalDir;
            writer.execute(new BackgroundTask2(this, dir, file, 10));
        }
        logEvent(now, "session_start", "version", VERSION, "clock", "elapsedRealtime",
                "measurement_origin", MEASUREMENT_ORIGIN);
    }

    /**
     * Each stage time is stored only once, while its field is still negative: "推理完成" goes into
     * lastTimestamp and "复核通过" into peakValue. The event itself is logged in every case, with
     * new_tiles written under the name "combined".
     */
    public synchronized void logRecognitionStage(long now, String phase, long session,
                                                  String category, long source, int candidates,
                                                  int retained, int new_tiles,
                                                  String textDigest) {
        // Record the first inference and review times for the current page and,
        // separately, for the first in-match page.
        if (currentSession != null && isAcceptedScene(category, currentSession.category)
                && source >= currentSession.timestamp) {
            if ("推理完成".equals(phase) && currentSession.lastTimestamp < 0L)
                currentSession.lastTimestamp = now;
            if ("复核通过".equals(phase) && currentSession.peakValue < 0L)
                currentSession.peakValue = now;
        }
        if (firstTitleSession != null && "pc_in_match".equals(category)
                && source >= firstTitleSession.timestamp) {
            if ("推理完成".equals(phase) && firstTitleSession.lastTimestamp < 0L)
                firstTitleSession.lastTimestamp = now;
            if ("复核通过".equals(phase) && firstTitleSession.peakValue < 0L)
                firstTitleSession.peakValue = now;
        }
        logEvent(now, "recognition_stage", "stage", phase, "pipeline", session,
                "scene", category, "source_session_ms", sessionMs(source),
                "candidates", candidates, "retained", retained,
                "combined", new_tiles, "reason", textDigest);
    }

    /** Builds the human-readable timing summary of the current session. */
    public synchronized String buildSummary() {
        StringBuilder text = new StringBuilder(
                "\n\n标题阳性帧后的首价与逐件耗时（独立保留；以实际绘制为终点）");
        text.append("\n首价起点：首次标题匹配成功的源帧采样时间；不含该源帧之前的等待（包括旧帧标题搜索阻塞），不等于点击开包到见价。首价只表示至少一个价格已绘制，不表示整页完成。");
        text.append("\n逐件起点：首次接受该物品身份的源帧；格子变化计时可能包含游戏搜索动画。首价记录仍包含起点之后的阻塞、重试或切换。");
        SampleRecord first = firstTitleSession;
        if (first == null) {
            text.append("\n本会话首次局内标题阳性：尚未记录");
        } else {
            text.append("\n首次局内标题阳性：源帧=会话+").append(sessionMs(first.timestamp))
                    .append(" ms；标题检测=").append(formatElapsed(first.size, first.timestamp))
                    .append("；页面确认=").append(formatElapsed(first.firstTimestamp, first.timestamp))
                    .append("；推理完成=").append(formatElapsed(first.lastTimestamp, first.timestamp))
                    .append("；复核通过=").append(formatElapsed(first.peakValue, first.timestamp))
                    .append("；发布=").append(formatElapsed(first.minValue, first.timestamp))
                    .append("；首个标注实际绘制=").append(formatElapsed(first.totalValue, first.timestamp))
                    .append("；首个价格实际绘制=").append(formatElapsed(first.countValue, first.timestamp))
                    .append("；前一无标题源帧至该源帧间隔（未计入首价，非点击耗时）=");
            // A negative offset means no title-less frame was recorded before the first
            // title-positive frame.
            text.append(first.offset < 0L ? "无记录" : (first.timestamp - first.offset) + " ms");
        }
        text.append("\n局内后续新增/变化身份的价格绘制（仅成功显示，不含仓库）：样本=").append(sampleCount);
        if (sampleCount > 0L) {
            // The average uses integer division, so a total of 2500 ms over 3 samples prints 833.
            text.append("；最短=").append(minDurationMs)
                    .append(" ms；平均=").append(totalDurationMs / sampleCount)
                    .append(" ms；最长=").append(maxDurationMs)
                    .append(" ms；超过1秒=").append(over1sCount)
                    .append("；超过1.5秒=").append(over15sCount);
        }
        text.append("\n未完成候选格子=").append(slots.values().stream()
                .filter(new FilterPredicate2(2)).count());
        text.append("\n完整逐件记录：").append(journalFile == null ? "未建立" : journalFile.getName())
                .append("；容量达到上限=").append(journalFull)
                .append("；写入异常=").append(writeError.isEmpty() ? "无" : writeError);
        // Recent lines follow the summary, indented by two spaces.
        for (String line : recentLines) text.append("\n  ").append(line);
        return text.toString();
    }

    /** Runs the journal export on the writer thread and returns its text, or a notice on failure. */
    public String exportAndHash(File output) {
        // journalFile is read under the lock, and the export then runs on the writer thread, after
        // any lines already queued. The call waits at most 5 seconds; a timeout, interruption or
        // task failure returns a notice with the exception class name instead of throwing.
        File source;
        synchronized (this) { source = journalFile; }
        try {
            return (String) writer.submit(new LatencyLogReader(source, output)).get(5, TimeUnit.SECONDS);
        } catch (Exception failure) {
            return "\n完整耗时导出暂不可用：" + failure.getClass().getSimpleName() + "\n";
        }
    }
}
