// Stand-in for an obfuscated datatransport type (work scheduler, work.TaskScheduler): a type only.
package work;

public interface TaskScheduler {
}
