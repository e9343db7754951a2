// Stand-in for Minecraft 1.21.1: net.minecraft.world.damagesource.DamageSources, the level's factory of common damage sources.
package net.minecraft.world.damagesource;

import java.util.Set;

public class DamageSources {
    private static final DamageType GENERIC = new DamageType("generic", Set.of());

    public DamageSource generic() { return new DamageSource(GENERIC); }
}
