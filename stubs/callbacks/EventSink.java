// Stand-in for an obfuscated callback interface (callbacks.EventSink) that LocalSyncState implements.
package callbacks;

import price.feed.BindingResult;

public interface EventSink {
    void dispatch(BindingResult event);
}
