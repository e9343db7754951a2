// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption, a big cannon on a mount that fires its loaded shot.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.IntegratedPropellantProjectile;

public class MountedBigCannonContraption extends AbstractMountedCannonContraption {
    /** Lifts the joined big-cannon blocks through {@code pivot} out of the level; the bore points away from the breech. */
    public static MountedBigCannonContraption assemble(Level level, BlockPos pivot, Direction fallback) {
        BlockState at = level.getBlockState(pivot);
        if (!(level.getBlockEntity(pivot) instanceof IBigCannonBlockEntity) || !at.hasProperty(DirectionalBlock.FACING))
            throw new IllegalStateException("no cannon block at " + pivot.toShortString());
        Direction facing = at.getValue(DirectionalBlock.FACING);
        BlockPos back = end(level, pivot, facing.getOpposite()), front = end(level, pivot, facing);
        boolean backBreech = isBreech(level, back), frontBreech = isBreech(level, front);
        Direction o = frontBreech && !backBreech ? facing.getOpposite() : facing;
        if (!backBreech && !frontBreech && fallback.getAxis() == facing.getAxis()) o = fallback;
        BlockPos start = o == facing ? back : front, stop = o == facing ? front : back;
        MountedBigCannonContraption c = new MountedBigCannonContraption();
        c.lift(level, pivot, start, stop, o);
        return c;
    }

    private static BlockPos end(Level level, BlockPos from, Direction d) {
        BlockPos p = from;
        for (int i = 0; i < 64 && level.getBlockEntity(p) instanceof IBigCannonBlockEntity a
                && a.cannonBehavior().isConnectedTo(d)
                && level.getBlockEntity(p.relative(d)) instanceof IBigCannonBlockEntity; i++) p = p.relative(d);
        return p;
    }

    private static boolean isBreech(Level level, BlockPos p) {
        return level.getBlockState(p).getBlock() instanceof BigCannonBlock b && b.breech;
    }

    /** What the bore holds, read from the breech forward: charge power, the shell, and the bore blocks holding them. */
    private record Load(float charges, int powder, AbstractBigCannonProjectile projectile, List<BigCannonBehavior> used, BlockPos muzzle) {}

    private Load readLoad(Level level, boolean makeProjectile) {
        float charges = 0;
        int powder = 0;
        List<StructureBlockInfo> shell = new ArrayList<>();
        List<BigCannonBehavior> used = new ArrayList<>();
        AbstractBigCannonProjectile projectile = null;
        boolean complete = false;
        BlockPos pos = startPos, muzzle = startPos;
        for (int i = 0; i < 256 && presentBlockEntities.get(pos) instanceof IBigCannonBlockEntity cbe; i++, pos = pos.relative(initialOrientation)) {
            muzzle = pos;
            BigCannonBehavior b = cbe.cannonBehavior();
            StructureBlockInfo info = b.block();
            Block block = info.state().getBlock();
            if (complete) continue;
            if (info.state().isAir()) {
                if (shell.isEmpty() && charges > 0) charges = Math.max(charges - 1, 0);
            } else if (block instanceof ProjectileBlock<?> pb) {
                shell.add(info);
                used.add(b);
                if (pb.isComplete(shell, initialOrientation)) {
                    complete = true;
                    if (makeProjectile) {
                        projectile = pb.getProjectile(level, shell);
                        charges += projectile.addedChargePower();
                        if (projectile instanceof IntegratedPropellantProjectile ip) charges += Math.max(0, ip.getChargePower());
                    }
                }
            } else if (block instanceof BigCannonPropellantBlock prop && shell.isEmpty()) {
                charges += Math.max(0, prop.getChargePower(info));
                powder++;
                used.add(b);
            }
        }
        return new Load(charges, powder, projectile, complete ? used : List.of(), muzzle);
    }

    /** Summed charge power of the propellant in the bore. */
    public float getChargePower() {
        return readLoad(null, false).charges();
    }

    @Override
    public boolean canFire() {
        return !readLoad(null, false).used().isEmpty();
    }

    /** Fires the loaded shot from the muzzle with speed = summed charge power; empties the bore. */
    @Override
    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
        Load load = readLoad(level, true);
        if (load.projectile() == null || load.charges() <= 0) return;
        for (BigCannonBehavior b : load.used()) b.removeBlock();
        if (!CBCConfigs.server().failure.disableAllFailure.get()
                && load.powder() > CBCConfigs.server().failure.maxSafeCharges.getF()) {
            // A burst here only discards the contraption entity, with no explosion, and the bore's
            // load was already removed above; in the mod an overloaded cannon fails by exploding.
            entity.discard(); // the overloaded bore bursts
            return;
        }
        Vec3 spawn = entity.toGlobalVector(Vec3.atCenterOf(load.muzzle()), 0);
        // Speed equals the summed charge power, with no spread, so charges totalling 4 send the
        // shell off at 4 blocks per tick along the bore; the mod adds spread to each big-cannon
        // shot.
        Vec3 vel = boreDirection(entity).scale(load.charges());
        // On a Sable ship the cannon sits in the ship's plot: the shell starts in the world, carried along.
        SubLevelAccess ship = SableCompanion.INSTANCE.getContaining(level, entity.blockPosition());
        if (ship != null) {
            Vec3 plot = spawn;
            spawn = ship.logicalPose().transformPosition(plot);
            vel = ship.logicalPose().transformNormal(vel);
            if (CBCConfigs.server().compat.sableProjectilesInheritPhysicsObjectVelocity.get()) {
                Vector3d v = Sable.HELPER.getVelocity(level, ship, new Vector3d(plot.x, plot.y, plot.z), new Vector3d());
                vel = vel.add(v.x * 0.05, v.y * 0.05, v.z * 0.05);
            }
        }
        AbstractBigCannonProjectile p = load.projectile();
        p.setPos(spawn.x, spawn.y, spawn.z);
        p.setDeltaMovement(vel);
        level.addFreshEntity(p);
    }
}
