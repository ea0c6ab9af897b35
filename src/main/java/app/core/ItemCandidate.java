package app.core;

/** Latency record of one accepted item identity in a slot. */
public final class ItemCandidate {
    public final String kind;
    public final long firstAcceptedAt;
    public final long classifiedAt;
    public final long firstChangeAt;
    public long firstDrawAt = -1L;

    public ItemCandidate(String kind, long firstAcceptedAt, long classifiedAt, long firstChangeAt) {
        this.kind = kind;
        this.firstAcceptedAt = firstAcceptedAt;
        this.classifiedAt = classifiedAt;
        this.firstChangeAt = firstChangeAt;
    }
}
