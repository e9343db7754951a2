// Stand-in for Minecraft 1.21.1: net.minecraft.world.damagesource.DamageSources, the level's factory of common damage sources.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final DamageType GENERIC = new DamageType("generic", Set.of());
    private static final DamageType GENERIC_KILL = new DamageType("genericKill", Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY));
    private static final DamageType OUT_OF_WORLD = new DamageType("outOfWorld", Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY));
    private static final DamageType EXPLOSION = new DamageType("explosion", Set.of(DamageTypeTags.IS_EXPLOSION));
    private static final DamageType MOB = new DamageType("mob", Set.of());
    private static final DamageType PLAYER = new DamageType("player", Set.of());
    private static final DamageType PROJECTILE = new DamageType("thrown", Set.of(DamageTypeTags.IS_PROJECTILE));

    public DamageSource generic() { return new DamageSource(GENERIC); }
    public DamageSource genericKill() { return new DamageSource(GENERIC_KILL); }
    public DamageSource fellOutOfWorld() { return new DamageSource(OUT_OF_WORLD); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(MOB, mob); }
    public DamageSource playerAttack(Player player) { return new DamageSource(PLAYER, player); }
    public DamageSource thrown(Entity projectile, Entity owner) { return new DamageSource(PROJECTILE, projectile, owner); }
    public DamageSource explosion(Entity direct, Entity causing) { return new DamageSource(EXPLOSION, direct, causing); }
}
