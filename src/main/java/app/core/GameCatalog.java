/*
 * Builds a season task catalog from JSON and checks a user's progress snapshot against it. The
 * constructor reads the identity fields first. It then creates each TaskDefinition with this
 * catalog, indexes tasks by task id and their goals by source key, and throws on any duplicate.
 * parseProgress requires the snapshot's user, catalog id and revision to match and accepts each
 * goal once, with a boolean flag and a bounded integer revision. It returns results in snapshot
 * order.
 */
package app.core;

public final class GameCatalog {
  public final String catalogId;
  public final String gameScope;
  public final String seasonId;
  public final String catalogRevision;
  public final String source;
  public final java.util.HashSet<String> matchmakingPlatforms;
  public final java.util.ArrayList<TaskDefinition> tasks = new java.util.ArrayList<>();
  public final java.util.LinkedHashMap<String, ItemRef> goalsById =
      new java.util.LinkedHashMap<>();
  public final java.util.LinkedHashMap<String, TaskDefinition> tasksById =
      new java.util.LinkedHashMap<>();

  public GameCatalog(org.json.JSONObject json) throws org.json.JSONException {
    catalogId = json.getString("catalog_id");
    gameScope = json.getString("game_scope");
    seasonId = json.getString("season_id");
    catalogRevision = json.getString("catalog_revision");
    source = json.getString("source");
    // Required fields; their values are not kept.
    json.getString("source_retrieved");
    json.getBoolean("prerelease");
    var verified =
        new java.util.HashSet<String>(
            stringList(json.getJSONArray("verified_matchmaking_platforms")));
    // When supported_matchmaking_platforms is present it replaces the verified list entirely; the
    // verified array is required either way.
    var supported = json.optJSONArray("supported_matchmaking_platforms");
    matchmakingPlatforms =
        supported == null
            ? new java.util.HashSet<>(verified)
            : new java.util.HashSet<>(stringList(supported));
    json.optString("validation_note", "");
    var array = json.getJSONArray("tasks");
    for (int i = 0; i < array.length(); i++) {
      // Every identity field is already assigned here, so each TaskDefinition sees them on the
      // catalog passed to it.
      var task = new TaskDefinition(array.getJSONObject(i), this);
      if (tasksById.put(task.taskId, task) != null) {
        throw new IllegalArgumentException("duplicate_task");
      }
      tasks.add(task);
      for (var goal : task.goals) {
        if (goalsById.put(goal.source.toKey(), goal) != null) {
          throw new IllegalArgumentException("duplicate_goal");
        }
      }
    }
  }

  public static java.util.ArrayList<String> stringList(org.json.JSONArray array)
      throws org.json.JSONException {
    var result = new java.util.ArrayList<String>();
    for (int i = 0; i < array.length(); i++) {
      result.add(array.getString(i));
    }
    return result;
  }

  public java.util.LinkedHashMap<String, Revision> parseProgress(
      org.json.JSONObject json, String userId, java.util.Set<String> expectedKeys)
      throws org.json.JSONException {
    if (!userId.equals(json.getString("user_id"))
        || !catalogId.equals(json.getString("catalog_id"))
        || !catalogRevision.equals(json.getString("catalog_revision"))) {
      throw new IllegalArgumentException("progress_identity_mismatch");
    }
    var result = new java.util.LinkedHashMap<String, Revision>();
    var array = json.getJSONArray("items");
    for (int i = 0; i < array.length(); i++) {
      var item = array.getJSONObject(i);
      // The key is rebuilt from this catalog's scope, id and season plus the item's ids. It
      // matches goalsById only if it equals the string from the goal's source.toKey().
      var identity =
          new TaskRef(
              gameScope,
              catalogId,
              seasonId,
              item.getString("task_id"),
              item.getString("goal_id"));
      // Unknown goals, repeats and a completed value that is not a JSON boolean, such as the
      // string "true", are rejected.
      if (!goalsById.containsKey(identity.toKey())
          || result.containsKey(identity.toKey())
          || !(item.get("completed") instanceof Boolean)) {
        throw new IllegalArgumentException("invalid_progress_goal");
      }
      var revision = item.get("revision");
      // The revision must be an Integer or Long from 0 to 2^53 − 1; a Double such as 3.0 is
      // rejected, as are -1 and 2^53.
      if (!(revision instanceof Integer) && !(revision instanceof Long)
          || ((Number) revision).longValue() < 0
          || ((Number) revision).longValue() > 9007199254740991L) {
        throw new IllegalArgumentException("invalid_progress_revision");
      }
      result.put(
          identity.toKey(),
          new Revision(((Number) revision).longValue(), item.getBoolean("completed")));
    }
    // The keys must equal expectedKeys exactly, so a missing goal and an extra goal both fail.
    if (!result.keySet().equals(expectedKeys)) {
      throw new IllegalArgumentException("incomplete_progress_snapshot");
    }
    return result;
  }
}
