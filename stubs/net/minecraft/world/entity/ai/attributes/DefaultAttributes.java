// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.attributes.DefaultAttributes, attribute sets by entity type (vanilla + EntityAttributeCreationEvent).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>(Map.of(
            EntityType.BLAZE, Monster.createMonsterAttributes().add(Attributes.ATTACK_DAMAGE, 6.0).add(Attributes.MOVEMENT_SPEED, 0.23).build(),
            EntityType.HUSK, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.23).build(),
            EntityType.PLAYER, LivingEntity.createLivingAttributes().add(Attributes.MOVEMENT_SPEED, 0.1).build()));

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        return s != null ? s : Mob.createMobAttributes().build();
    }


    /** Called for each EntityAttributeCreationEvent.put. */
    public static void put(EntityType<?> type, AttributeSupplier s) { SUPPLIERS.put(type, s); }
}
