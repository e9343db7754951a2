// Stand-in for Create Radar: com.happysg.radar.block.controller.yaw.AutoYawControllerBlockEntity, holds the yaw a weapon group asks of its mount.
package com.happysg.radar.block.controller.yaw;

import com.happysg.radar.StandInRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AutoYawControllerBlockEntity extends BlockEntity {
    private float targetAngle;

    public AutoYawControllerBlockEntity(BlockPos pos, BlockState state) {
        super(StandInRegistry.YAW_BE, pos, state);
    }

    /** Degrees, kept in 0..360. */
    public void setTargetAngle(float angle) {
        targetAngle = (angle % 360 + 360) % 360;
        setChanged();
    }

    public float getTargetAngle() {
        return targetAngle;
    }
}
