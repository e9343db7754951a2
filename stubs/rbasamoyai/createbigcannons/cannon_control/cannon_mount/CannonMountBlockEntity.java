// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity, the mount that assembles and lays a cannon.
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;
import rbasamoyai.createbigcannons.StandInRegistry;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannons.autocannon.AutocannonBlock;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/**
 * A plain block entity whose yaw and pitch are set directly through setYaw and setPitch; the mod's
 * mount is a Create kinetic block entity that turns the cannon from shaft rotation.
 */
public class CannonMountBlockEntity extends BlockEntity {
    @Nullable private PitchOrientedContraptionEntity mountedContraption;
    @Nullable private Exception lastException;
    private float cannonYaw, cannonPitch;
    /** Ticks between autocannon shots while the fire signal holds. */
    private static final int AUTOCANNON_COOLDOWN = 4;
    private boolean firePowered;
    private int cooldown;

    public CannonMountBlockEntity(BlockPos pos, BlockState state) {
        super(StandInRegistry.MOUNT_BE, pos, state);
    }

    @Nullable
    public PitchOrientedContraptionEntity getContraption() {
        return mountedContraption == null || mountedContraption.isRemoved() ? null : mountedContraption;
    }

    @Nullable
    public Exception getLastAssemblyException() {
        return lastException;
    }

    public float getYaw() {
        return cannonYaw;
    }

    public float getPitch() {
        return cannonPitch;
    }

    public void setYaw(float yaw) {
        cannonYaw = yaw;
        PitchOrientedContraptionEntity e = getContraption();
        if (e != null) e.setAngles(cannonYaw, cannonPitch);
    }

    public void setPitch(float pitch) {
        PitchOrientedContraptionEntity e = getContraption();
        cannonPitch = e == null ? pitch : Math.max(-e.maximumDepression(), Math.min(e.maximumElevation(), pitch));
        if (e != null) e.setAngles(cannonYaw, cannonPitch);
    }

    /** Lifts the cannon two blocks above the mount onto a contraption entity. */
    public void assemble() {
        if (level == null || level.isClientSide || getContraption() != null) return;
        BlockState state = getBlockState();
        Direction facing = state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        try {
            BlockPos pivot = worldPosition.above(2);
            AbstractMountedCannonContraption c = level.getBlockState(pivot).getBlock() instanceof AutocannonBlock
                    ? MountedAutocannonContraption.assemble(level, pivot) : MountedBigCannonContraption.assemble(level, pivot, facing);
            PitchOrientedContraptionEntity e = StandInRegistry.CONTRAPTION.create(level);
            e.setContraption(c, worldPosition);
            cannonYaw = e.yaw;
            cannonPitch = 0;
            level.addFreshEntity(e);
            mountedContraption = e;
            lastException = null;
        } catch (RuntimeException ex) {
            lastException = ex;
        }
        setChanged();
    }

    /** The fire signal: a big cannon fires once as it rises, an autocannon keeps firing while it holds. */
    public void setFirePowered(boolean on) {
        boolean rising = on && !firePowered;
        firePowered = on;
        if (rising) fire();
    }

    private void fire() {
        PitchOrientedContraptionEntity e = getContraption();
        if (e != null && level instanceof ServerLevel sl && e.getContraption() instanceof AbstractMountedCannonContraption c && c.canFire()) {
            c.fireShot(sl, e);
            cooldown = AUTOCANNON_COOLDOWN;
        }
    }

    /** Server tick: a powered mount assembles; an assembled one holds its cannon at the set angles. */
    public void tick() {
        if (level == null || level.isClientSide) return;
        PitchOrientedContraptionEntity e = getContraption();
        if (e == null && level.hasNeighborSignal(worldPosition)) assemble();
        else if (e != null) {
            e.setAngles(cannonYaw, cannonPitch);
            if (firePowered && e.getContraption() instanceof MountedAutocannonContraption && --cooldown <= 0) fire();
        }
    }
}
