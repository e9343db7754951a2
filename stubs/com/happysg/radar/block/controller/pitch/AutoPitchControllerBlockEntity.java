// Stand-in for Create Radar: com.happysg.radar.block.controller.pitch.AutoPitchControllerBlockEntity, holds the pitch a weapon group asks of its mount.
package com.happysg.radar.block.controller.pitch;

import com.happysg.radar.StandInRegistry;
import com.happysg.radar.block.behavior.networks.WeaponFiringControl;
import com.happysg.radar.block.controller.firing.FireControllerBlockEntity;
import com.happysg.radar.block.controller.yaw.AutoYawControllerBlockEntity;
import com.happysg.radar.compat.cbc.CannonUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;

public class AutoPitchControllerBlockEntity extends BlockEntity {
    private float targetAngle;
    @Nullable private WeaponFiringControl firingControl;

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

    /** Server tick: beside a cannon mount, runs the weapon group of that mount (the yaw and fire controllers
     *  touching it) and lays the mount at the controllers' angles. */
    public void tick() {
        CannonMountBlockEntity mount = CannonUtil.nextTo(level, worldPosition, CannonMountBlockEntity.class);
        if (mount == null) {
            firingControl = null;
            return;
        }
        if (firingControl == null || firingControl.cannonMount != mount) firingControl = new WeaponFiringControl(this, mount, null);
        firingControl.yawController = CannonUtil.nextTo(level, mount.getBlockPos(), AutoYawControllerBlockEntity.class);
        firingControl.fireController = CannonUtil.nextTo(level, mount.getBlockPos(), FireControllerBlockEntity.class);
        firingControl.tick();
        if (firingControl.yawController != null) mount.setYaw(firingControl.yawController.getTargetAngle());
        mount.setPitch(targetAngle);
    }
}
