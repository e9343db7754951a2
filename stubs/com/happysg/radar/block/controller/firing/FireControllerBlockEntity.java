// Stand-in for Create Radar: com.happysg.radar.block.controller.firing.FireControllerBlockEntity, the trigger: its power is the fire signal of the cannon mount it touches.
package com.happysg.radar.block.controller.firing;

import com.happysg.radar.StandInRegistry;
import com.happysg.radar.compat.cbc.CannonUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;

public class FireControllerBlockEntity extends BlockEntity {
    private boolean powered;

    public FireControllerBlockEntity(BlockPos pos, BlockState state) {
        super(StandInRegistry.FIRE_BE, pos, state);
    }

    public boolean isPowered() {
        return powered;
    }

    /** The controller touches the group's cannon mount: its power is the mount's fire signal. */
    public void setPowered(boolean on) {
        if (on == powered) return;
        powered = on;
        setChanged();
        if (level == null || level.isClientSide) return;
        CannonMountBlockEntity mount = CannonUtil.nextTo(level, worldPosition, CannonMountBlockEntity.class);
        if (mount != null) mount.setFirePowered(on);
    }
}
