package app.core;

/**
 * What SeasonTaskPanel.summarize gathers over a task's goals: goals done of total, whether every
 * goal's cloud state is confirmed, and whether any waits to sync or is in conflict.
 */
public final class TaskSummary {
    public int done;
    public int total;
    public boolean confirmed;
    public boolean pendingSync;
    public boolean conflict;
}
