// Stand-in for Create Radar: com.happysg.radar.compat.cbc.CannonUtil, what Create Radar reads off a CBC cannon.
package com.happysg.radar.compat.cbc;

import net.minecraft.server.level.ServerLevel;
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
}
