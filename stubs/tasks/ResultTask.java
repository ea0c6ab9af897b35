// Stand-in for an obfuscated service-connection runnable (tasks.ResultTask) that LocalSyncState posts:
// when run it hands the binding result to the owner's registered listener.
package tasks;

import app.core.LocalSyncState;
import price.feed.BindingResult;

public final class ResultTask implements Runnable {
    private final LocalSyncState owner;
    private final BindingResult result;

    public ResultTask(LocalSyncState owner, BindingResult result, int kind, boolean flag) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        owner.notifyListener(result);
    }
}
