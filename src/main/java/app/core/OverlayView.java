/*
 * Draws name boxes and price labels over recognized items, mapping each item's source-frame bounds
 * into this view's coordinates through the current result's scale and offset. Every draw rereads
 * the display settings from AssistantPreferences and takes one price catalog snapshot from
 * PriceSyncManager. While drawing, it collects source-frame mask rectangles for the host and
 * builds a price signature and cache key describing what was drawn. Under the shared timing
 * journal's lock, it also records first-draw and first-price latencies, then publishes a per-frame
 * diagnostics summary and a FrozenSnapshot of masks on the host.
 */
package app.core;

import core.CaptureStats;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.cymetia.recognition.prototype.CaptureService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class OverlayView extends View {
    public final FrameSource host;

    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint priceTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The result rendered by onDraw; it starts as OcrResult.UNKNOWN and is read once per draw.
     */
    public OcrResult snapshot = OcrResult.UNKNOWN;

    /**
     * Refilled at the start of every draw and subtracted from screen coordinates to get view
     * coordinates.
     */
    public final int[] screenOffset = new int[2];

    /**
     * Per-item "length:text:color;" entries from the last draw, empty when price labels are off.
     */
    public String signature = "";

    /**
     * The last draw's settings plus signature, joined with '|' by buildCacheKey.
     */
    public String cacheKey = "";

    /**
     * onDraw casts its host to StringBuilder and reuses it across draws, clearing it first.
     */
    public final ApiClient signatureBuilder = new ApiClient(4);
    /**
     * Items whose name or price was drawn in the last draw; cleared at the start of each draw.
     */
    public final ArrayList<DetectedItem> labeledItems = new ArrayList<>();
    /**
     * Items whose price was drawn and whose quote carried a value.
     */
    public final ArrayList<DetectedItem> priceItems = new ArrayList<>();

    public final WindowsItemCatalog catalog;

    /**
     * Read-only view of the catalog's round item names; membership is passed to each quote and to
     * drawLabel.
     */
    public final Set<String> knownIds;

    public final AssistantPreferences prefs;

    public final float density;

    public final PriceSyncManager cacheService;

    public OverlayView(FrameSource overlayController, CaptureService captureService) {
        super(captureService);
        host = overlayController;
        // The packaged item catalog is required; a missing asset stops construction with
        // IllegalStateException.
        try (InputStream policyInput = captureService.getAssets().open("windows-policy/items-v130.json")) {
            catalog = WindowsItemCatalog.read(policyInput);
        } catch (IOException exception) {
            throw new IllegalStateException("Missing packaged item definitions", exception);
        }
        knownIds = Collections.unmodifiableSet(catalog.roundItemNames);
        prefs = new AssistantPreferences(captureService);
        cacheService = PriceSyncManager.getInstance(captureService);
        density = getResources().getDisplayMetrics().density;
        strokePaint.setColor(FrameSource.COLOR_MINT);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Stroke and text sizes are given in dp and scaled by density, so 1.2 dp is 3.6 px at
        // density 3.
        strokePaint.setStrokeWidth(1.2f * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(10f * density);
        priceTextPaint.setColor(FrameSource.COLOR_AMBER);
        backgroundPaint.setColor(Color.argb(220, 8, 22, 25));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * The pieces are joined with '|' in a fixed order: font size, name flag, box flag, price flag,
     * both offsets, price signature, then the three scope flags. Any settings change therefore
     * yields a different key.
     */
    public final String buildCacheKey(int fontSize, boolean labelNames, boolean labelBoxes, ColorScheme priceConfig, String priceSignature) {
        StringBuilder key = new StringBuilder()
                .append(fontSize)
                .append('|')
                .append(labelNames)
                .append('|')
                .append(labelBoxes)
                .append('|').append(priceConfig.labelPrices)
                .append('|').append(priceConfig.offsetX)
                .append('|').append(priceConfig.offsetY)
                .append('|').append(priceSignature).append('|').append(prefs.getFlag("scope_materials")).append('|').append(prefs.getFlag("scope_medicines")).append('|').append(prefs.getFlag("scope_attachments"));
        return key.toString();
    }

    /**
     * Returns an empty string when price labels are off. Otherwise each named, shown item in the
     * snapshot adds "length:text:color;", so text "12k" with color -1 becomes "3:12k:-1;". The
     * length prefix keeps texts that contain ':' or ';' from blurring entries together.
     */
    public final String buildPriceSignature() {
        ColorScheme priceConfig = prefs.getPriceConfig();
        StringBuilder signature = new StringBuilder();
        if (!priceConfig.labelPrices) return signature.toString();
        PriceCatalog priceSnapshot = cacheService.snapshot;
        long now = System.currentTimeMillis();
        boolean ammoGrouped = prefs.getFlag("price_ammo_group");
        for (DetectedItem item : snapshot.items) {
            if (item.name == null || !shouldShow(item)) continue;
            AmountResult result = priceSnapshot.quote(item.name, knownIds.contains(item.name), now, priceConfig.singleCell, item.occupiedCells, ammoGrouped, item.stackQuantity);
            String text = result.text;
            int color = priceConfig.colorFor(result);
            signature.append(text == null ? 0 : text.length()).append(':').append(text == null ? "" : text).append(':').append(color).append(';');
        }
        return signature.toString();
    }

    /**
     * Sorts an item into one of three scopes and returns that scope's flag, each defaulting to
     * true. Slot type 3 counts as an attachment; a matching category string or a name in
     * MEDICAL_ITEM_NAMES counts as a medicine; everything else, including unknown or null names,
     * counts as a material.
     */
    public final boolean shouldShow(DetectedItem item) {
        AssistantPreferences preferences = prefs;
        boolean showMaterials = preferences.getFlag("scope_materials");
        boolean showMedicines = preferences.getFlag("scope_medicines");
        boolean showAttachments = preferences.getFlag("scope_attachments");
        String name = item.name;
        CatalogItem definition;
        if (name == null) {
            definition = null;
        } else {
            // The exact normalized name is tried first, then the table of unique slash-separated
            // names.
            String normalized = WindowsItemCatalog.normalizeName(name);
            definition = (CatalogItem) catalog.itemsByName.get(normalized);
            if (definition == null) {
                definition = (CatalogItem) catalog.uniqueSlashNames.get(normalized);
            }
        }
        if (definition != null && definition.slotType == 3) {
            return showAttachments;
        }
        if (definition != null && ("\u836f\u54c1".equals(definition.category) || WindowsItemCatalog.MEDICAL_ITEM_NAMES.contains(definition.name))) {
            return showMedicines;
        }
        return showMaterials;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read on every draw, because the view's screen position feeds both the forward and the
        // inverse coordinate mapping.
        getLocationOnScreen(screenOffset);
        OcrResult result = snapshot;
        textPaint.setTextSize(prefs.getLabelFontSize() * density);
        boolean labelNames = prefs.getFlag("label_names");
        boolean labelBoxes = prefs.getFlag("label_boxes");
        ColorScheme priceConfig = prefs.getPriceConfig();
        boolean ammoGrouped = prefs.getFlag("price_ammo_group");
        long now = System.currentTimeMillis();
        // Taken once, so every item in this draw is priced from the same catalog even if a sync
        // replaces it mid-draw.
        PriceCatalog priceSnapshot = cacheService.snapshot;

        ((StringBuilder) signatureBuilder.host).setLength(0);
        labeledItems.clear();
        priceItems.clear();
        // A fresh list each draw, because it is handed to the FrozenSnapshot published at the end.
        ArrayList<TaggedList> maskCandidates = new ArrayList<>();
        int drawableCount = 0;
        int labeledCount = 0;
        int priceCount = 0;
        int pendingCount = 0;
        int unpricedCount = 0;
        int expiredCount = 0;
        int clippedCount = 0;
        for (DetectedItem candidate : result.items) {
            if (candidate.name == null) continue;
            if (!shouldShow(candidate)) continue;
            RectF bounds = candidate.bounds;
            float scaleX = result.scaleX;
            float scaleY = result.scaleY;
            float offsetX = result.offsetX;
            float offsetY = result.offsetY;
            float viewLeft = screenOffset[0];
            float viewTop = screenOffset[1];
            // Map source-frame bounds into this view's coordinates.
            RectF screenBounds;
            // Maps only when the bounds are valid, both scales are finite and positive, and all
            // offsets are finite. For example, left 100 with scaleX 0.5, offsetX 20 and viewLeft
            // 10 gives 100*0.5+20-10 = 60.
            if (FrameSource.isValidRect(bounds) && Float.isFinite(scaleX) && Float.isFinite(scaleY)
                    && !(scaleX <= 0f) && !(scaleY <= 0f) && Float.isFinite(offsetX) && Float.isFinite(offsetY)
                    && Float.isFinite(viewLeft) && Float.isFinite(viewTop)) {
                screenBounds = new RectF(
                        bounds.left * scaleX + offsetX - viewLeft,
                        bounds.top * scaleY + offsetY - viewTop,
                        bounds.right * scaleX + offsetX - viewLeft,
                        bounds.bottom * scaleY + offsetY - viewTop
                );
                // The mapped rectangle is rechecked because arithmetic on extreme inputs can still
                // give an invalid result.
                if (!FrameSource.isValidRect(screenBounds)) {
                    screenBounds = null;
                }
            } else {
                screenBounds = null;
            }
            if (screenBounds == null) continue;
            AmountResult amount = priceSnapshot.quote(candidate.name, knownIds.contains(candidate.name), now, priceConfig.singleCell, candidate.occupiedCells, ammoGrouped, candidate.stackQuantity);
            if (priceConfig.labelPrices) {
                String text = amount.text;
                int color = priceConfig.colorFor(amount);
                if (text == null) {
                    text = "";
                }
                ((StringBuilder) signatureBuilder.host).append(text.length()).append(':').append(text).append(':').append(color).append(';');
            }
            // Counts only items that reached the screen with valid bounds, whatever is drawn for
            // them later.
            drawableCount++;
            // Quotes whose text equals one of two fixed strings are tallied separately for the
            // summary.
            if ("\u6682\u65e0\u4ef7\u683c".equals(amount.text)) unpricedCount++;
            if ("\u4ef7\u683c\u5df2\u8fc7\u671f".equals(amount.text)) expiredCount++;
            TaggedList maskItem = null;
            // Masks are built only when something could be drawn at all.
            if (labelNames || labelBoxes || priceConfig.labelPrices) {
                // The outer mask is the source bounds widened by 4 px and clamped to the source
                // size, so left 10.6 gives floor 10 minus 4 = 6, and right 50.2 gives ceil 51 plus
                // 4 = 55.
                int maskLeft = Math.max(0, (int) Math.floor(candidate.bounds.left) - 4);
                int maskTop = Math.max(0, (int) Math.floor(candidate.bounds.top) - 4);
                int maskRight = Math.min(host.sourceWidth, (int) Math.ceil(candidate.bounds.right) + 4);
                int maskBottom = Math.min(host.sourceHeight, (int) Math.ceil(candidate.bounds.bottom) + 4);
                // Captures everything that affects this item's drawing: bounds, name, settings,
                // price text, color and offsets. It serves as the mask's label and as the key
                // checked in host.maskSet.
                String priceSignature = candidate.bounds + "|" + candidate.name + "|" + labelNames + '|' + labelBoxes + '|' + prefs.getLabelFontSize() + '|' + priceConfig.labelPrices + '|' + amount.text + '|' + priceConfig.colorFor(amount) + '|' + priceConfig.offsetX + '|' + priceConfig.offsetY;
                if (maskLeft < maskRight && maskTop < maskBottom) {
                    // Inner frame keeps clear of the cell border on larger cells.
                    RectF frame = candidate.bounds;
                    // A frame from 10.4 to 50.7 is wider than 8, so the inset is 2, giving
                    // innerLeft ceil(10.4)+2 = 13 and innerRight floor(50.7)-2 = 48.
                    int inset = frame.width() > 8f && frame.height() > 8f ? 2 : 0;
                    int innerLeft = Math.max(0, (int) Math.ceil(frame.left) + inset);
                    int innerTop = Math.max(0, (int) Math.ceil(frame.top) + inset);
                    int innerRight = Math.min(host.sourceWidth, (int) Math.floor(frame.right) - inset);
                    int innerBottom = Math.min(host.sourceHeight, (int) Math.floor(frame.bottom) - inset);
                    maskItem = new TaggedList(
                            priceSignature,
                            new PixelRect(maskLeft, maskTop, maskRight, maskBottom),
                            new PixelRect(innerLeft, innerTop, innerRight, innerBottom),
                            Collections.emptyList()
                    );
                }
                // An item whose exact signature is already in the host's mask set is not redrawn
                // or counted; its mask, if one was built, is still kept for the snapshot.
                if (host.maskSet.contains(priceSignature)) {
                    if (maskItem != null) {
                        maskCandidates.add(maskItem);
                    }
                    continue;
                }
            }
            priceTextPaint.setColor(priceConfig.colorFor(amount));
            ArrayList<RectF> textRects = new ArrayList<>();
            // The returned bits are tallied as name or box drawn (1), price drawn (2), pending (4)
            // and clipped (8), and textRects receives the view rectangles the text was drawn into.
            int status = FrameSource.drawLabel(canvas, candidate.name, screenBounds, density, strokePaint, textPaint, backgroundPaint, knownIds, fillPaint, labelNames, labelBoxes, amount.text, priceTextPaint, priceConfig, priceConfig.labelPrices, textRects);
            if (maskItem != null) {
                // Convert the drawn text rectangles back into source-frame masks.
                ArrayList<PixelRect> textMasks = new ArrayList<>();
                for (RectF textRect : textRects) {
                    // Inverts the forward mapping and pads 3 px. Text left 60 with viewLeft 10,
                    // offsetX 20 and scaleX 0.5 gives (60+10-20)/0.5 = 100, then 97; the earlier
                    // check guarantees the scale is positive, so the division is defined.
                    int textLeft = Math.max(0, (int) Math.floor((textRect.left + viewLeft - offsetX) / scaleX) - 3);
                    int textTop = Math.max(0, (int) Math.floor((textRect.top + viewTop - offsetY) / scaleY) - 3);
                    int textRight = Math.min(host.sourceWidth, (int) Math.ceil((textRect.right + viewLeft - offsetX) / scaleX) + 3);
                    int textBottom = Math.min(host.sourceHeight, (int) Math.ceil((textRect.bottom + viewTop - offsetY) / scaleY) + 3);
                    if (textLeft < textRight && textTop < textBottom) {
                        textMasks.add(new PixelRect(textLeft, textTop, textRight, textBottom));
                    }
                }
                // Keeps the label and both rectangles and attaches the text masks.
                maskItem = new TaggedList(maskItem.label, maskItem.first, maskItem.second, textMasks);
            }
            // The mask is published only when boxes are on or a name or price was actually drawn.
            if (maskItem != null && (labelBoxes || (status & 3) != 0)) {
                maskCandidates.add(maskItem);
            }
            if ((status & 1) != 0) labeledCount++;
            if ((status & 2) != 0) priceCount++;
            if ((status & 4) != 0) pendingCount++;
            if ((status & 8) != 0) clippedCount++;
            if ((status & 3) != 0) {
                labeledItems.add(candidate);
            }
            // A drawn price without a value does not count as priced for latency tracking.
            if ((status & 2) != 0 && amount.value != null) {
                priceItems.add(candidate);
            }
        }
        // Record first-draw latencies for the current scene and its item slots.
        SessionTimingJournal latency = CaptureService.stats.trace;
        long elapsedNow = SystemClock.elapsedRealtime();
        String scene = result.source;
        long generation = host.frameId;
        long frameSampledAt = host.sourceTimestamp;
        ArrayList<DetectedItem> drawnItems = labeledItems;
        ArrayList<DetectedItem> pricedItems = priceItems;
        // The journal lives in the shared CaptureService.stats, so all reads and updates happen
        // under its lock.
        synchronized (latency) {
            SampleRecord current = latency.currentSession;
            // Frames sampled before the current session began, or from a scene the session does
            // not accept, credit no timings.
            if (current != null && SessionTimingJournal.isAcceptedScene(scene, current.category) && frameSampledAt >= latency.currentSession.timestamp) {
                if (!drawnItems.isEmpty()) {
                    SampleRecord timing = latency.currentSession;
                    // A negative value means "not yet drawn": the first draw time is stored once
                    // and logged once, measured from the first sample and from the session's size
                    // field.
                    if (timing.totalValue < 0L) {
                        timing.totalValue = elapsedNow;
                        latency.logEvent(elapsedNow, "page_first_draw",
                                "scene", scene,
                                "from_first_sample_ms", elapsedNow - timing.timestamp,
                                "from_title_detection_ms", elapsedNow - latency.currentSession.size,
                                "generation", generation);
                    }
                }
                if (!pricedItems.isEmpty()) {
                    SampleRecord timing = latency.currentSession;
                    if (timing.countValue < 0L) {
                        timing.countValue = elapsedNow;
                        latency.logEvent(elapsedNow, "page_first_price_draw",
                                "scene", scene,
                                "from_first_sample_ms", elapsedNow - timing.timestamp,
                                "generation", generation);
                    }
                }
                // The first-title session gets the same once-only draw and price times for
                // in-match frames, without log events.
                if (latency.firstTitleSession != null && "pc_in_match".equals(scene) && frameSampledAt >= latency.firstTitleSession.timestamp) {
                    if (!drawnItems.isEmpty()) {
                        SampleRecord matchTiming = latency.firstTitleSession;
                        if (matchTiming.totalValue < 0L) {
                            matchTiming.totalValue = elapsedNow;
                        }
                    }
                    if (!pricedItems.isEmpty()) {
                        SampleRecord matchTiming = latency.firstTitleSession;
                        if (matchTiming.countValue < 0L) {
                            matchTiming.countValue = elapsedNow;
                        }
                    }
                }
                // Slots with no timing entry are skipped; each candidate identity records its
                // first draw once, and only a hash of the identity is logged.
                for (DetectedItem item : drawnItems) {
                    String slot = SessionTimingJournal.rectKey(item.bounds);
                    String identity = SessionTimingJournal.identityKey(item);
                    CacheEntry slotTiming = latency.slots.get(slot);
                    if (slotTiming == null) {
                        continue;
                    }
                    ItemCandidate candidateTiming = (ItemCandidate) slotTiming.entries.get(identity);
                    if (candidateTiming != null && candidateTiming.firstDrawAt < 0L) {
                        candidateTiming.firstDrawAt = elapsedNow;
                        latency.logEvent(elapsedNow, "item_first_draw",
                                "scene", scene,
                                "slot", slot,
                                "identity", Integer.toHexString(identity.hashCode()),
                                "kind", candidateTiming.kind,
                                "from_first_accepted_frame_ms", elapsedNow - candidateTiming.firstAcceptedAt,
                                "from_first_change_ms", elapsedNow - candidateTiming.firstChangeAt,
                                "generation", generation);
                    }
                    // The slot's key and end are updated for every drawn item, even when no
                    // candidate matched.
                    slotTiming.key = identity;
                    slotTiming.end = -1L;
                }
                for (DetectedItem item : pricedItems) {
                    String slot = SessionTimingJournal.rectKey(item.bounds);
                    String identity = SessionTimingJournal.identityKey(item);
                    CacheEntry slotTiming = latency.slots.get(slot);
                    if (slotTiming == null) {
                        continue;
                    }
                    // Removing the candidate ensures each one produces at most one price event.
                    ItemCandidate candidateTiming = (ItemCandidate) slotTiming.entries.remove(identity);
                    if (candidateTiming == null) {
                        continue;
                    }
                    long acceptedToPrice = elapsedNow - candidateTiming.firstAcceptedAt;
                    // Aggregate stats cover only in-match scenes and non-initial kinds; a 1200 ms
                    // delay counts toward the over-1000 ms total but not the over-1500 ms total.
                    if ("pc_in_match".equals(scene) && !"initial_item".equals(candidateTiming.kind)) {
                        latency.sampleCount += 1L;
                        latency.totalDurationMs += acceptedToPrice;
                        latency.minDurationMs = Math.min(latency.minDurationMs, acceptedToPrice);
                        latency.maxDurationMs = Math.max(latency.maxDurationMs, acceptedToPrice);
                        if (acceptedToPrice > 1000L) {
                            latency.over1sCount += 1L;
                        }
                        if (acceptedToPrice > 1500L) {
                            latency.over15sCount += 1L;
                        }
                    }
                    String line = "\u4f1a\u8bdd+" + latency.sessionMs(elapsedNow) + " ms\uff1b\u9875\u9762=" + scene
                            + "\uff1b\u683c\u5b50=" + slot + "\uff1b\u7c7b\u578b=" + candidateTiming.kind
                            + "\uff1b\u9996\u6b21\u53ef\u8bc6\u522b\u5e27\u5230\u4ef7\u683c\u5b9e\u9645\u7ed8\u5236="
                            + acceptedToPrice + " ms\uff1b\u683c\u5b50\u9996\u6b21\u53d8\u5316\u5230\u4ef7\u683c="
                            + (elapsedNow - candidateTiming.firstChangeAt) + " ms\uff1b\u5206\u7c7b\u5b8c\u6210\u5230\u4ef7\u683c="
                            + (elapsedNow - candidateTiming.classifiedAt) + " ms";
                    // The recent-lines buffer holds at most 20 lines, dropping the oldest first.
                    if (latency.recentLines.size() >= 20) {
                        latency.recentLines.removeFirst();
                    }
                    latency.recentLines.addLast(line);
                    latency.logEvent(elapsedNow, "item_first_price_draw",
                            "scene", scene,
                            "slot", slot,
                            "identity", Integer.toHexString(identity.hashCode()),
                            "kind", candidateTiming.kind,
                            "from_first_accepted_frame_ms", acceptedToPrice,
                            "from_first_change_ms", elapsedNow - candidateTiming.firstChangeAt,
                            "classification_to_price_ms", elapsedNow - candidateTiming.classifiedAt,
                            "generation", generation);
                    // Any other candidates left in the slot are logged as superseded and then
                    // discarded.
                    if (!slotTiming.entries.isEmpty()) {
                        latency.logEvent(elapsedNow, "item_candidates_superseded", "slot", slot, "count", slotTiming.entries.size());
                    }
                    slotTiming.entries.clear();
                }
            }
        }
        // A summary is published only when the result had items, with counts from this draw and a
        // timestamp.
        if (!result.items.isEmpty()) {
            CaptureStats diagnostics = CaptureService.stats;
            long annotatedAt = SystemClock.elapsedRealtime();
            String page = result.source;
            int candidateCount = result.items.size();
            boolean pricesOn = priceConfig.labelPrices;
            String summary = "\u9875\u9762=" + page + "\uff1b\u5019\u9009=" + candidateCount + "\uff1b\u5750\u6807\u6709\u6548=" + drawableCount
                    + "\uff1b\u540d\u79f0\u7ed8\u5236=" + labeledCount + "\uff1b\u4ef7\u683c\u7ed8\u5236=" + priceCount
                    + "\uff1b\u5f85\u6838\u5bf9=" + pendingCount + "\uff1b\u65e0\u4ef7\u683c=" + unpricedCount
                    + "\uff1b\u4ef7\u683c\u8fc7\u671f=" + expiredCount + "\uff1b\u6392\u7248\u653e\u4e0d\u4e0b=" + clippedCount
                    + "\uff1b\u540d\u79f0\u5f00\u5173=" + labelNames + "\uff1b\u4ef7\u683c\u5f00\u5173=" + pricesOn;
            diagnostics.lastOverlayDraw = new core.OverlayDraw(summary, annotatedAt);
        }
        // Publishes this draw's masks with the host's current frame id and revision alongside its
        // mask set.
        host.cachedResult = new FrozenSnapshot(
                host.frameId,
                host.revision,
                maskCandidates,
                host.maskSet
        );
        // Signature and key are refreshed only after the whole draw, so they describe exactly what
        // this frame drew.
        signature = ((StringBuilder) signatureBuilder.host).toString();
        cacheKey = buildCacheKey(prefs.getLabelFontSize(), labelNames, labelBoxes, priceConfig, signature);
    }
}
