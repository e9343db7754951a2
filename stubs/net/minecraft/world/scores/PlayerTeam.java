// Stand-in for Minecraft 1.21.1: net.minecraft.world.scores.PlayerTeam, a named scoreboard team and its player names.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

public class PlayerTeam {
    private final Set<String> players = new HashSet<>();

    /**
     * Name is dropped, unlike Minecraft.
     */
    public PlayerTeam(Scoreboard scoreboard, String name) {}

    public Set<String> getPlayers() { return players; }
}
