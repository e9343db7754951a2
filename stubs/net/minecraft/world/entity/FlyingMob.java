// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.FlyingMob, a mob that flies without gravity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }

    /**
     * Input is ignored here; vanilla applies it through moveRelative.
     */
    @Override
    public void travel(Vec3 input) {
        Vec3 v = getDeltaMovement();
        move(MoverType.SELF, v);
        setDeltaMovement(v.scale(0.91));
    }
}
