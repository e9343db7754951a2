// Stand-in for Create Radar: com.happysg.radar.compat.cbc.CannonUtil, what Create Radar reads off a CBC cannon.
package com.happysg.radar.compat.cbc;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public final class CannonUtil {
    /** Laser cannons come from an addon; they are known by their contraption class. */
    public static boolean isLaserCannon(AbstractMountedCannonContraption cannon) {
        return cannon.getClass().getSimpleName().contains("Laser");
    }

    /** Muzzle speed in blocks per tick: summed charge power for big cannons, barrel length for autocannons. */
    public static float getInitialVelocity(AbstractMountedCannonContraption cannon, ServerLevel level) {
        if (cannon instanceof MountedBigCannonContraption big) return big.getChargePower();
        if (cannon instanceof MountedAutocannonContraption auto) return auto.muzzleSpeed();
        return 0;
    }

    public static int getAutocannonLifetimeTicks(AbstractMountedCannonContraption cannon) {
        return cannon instanceof MountedAutocannonContraption auto ? auto.lifetimeTicks() : 0;
    }

    public static boolean isCannonReadyToFire(CannonMountBlockEntity mount) {
        PitchOrientedContraptionEntity poce = mount.getContraption();
        return poce != null && poce.getContraption() instanceof AbstractMountedCannonContraption c && c.canFire();
    }

    /** The first block entity of the given class touching {@code pos}: a group's controllers touch its mount. */
    @Nullable
    public static <T> T nextTo(Level level, BlockPos pos, Class<T> type) {
        for (Direction d : Direction.values())
            if (type.isInstance(level.getBlockEntity(pos.relative(d)))) return type.cast(level.getBlockEntity(pos.relative(d)));
        return null;
    }
}
