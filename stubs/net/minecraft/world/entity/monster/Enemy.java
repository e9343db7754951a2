// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.monster.Enemy, marker for hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
