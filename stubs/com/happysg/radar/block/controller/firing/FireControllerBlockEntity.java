// Stand-in for Create Radar: com.happysg.radar.block.controller.firing.FireControllerBlockEntity, the trigger: powered, it fires the cannon mount beside it.
package com.happysg.radar.block.controller.firing;

import com.happysg.radar.StandInRegistry;
import com.happysg.radar.compat.cbc.CannonUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public class FireControllerBlockEntity extends BlockEntity {
    private boolean powered;

    public FireControllerBlockEntity(BlockPos pos, BlockState state) {
        super(StandInRegistry.FIRE_BE, pos, state);
    }

    public boolean isPowered() {
        return powered;
    }

    /** Switching on fires each loaded cannon on a mount next to the controller. */
    public void setPowered(boolean on) {
        boolean rising = on && !powered;
        powered = on;
        setChanged();
        if (!rising || !(level instanceof ServerLevel sl)) return;
        for (Direction d : Direction.values()) {
            if (sl.getBlockEntity(worldPosition.relative(d)) instanceof CannonMountBlockEntity mount
                    && CannonUtil.isCannonReadyToFire(mount)) {
                PitchOrientedContraptionEntity poce = mount.getContraption();
                ((AbstractMountedCannonContraption) poce.getContraption()).fireShot(sl, poce);
            }
        }
    }
}
