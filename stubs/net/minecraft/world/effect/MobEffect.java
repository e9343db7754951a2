// Stand-in for Minecraft 1.21.1: net.minecraft.world.effect.MobEffect, a status effect kind.
package net.minecraft.world.effect;

public record MobEffect(String name) {
}
