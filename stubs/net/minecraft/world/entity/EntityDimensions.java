// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.EntityDimensions, an entity type's box size.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

/**
 * Lacks vanilla's eye height, attachments and fixed flag.
 */
public record EntityDimensions(float width, float height) {
    public static EntityDimensions scalable(float w, float h) { return new EntityDimensions(w, h); }

    public AABB makeBoundingBox(double x, double y, double z) {
        double r = width / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + height, z + r);
    }
}
