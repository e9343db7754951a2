// Stand-in for Minecraft 1.21.1: net.minecraft.world.damagesource.DamageSources, the level's factory of common damage sources.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;

public class DamageSources {
    private static final DamageType GENERIC = new DamageType("generic", Set.of());
    private static final DamageType GENERIC_KILL = new DamageType("genericKill", Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY));

    public DamageSource generic() { return new DamageSource(GENERIC); }
    public DamageSource genericKill() { return new DamageSource(GENERIC_KILL); }
}
