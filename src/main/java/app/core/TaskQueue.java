/*
 * Holds an insertion-ordered map of entries and a single-thread executor. close() marks the queue
 * closed and shuts the executor down: tasks already submitted may finish, but new submissions are
 * refused.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskQueue implements AutoCloseable {
    public final LinkedHashMap entries = new LinkedHashMap();
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor(new DeltaThreadFactory(3));
    public boolean started;
    public boolean closed;

    @Override
    public final synchronized void close() {
        closed = true;
        executor.shutdown();
    }
}
