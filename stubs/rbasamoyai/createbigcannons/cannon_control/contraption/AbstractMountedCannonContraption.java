// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption, a cannon lifted onto a mount.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.Contraption;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractMountedCannonContraption extends Contraption {
    protected Direction initialOrientation = Direction.NORTH;
    /** Local position of the breech end of the bore. */
    protected BlockPos startPos = BlockPos.ZERO;

    /** Lifts the blocks from {@code start} to {@code stop} along {@code o} out of the level into this contraption. */
    protected void lift(Level level, BlockPos pivot, BlockPos start, BlockPos stop, Direction o) {
        anchor = pivot;
        initialOrientation = o;
        startPos = start.subtract(pivot);
        for (BlockPos p = start; ; p = p.relative(o)) {
            BlockPos local = p.subtract(pivot);
            blocks.put(local, new StructureBlockInfo(local, level.getBlockState(p), null));
            presentBlockEntities.put(local, level.getBlockEntity(p));
            if (p.equals(stop)) break;
        }
        for (BlockPos p = start; ; p = p.relative(o)) {
            level.removeBlockEntity(p);
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 2 | 16);
            if (p.equals(stop)) break;
        }
    }

    public Direction initialOrientation() {
        return initialOrientation;
    }

    public BlockPos getStartPos() {
        return startPos;
    }

    /** The bore's world direction on the entity carrying this cannon. */
    protected Vec3 boreDirection(PitchOrientedContraptionEntity entity) {
        return entity.toGlobalVector(Vec3.atCenterOf(BlockPos.ZERO.relative(initialOrientation)), 0)
                .subtract(entity.toGlobalVector(Vec3.atCenterOf(BlockPos.ZERO), 0)).normalize();
    }

    /** Whether a shot is loaded and the cannon can fire. */
    public abstract boolean canFire();

    public abstract void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity);
}
