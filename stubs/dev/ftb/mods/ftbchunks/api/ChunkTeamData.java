// Stand-in for FTB Chunks: dev.ftb.mods.ftbchunks.api.ChunkTeamData, a team's claim data with its allies.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.Team;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class ChunkTeamData {
    private final Team team;
    private final Set<UUID> allies = new LinkedHashSet<>();

    public ChunkTeamData(Team team) {
        this.team = team;
    }

    public Team getTeam() { return team; }
    public Set<UUID> getAllies() { return allies; }
    public boolean isTeamMember(UUID player) { return team.getMembers().contains(player); }
    public boolean isAlly(UUID player) { return allies.contains(player); }
}
