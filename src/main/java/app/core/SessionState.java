package app.core;

import java.util.Objects;
import java.util.UUID;

public final class SessionState {
    public int mode;
    public String identity;
    public String sessionId;
    public long sequence;
    public String token;

    public synchronized boolean matches(ChatRoomState request) {
        // A snapshot matches only while no later snapshot or identity change has moved these
        // fields.
        return !request.closed && Objects.equals(this.identity, request.identity)
                && Objects.equals(this.sessionId, request.connectionId)
                && this.sequence == request.sequence
                && Objects.equals(this.token, request.roomId);
    }

    public synchronized void setIdentity(String identity) {
        if (identity == null || identity.isEmpty()) {
            throw new IllegalArgumentException("missing_identity");
        }
        // The same identity keeps its session. A new identity gets a fresh session, sequence 0 and
        // no token.
        if (this.sessionId == null || !identity.equals(this.identity)) {
            this.identity = identity;
            this.sessionId = UUID.randomUUID().toString();
            this.sequence = 0L;
            this.token = null;
        }
    }

    public synchronized ChatRoomState newSnapshot() {
        if (this.sessionId == null) {
            return null;
        }
        // Pre-increment, so the first snapshot has sequence 1 and older ones stop matching.
        return new ChatRoomState(++this.sequence, this.identity, this.sessionId, this.token, false);
    }

    public synchronized void setMode(int mode) {
        int current = this.mode;
        if (mode == 0) {
            throw new NullPointerException();
        }
        if (current == mode) {
            return;
        }
        this.mode = mode;
        // A mode change drops the token and bumps the sequence, invalidating outstanding
        // snapshots.
        this.token = null;
        this.newSnapshot();
    }
}
