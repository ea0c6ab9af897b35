package app.match;

import java.util.List;

/**
 * Detections that belong together, with the best (closest) of them.
 */
public final class MatchGroup {
    public final MatchResult best;
    public final List<MatchResult> members;

    public MatchGroup(MatchResult best, List<MatchResult> members) {
        this.best = best;
        this.members = members;
    }
}
