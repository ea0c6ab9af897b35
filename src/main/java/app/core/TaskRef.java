/*
 * Holds five required identity strings and joins them into one unambiguous key.
 */
package app.core;

/** 任务身份的五个组成部分，均不能为空。 */
public final class TaskRef {
    public final String taskId, taskGroup, taskKind, taskRun, taskNonce;

    public TaskRef(String taskId, String taskGroup, String taskKind, String taskRun, String taskNonce) {
        // Each part is checked just before it is assigned, so any null or empty part aborts
        // construction with IllegalArgumentException.
        requireNonEmpty(taskId);
        this.taskId = taskId;
        requireNonEmpty(taskGroup);
        this.taskGroup = taskGroup;
        requireNonEmpty(taskKind);
        this.taskKind = taskKind;
        requireNonEmpty(taskRun);
        this.taskRun = taskRun;
        requireNonEmpty(taskNonce);
        this.taskNonce = taskNonce;
    }

    public static void requireNonEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing_task_identity");
        }
    }

    // 按“长度:内容”依次拼接五个部分。
    public final String toKey() {
        StringBuilder key = new StringBuilder();
        // The length prefix keeps keys unambiguous: parts starting ab, c give 2:ab1:c, while parts
        // starting a, bc give 1:a2:bc.
        for (String part : new String[]{taskId, taskGroup, taskKind, taskRun, taskNonce}) {
            key.append(part.length()).append(':').append(part);
        }
        return key.toString();
    }
}
