package app.core;

/**
 * One immutable snapshot of the chat session taken from SessionState: the sequence it was taken
 * at, the account it belongs to, the connection and the room. closed marks the stop snapshot that
 * only carries the disconnect; it is never polled.
 */
public final class ChatRoomState {
    public final long sequence;
    public final String identity;
    public final String connectionId;
    public final String roomId;
    public final boolean closed;

    public ChatRoomState(long sequence, String identity, String connectionId, String roomId, boolean closed) {
        this.sequence = sequence;
        this.identity = identity;
        this.connectionId = connectionId;
        this.roomId = roomId;
        this.closed = closed;
    }
}
