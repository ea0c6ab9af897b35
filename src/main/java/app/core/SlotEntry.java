package app.core;

import android.graphics.RectF;

/** The classification of one inventory slot: raw and final label, acceptance and its scores. */
public final class SlotEntry {
    public final String id;
    public final String name;
    public final String rawLabel;
    public final RectF region;
    public final boolean accepted;
    public final String reason;
    public final double confidence;
    public final double margin;
    public final boolean selected;
    public final boolean active;

    public SlotEntry(String id, String name, String rawLabel, RectF region, boolean accepted,
            String reason, double confidence, double margin, boolean selected, boolean active) {
        this.id = id;
        this.name = name;
        this.rawLabel = rawLabel;
        this.region = region;
        this.accepted = accepted;
        this.reason = reason;
        this.confidence = confidence;
        this.margin = margin;
        this.selected = selected;
        this.active = active;
    }
}
