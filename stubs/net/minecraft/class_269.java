// Stand-in for the game class net.minecraft.class_269 (scoreboard): keeps teams by name and which team each player name is on.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_269 {
    private final Map<String, class_268> teams = new LinkedHashMap<>();
    private final Map<String, class_268> teamOfPlayer = new HashMap<>();

    /** The team with this name, or null. */
    public class_268 method_1153(String name) {
        return teams.get(name);
    }

    /** Creates a team; the name must be free. */
    public class_268 method_1171(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        class_268 team = new class_268(this, name);
        teams.put(name, team);
        return team;
    }

    /** Puts the player on the team, taking them off any team they were on. */
    public boolean method_1172(String player, class_268 team) {
        class_268 old = teamOfPlayer.get(player);
        if (old == team) return false;
        if (old != null) method_1157(player, old);
        teamOfPlayer.put(player, team);
        team.members.add(player);
        return true;
    }

    /** Takes the player off the team; the player must be on it. */
    public void method_1157(String player, class_268 team) {
        if (teamOfPlayer.get(player) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.stubName() + "'.");
        }
        teamOfPlayer.remove(player);
        team.members.remove(player);
    }
}
