// Stand-in for an obfuscated executor wrapper (executor.WrappedExecutor): runs each task on the
// wrapped executor.
package executor;

import java.util.concurrent.Executor;

public final class WrappedExecutor implements Executor {
    private final Executor delegate;

    public WrappedExecutor(Executor delegate, int kind) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable task) {
        delegate.execute(task);
    }
}
