/*
 * Immutable key built from a ChatRoomKey's id, label and profile plus a user id. equals and
 * hashCode both use all four fields, so equal keys hash alike in maps and sets. equals needs this
 * key's fields to be non-null.
 */
package app.core;

import java.util.Objects;

public final class TaskKey {
  public final String taskId;
  public final String goalId;
  public final ItemBounds goal;
  public final String owner;

  public TaskKey(ChatRoomKey identity, String userId) {
    taskId = identity.id;
    goalId = identity.label;
    goal = identity.profile;
    owner = userId;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TaskKey)) {
      return false;
    }
    TaskKey other = (TaskKey) obj;
    return taskId.equals(other.taskId)
        && goalId.equals(other.goalId)
        && goal.equals(other.goal)
        && owner.equals(other.owner);
  }

  @Override
  public int hashCode() {
    return Objects.hash(taskId, goalId, goal, owner);
  }
}
