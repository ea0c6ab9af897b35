/*
 * Holder for two ChatRoomKey values, first and second.
 */
package app.core;

public final class EndpointPair {
    public final ChatRoomKey first, second;

    public EndpointPair(ChatRoomKey first, ChatRoomKey second) {
        this.first = first;
        this.second = second;
    }
}
