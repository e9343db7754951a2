// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption, an autocannon on a mount fed from its breech.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import rbasamoyai.createbigcannons.cannons.autocannon.IAutocannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;

public class MountedAutocannonContraption extends AbstractMountedCannonContraption {
    /** Barrel blocks in front of the breech. */
    public int barrelCount() {
        int n = 0;
        for (BlockPos p = startPos.relative(initialOrientation); n < 64
                && presentBlockEntities.get(p) instanceof IAutocannonBlockEntity; p = p.relative(initialOrientation)) n++;
        return n;
    }

    /** Each barrel block adds one block per tick of muzzle speed. */
    public float muzzleSpeed() {
        return Math.max(1, barrelCount());
    }

    public int lifetimeTicks() {
        return 60 + 10 * barrelCount();
    }

    private AbstractAutocannonBreechBlockEntity breech() {
        return presentBlockEntities.get(startPos) instanceof AbstractAutocannonBreechBlockEntity b ? b : null;
    }

    @Override
    public boolean canFire() {
        AbstractAutocannonBreechBlockEntity b = breech();
        return b != null && (!b.getInputBuffer().isEmpty() || AutocannonAmmoContainerItem.getTotalAmmoCount(b.getMagazine()) > 0);
    }

    @Override
    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
        AbstractAutocannonBreechBlockEntity b = breech();
        if (b == null) return;
        ItemStack round = b.extractNextInput();
        if (!(round.getItem() instanceof AutocannonAmmoItem ammo)) return;
        AbstractCannonProjectile p = ammo.getAutocannonProjectile(round, level);
        if (p == null) return;
        BlockPos muzzle = startPos.relative(initialOrientation, barrelCount() + 1);
        Vec3 spawn = entity.toGlobalVector(Vec3.atCenterOf(muzzle), 0);
        Vec3 dir = entity.toGlobalVector(Vec3.atCenterOf(BlockPos.ZERO.relative(initialOrientation)), 0)
                .subtract(entity.toGlobalVector(Vec3.atCenterOf(BlockPos.ZERO), 0)).normalize();
        p.setPos(spawn.x, spawn.y, spawn.z);
        p.setDeltaMovement(dir.scale(muzzleSpeed()));
        p.setLifetime(lifetimeTicks());
        level.addFreshEntity(p);
    }
}
