// Stand-in for FTB Teams: dev.ftb.mods.ftbteams.api.Team, a named team with members.
package dev.ftb.mods.ftbteams.api;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;

public class Team {
    private final String name;
    private final Set<UUID> members = new LinkedHashSet<>();

    public Team(String name) {
        this.name = name;
    }

    public Component getName() { return Component.literal(name); }
    public Set<UUID> getMembers() { return members; }
}
