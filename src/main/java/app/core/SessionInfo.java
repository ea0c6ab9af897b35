/*
 * Records a session's start and end millis, tagged with a new random UUID.
 */
package app.core;

import java.util.UUID;

public final class SessionInfo {
    public final String sessionId = UUID.randomUUID().toString();
    public final long startMillis;
    public final long endMillis;
    public SessionInfo(long start, long end) { startMillis = start; endMillis = end; }
}
