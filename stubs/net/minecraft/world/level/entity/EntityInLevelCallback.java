// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.entity.EntityInLevelCallback, the level's hook told when an entity is removed.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

public interface EntityInLevelCallback {
    /**
     * The real interface also has onMove.
     */
    EntityInLevelCallback NULL = reason -> {};

    void onRemove(Entity.RemovalReason reason);
}
