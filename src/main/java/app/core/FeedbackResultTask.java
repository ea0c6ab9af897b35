/*
 * Carries the outcome of a background job back to its screen. Mode 0 reports a feedback submission
 * to MainScreen, and mode 1 passes a task's goals and result to a SeasonTaskPanel's task store.
 * The constructor sets the mode, and run casts owner and detail back to the types that constructor
 * stored.
 */
package app.core;

import java.util.ArrayList;

public final class FeedbackResultTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final boolean success;
    public final Object detail;

    public FeedbackResultTask(MainScreen owner, boolean success, String submittedDraft) {
        mode = 0;
        this.owner = owner;
        this.success = success;
        detail = submittedDraft;
    }

    public FeedbackResultTask(SeasonTaskPanel owner, TaskDefinition task, boolean result) {
        mode = 1;
        this.owner = owner;
        detail = task;
        success = result;
    }

    @Override public void run() {
        switch (mode) {
            case 1: {
                SeasonTaskPanel panel = (SeasonTaskPanel) owner;
                ArrayList goals = ((TaskDefinition) detail).goals;
                panel.taskStore.enqueueGoals(goals, success);
                break;
            }
            default: {
                MainScreen screen = (MainScreen) owner;
                // A screen disposed before the result arrived shows no dialog.
                if (screen.disposed) return;
                if (success) {
                    AssistantPreferences prefs = screen.prefs;
                    // The draft is cleared only if it still matches what was submitted, so text
                    // typed after submitting is kept. For example, a stored "abc " trims to "abc"
                    // and is cleared after "abc" was submitted.
                    String current = prefs.prefs.getString("draft", "").trim();
                    if (((String) detail).equals(current) && !prefs.prefs.getString("draft", "").equals(""))
                        prefs.prefs.edit().putString("draft", "").remove("submission_id").apply();
                }
                screen.showMessage("问题反馈", success ? "反馈已提交。"
                        : "未能确认提交成功，草稿已保留，请稍后重试。");
                if (success) screen.setPage(screen.currentPage);
                break;
            }
        }
    }
}
