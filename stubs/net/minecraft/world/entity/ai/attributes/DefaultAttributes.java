// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.attributes.DefaultAttributes, attribute sets by entity type (from EntityAttributeCreationEvent; others get the mob set).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        return s != null ? s : Mob.createMobAttributes().build();
    }

    /** Called for each EntityAttributeCreationEvent.put. */
    public static void put(EntityType<?> type, AttributeSupplier s) { SUPPLIERS.put(type, s); }
}
