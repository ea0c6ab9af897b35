// Stand-in for an obfuscated datatransport type (work initializer, work.TaskRunner), not the app's
// app.core.TaskRunner: only the constructor MentionMessage.get() calls.
package work;

import java.util.concurrent.Executor;

import guard.TaskGuard;
import store.TaskStore;

public final class TaskRunner {
    public TaskRunner(Executor executor, TaskStore store, TaskScheduler scheduler, TaskGuard guard) {
    }
}
