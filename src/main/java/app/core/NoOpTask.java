/*
 * A Runnable whose run does nothing, for callers that need a task with no effect.
 */
package app.core;

public final class NoOpTask implements Runnable {
    @Override
    public final void run() {}
}
