/*
 * Parses one task from catalog JSON and validates it, linking each goal to its game, catalog,
 * season and task through a TaskRef. A missing or wrongly typed field throws JSONException, and a
 * broken identity or goal count throws IllegalArgumentException, so no partial object is ever
 * built.
 */
package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaskDefinition {
    public final String taskId;
    public final String groupId;
    public final String groupName;
    public final String title;
    public final String kind;
    public final String summary;
    public final int stage;
    public final ArrayList<String> requirements;
    public final ArrayList<String> rewards;
    public final ArrayList<ItemRef> goals;
    public final HashMap<String,String> rooms;

    public TaskDefinition(JSONObject value, GameCatalog gameCatalog) throws JSONException {
        taskId = value.getString("task_id");
        groupId = value.getString("group_id");
        groupName = value.getString("group");
        title = value.getString("name");
        kind = value.getString("kind");
        summary = value.getString("summary");
        stage = value.getInt("stage");
        // A task id must carry its group prefix: group "g1" allows "g1:intro" but not "g2:intro".
        if (!taskId.startsWith(groupId + ":")) throw new IllegalArgumentException("task_group_identity");
        requirements = GameCatalog.stringList(value.getJSONArray("requirements"));
        rewards = GameCatalog.stringList(value.getJSONArray("rewards"));
        goals = new ArrayList<>();
        JSONArray taskGoals = value.getJSONArray("goals");
        for (int i = 0; i < taskGoals.length(); i++) {
            JSONObject goal = taskGoals.getJSONObject(i);
            String goalId = goal.getString("goal_id");
            // Only checks that the goal id is in UUID format; a malformed id throws
            // IllegalArgumentException.
            UUID.fromString(goalId);
            goals.add(new ItemRef(new TaskRef(gameCatalog.gameScope, gameCatalog.catalogId, gameCatalog.seasonId, taskId, goalId), goal.getString("text")));
        }
        // Accepts between 1 and 64 goals.
        if (goals.isEmpty() || goals.size() > 64) throw new IllegalArgumentException("invalid_task_goals");
        rooms = new HashMap<>();
        // The rooms object is required, and each key's value is read as a string.
        JSONObject hints = value.getJSONObject("rooms");
        Iterator<String> iterator = hints.keys();
        while (iterator.hasNext()) {
            String room = iterator.next();
            rooms.put(room, hints.getString(room));
        }
    }
}
