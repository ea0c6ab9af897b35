package app.core;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.cymetia.recognition.prototype.CaptureService;

/**
 * Probes a newer captured frame during a title search and aborts the search when that frame
 * still matches the current title.
 */
public final class TitleSearchProbeTask implements Runnable {
    public final ProjectionCapture search;
    public final long[] frameIds;
    public final CachedBitmap probe;
    public final long startedAt;

    public TitleSearchProbeTask(ProjectionCapture search, long[] frameIds, CachedBitmap probe, long startedAt) {
        this.search = search;
        this.frameIds = frameIds;
        this.probe = probe;
        this.startedAt = startedAt;
    }

    @Override
    public void run() {
        ProjectionCapture search = this.search;
        long[] frameIds = this.frameIds;
        CachedBitmap probe = this.probe;
        long startedAt = this.startedAt;
        // Without capture there is nothing to probe, so the search ends quietly.
        if (!(search.canCapture())) {
            throw new QuietException();
        }
        FramePool pool = search.frameBuffer;
        CachedBitmap bitmap;
        FrameLease lease = pool.acquire(frameIds[0]);
        // With no lease for this frame id, the probe does nothing.
        if (lease != null) {
            try {
                bitmap = (CachedBitmap)lease.getFrame();
                // Storing the id in the shared array lets the caller see which frame was probed
                // last.
                frameIds[0] = bitmap.source.stamp;
                long probeStartMs = SystemClock.elapsedRealtime();
                RecognitionEngine recognitionEngine = (RecognitionEngine)search.pipelineHolder.host;
                Bitmap bitmap2 = bitmap.bitmap;
                boolean bool = false;
                // Holding the engine lock keeps the closed check and the match together, so the
                // engine cannot close in between.
                synchronized (recognitionEngine) {
                    // Only landscape frames are probed, and only while the engine is open.
                    if (!recognitionEngine.closed && bitmap2.getWidth() > bitmap2.getHeight()) {
                        bool = recognitionEngine.warehouse.matchesCurrent(bitmap2);
                    }
                }
                long probeEndMs = SystemClock.elapsedRealtime();
                SessionTimingJournal journal3 = CaptureService.stats.trace;
                // The event is logged before any abort, so matched probes are recorded too.
                journal3.logEvent(probeEndMs, "title_search_newer_probe", new Object[]{"source_frame", probe.source.stamp,
                "newer_frame", bitmap.source.stamp, "matched_current_title", bool, "probe_policy",
                "known_or_personal_or_warehouse_header", "probe_ms", probeEndMs - probeStartMs,
                "newer_frame_age_ms", probeEndMs - bitmap.timestamp, "search_ms", probeEndMs - startedAt, "pipeline",
                "screen_item_flow"});
                if (bool) {
                    // A match aborts the title search. The newer frame still shows the current
                    // title.
                    throw new CacheConflictException(probe, bitmap, startedAt, probeEndMs - probeStartMs);
                }
            } catch(Throwable error) {
            // The lease is closed on every failure. A close failure is attached to the original
            // error.
            try {
                lease.close();
            } catch (Throwable extra) {
                error.addSuppressed(extra);
            }
            throw error;
                
            }
            // This is the normal-path close. It is reached only when no match and no error
            // occurred.
            lease.close();
        }
    }
}
