// Stand-in for Create Radar: com.happysg.radar.block.controller.pitch.AutoPitchControllerBlockEntity, holds the pitch a weapon group asks of its mount.
package com.happysg.radar.block.controller.pitch;

import com.happysg.radar.StandInRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AutoPitchControllerBlockEntity extends BlockEntity {
    private float targetAngle;

    public AutoPitchControllerBlockEntity(BlockPos pos, BlockState state) {
        super(StandInRegistry.PITCH_BE, pos, state);
    }

    public void setTargetAngle(float angle) {
        targetAngle = angle;
        setChanged();
    }

    public float getTargetAngle() {
        return targetAngle;
    }
}
