// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption, an autocannon on a mount fed from its breech.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.phys.Vec3;
import rbasamoyai.createbigcannons.cannons.autocannon.AutocannonBlock;
import rbasamoyai.createbigcannons.cannons.autocannon.IAutocannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;

public class MountedAutocannonContraption extends AbstractMountedCannonContraption {
    /** Lifts the autocannon lying along its facing axis through {@code pivot}; the bore points away from its breech. */
    public static MountedAutocannonContraption assemble(Level level, BlockPos pivot) {
        if (!(level.getBlockState(pivot).getBlock() instanceof AutocannonBlock)) throw new IllegalStateException("no autocannon block at " + pivot.toShortString());
        Direction facing = level.getBlockState(pivot).getValue(DirectionalBlock.FACING);
        BlockPos back = end(level, pivot, facing.getOpposite()), front = end(level, pivot, facing);
        boolean backBreech = part(level, back) == AutocannonBlock.Part.BREECH;
        if (!backBreech && part(level, front) != AutocannonBlock.Part.BREECH)
            throw new IllegalStateException("autocannon has no breech at either end");
        MountedAutocannonContraption c = new MountedAutocannonContraption();
        c.lift(level, pivot, backBreech ? back : front, backBreech ? front : back, backBreech ? facing : facing.getOpposite());
        return c;
    }

    private static BlockPos end(Level level, BlockPos from, Direction d) {
        BlockPos p = from;
        for (int i = 0; i < 64 && part(level, p) != null && part(level, p.relative(d)) != null
                && level.getBlockState(p.relative(d)).getValue(DirectionalBlock.FACING).getAxis() == d.getAxis(); i++) p = p.relative(d);
        return p;
    }

    private static AutocannonBlock.Part part(Level level, BlockPos p) {
        return level.getBlockState(p).getBlock() instanceof AutocannonBlock b ? b.part : null;
    }

    /** Autocannon parts in front of the breech. */
    private int length() {
        int n = 0;
        for (BlockPos p = startPos.relative(initialOrientation); n < 64
                && presentBlockEntities.get(p) instanceof IAutocannonBlockEntity; p = p.relative(initialOrientation)) n++;
        return n;
    }

    /** Each barrel block adds one block per tick of muzzle speed. */
    public float muzzleSpeed() {
        // Speed here is one block per tick for each barrel block anywhere in the contraption, with
        // a floor of 1. Three barrels give 3, and a breech with only a spring gives 1. The mod
        // derives autocannon speed from the cannon material's properties.
        int barrels = 0;
        for (var info : blocks.values())
            if (info.state().getBlock() instanceof AutocannonBlock b && b.part == AutocannonBlock.Part.BARREL) barrels++;
        return Math.max(1, barrels);
    }

    public int lifetimeTicks() {
        return 60 + 10 * length();
    }

    private AbstractAutocannonBreechBlockEntity breech() {
        return presentBlockEntities.get(startPos) instanceof AbstractAutocannonBreechBlockEntity b ? b : null;
    }

    @Override
    public boolean canFire() {
        AbstractAutocannonBreechBlockEntity b = breech();
        return b != null && (!b.getInputBuffer().isEmpty() || AutocannonAmmoContainerItem.getTotalAmmoCount(b.getMagazine()) > 0);
    }

    /** Fires the next round from the buffer (else the magazine) half a block past the muzzle. */
    @Override
    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
        AbstractAutocannonBreechBlockEntity b = breech();
        if (b == null) return;
        ItemStack round = b.extractNextInput();
        if (!(round.getItem() instanceof AutocannonAmmoItem ammo)) return;
        AbstractCannonProjectile p = ammo.getAutocannonProjectile(round, level);
        if (p == null) return;
        Vec3 local = Vec3.atCenterOf(startPos.relative(initialOrientation, length() + 1))
                .add(initialOrientation.getStepX() * 0.5, initialOrientation.getStepY() * 0.5, initialOrientation.getStepZ() * 0.5);
        Vec3 spawn = entity.toGlobalVector(local, 0);
        p.setPos(spawn.x, spawn.y, spawn.z);
        p.setDeltaMovement(boreDirection(entity).scale(muzzleSpeed()));
        p.setLifetime(lifetimeTicks());
        level.addFreshEntity(p);
    }
}
