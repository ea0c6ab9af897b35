// Stand-in for an obfuscated datatransport type (event store, store.TaskStore), not the app's
// app.core.TaskStore: a type only.
package store;

public interface TaskStore {
}
