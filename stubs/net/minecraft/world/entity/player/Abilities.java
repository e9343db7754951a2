// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.player.Abilities, a player's game-mode abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, instabuild;
}
