package app.core;

import java.util.concurrent.Executor;

/** Runs each command inline on the calling thread. */
public final class DirectExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        // Exceptions from the command propagate directly to the caller.
        command.run();
    }
}
