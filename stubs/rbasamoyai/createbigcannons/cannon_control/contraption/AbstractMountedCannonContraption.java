// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption, a cannon lifted onto a mount.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.Contraption;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public abstract class AbstractMountedCannonContraption extends Contraption {
    protected Direction initialOrientation = Direction.NORTH;
    /** Local position of the breech end of the bore. */
    protected BlockPos startPos = BlockPos.ZERO;

    public Direction initialOrientation() {
        return initialOrientation;
    }

    public BlockPos getStartPos() {
        return startPos;
    }

    public float maximumElevation() {
        return 90;
    }

    public float maximumDepression() {
        return 90;
    }

    /** Whether a shot is loaded and the cannon can fire. */
    public abstract boolean canFire();

    public abstract void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity);
}
