// Stand-in for FTB Teams: dev.ftb.mods.ftbteams.api.FTBTeamsAPI, entry point to an in-memory team manager.
package dev.ftb.mods.ftbteams.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class FTBTeamsAPI {
    private static final API API = new API();

    public static API api() { return API; }

    public static final class API {
        private final TeamManager manager = new TeamManager();

        public boolean isManagerLoaded() { return true; }
        public TeamManager getManager() { return manager; }
    }

    public static final class TeamManager {
        private final List<Team> teams = new ArrayList<>();

        /** Creates a team holding these players. */
        public synchronized Team createTeam(String name, UUID... players) {
            Team t = new Team(name);
            t.getMembers().addAll(List.of(players));
            teams.add(t);
            return t;
        }

        public synchronized Optional<Team> getTeamForPlayerID(UUID player) {
            // Only teams made by createTeam are found, so the result can be empty, while FTB Teams
            // gives each known player a personal team.
            return teams.stream().filter(t -> t.getMembers().contains(player)).findFirst();
        }

        public boolean arePlayersInSameTeam(UUID a, UUID b) {
            Optional<Team> t = getTeamForPlayerID(a);
            return t.isPresent() && t.get().getMembers().contains(b);
        }
    }
}
