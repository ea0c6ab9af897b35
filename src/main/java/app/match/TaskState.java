/*
 * Mutable per-task progress record that reset clears.
 */
package app.match;

public final class TaskState {

    public String source;
    public String stage;
    public String label;
    public int retries;
    public long deadline;
    public long resetCount;
    public long lastUpdate;

    // 返回 1：没有阶段（仓库阶段且不允许时先重置）；2：没有截止时间；3：有截止时间。
    public final int resolve(boolean warehouseAllowed) {
        if ("warehouse".equals(this.stage) && !warehouseAllowed) {
            // Reset also raises resetCount, so a blocked warehouse stage is counted as a reset.
            this.reset();
            return 1;
        }

        if (this.stage == null) {
            return 1;
        }

        return this.deadline >= 0L ? 3 : 2;
    }

    public final void reset() {
        this.stage = null;
        this.source = null;
        this.retries = 0;
        // A value of -1 makes resolve report no deadline.
        this.deadline = -1L;
        this.resetCount++;
    }
}
