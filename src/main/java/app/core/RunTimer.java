/*
 * Synchronized run state: resume() counts a session and clears the pause timestamp, and snapshot()
 * turns the fields into a PlayerState.
 */
package app.core;

// Run state; reports running only while the last timestamp is at most 5 seconds old.
public final class RunTimer {
    public boolean running;
    public boolean paused;
    public long startedAt;
    public long elapsed;
    public long sessions;
    public long lastPause;
    public long pausedAt;

    public final synchronized void resume() {
        ++this.sessions;
        this.pausedAt = -1L;
    }

    public final synchronized PlayerState snapshot(long now) {
        String state;
        // Running requires the running flag, no pause, and a pausedAt within 5000 ms before now.
        // For example, with pausedAt 10,000 a now of 14,000 gives running, while 15,001 or 9,000
        // gives paused. A pausedAt of -1, as left by resume(), also gives paused.
        if (!this.running) {
            state = "not_running";
        } else if (!this.paused && this.pausedAt >= 0L
                && now >= this.pausedAt && now - this.pausedAt <= 5_000L) {
            state = "running";
        } else {
            state = "paused";
        }
        return new PlayerState(state, this.elapsed, this.startedAt, this.sessions);
    }
}
