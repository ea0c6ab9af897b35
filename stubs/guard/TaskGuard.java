// Stand-in for an obfuscated datatransport type (synchronization guard, guard.TaskGuard): a type only.
package guard;

public interface TaskGuard {
}
