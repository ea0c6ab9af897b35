// Stand-in for an obfuscated task completion listener (tasks.CompletionListener) that TimedLoadCallback implements.
package tasks;

public interface CompletionListener {
    void onComplete(FrameBuffer result);
}
