// Stand-in for Create: com.simibubi.create.content.contraptions.glue.SuperGlueEntity, an entity whose box glues the blocks inside it together.
package com.simibubi.create.content.contraptions.glue;

import com.simibubi.create.StandInRegistry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class SuperGlueEntity extends Entity {
    public SuperGlueEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public SuperGlueEntity(Level level, AABB box) {
        this(StandInRegistry.SUPER_GLUE, level);
        setPos(box.getCenter().x, box.minY, box.getCenter().z);
        setBoundingBox(box);
    }
}
