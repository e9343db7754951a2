// Stand-in for Minecraft 1.21.1: net.minecraft.world.damagesource.DamageType, a kind of damage and the damage-type tags it is in.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;

public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {
}
