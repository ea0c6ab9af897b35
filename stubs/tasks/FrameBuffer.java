// Stand-in for an obfuscated task type (tasks.FrameBuffer) handed to CompletionListener: a type only.
package tasks;

public interface FrameBuffer {
}
