/*
 * Builds Create Big Cannons autocannon groups the way players do: a mount with Create Radar pitch,
 * yaw and fire controllers touching it, and a ballistic computer north of the pitch controller.
 * All of this goes into one server booted once for the class. The first test loads six rounds and
 * a two-point fire plan, then runs ticks until the plan empties; no round may be recorded as
 * foreign, and six shots must be scored. The second test swaps a shot-counting laser into the
 * mount and adds a safe zone to the pitch controller's firing control. It then checks that the
 * group holds at AIMING for a target behind the zone and fires at a clear one. The tests use
 * mounts at x 200 and x 300, so their groups do not touch in the shared level.
 */
package com.lanvizo.firecontrol.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.happysg.radar.block.behavior.networks.WeaponFiringControl;
import com.happysg.radar.block.controller.pitch.AutoPitchControllerBlockEntity;
import com.lanvizo.firecontrol.FcConfig;
import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import java.lang.reflect.Field;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;

/** J5/J6: a weapon group built as players build it (controllers touching the mount, the pitch controller running the
 *  group each server tick), with the computer beside it. */
class WeaponGroupTest {
    static MinecraftServer server;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        Launcher.boot(Dist.DEDICATED_SERVER);
        server = new MinecraftServer();
        level = server.overworld();
    }

    @Test
    void ownRoundsAreScoredAndAdvanceTheFirePlan() {
        // The solver setting is saved and turned off for this test, then restored in the finally
        // so other tests keep the configured value.
        boolean async = FcConfig.ASYNC_SOLVER.get();
        FcConfig.ASYNC_SOLVER.set(false);
        try {
            // Foreign-shell records left by earlier runs are dropped, so the check after the plan
            // only sees this test's rounds.
            ShellTracker.forgetForeign();
            BlockPos mount = new BlockPos(200, 100, 0), pivot = mount.above(2);
            BallisticComputerBlockEntity computer = group(mount, 3);
            Item round = BuiltInRegistries.ITEM.get(cbc("ap_autocannon_round"));
            ItemStack magazine = new ItemStack(BuiltInRegistries.ITEM.get(cbc("autocannon_ammo_container")));
            // Six rounds match two plan points at three rounds each.
            AutocannonAmmoContainerItem.setMainAmmoStack(magazine, new ItemStack(round, 6));
            ((AbstractAutocannonBreechBlockEntity) level.getBlockEntity(pivot.west())).setMagazine(magazine);
            server.tickServer(() -> true);
            // The two points lie 30 blocks east of the pivot, 5 blocks to either side in z.
            computer.addPlanPoint(Vec3.atCenterOf(pivot).add(30, 0, -5));
            computer.addPlanPoint(Vec3.atCenterOf(pivot).add(30, 0, 5));
            // The loop runs up to 400 ticks and stops as soon as the plan is empty.
            for (int t = 0; t < 400 && !computer.plan().isEmpty(); t++) server.tickServer(() -> true);
            // Three rounds a point: all six must be matched to the gun for the plan to finish.
            assertTrue(computer.plan().isEmpty(), "plan stuck at point " + (computer.planIndex() + 1) + ", shells " + ShellTracker.counts());
            assertTrue(ShellTracker.foreign(level).isEmpty(), "our own rounds recorded as foreign");
            // A further 150 ticks let rounds still in flight land and be scored before the shots
            // are counted.
            for (int t = 0; t < 150; t++) server.tickServer(() -> true);
            // The computer's log is the failure message, so a short count shows what was recorded.
            assertEquals(6, computer.shots(), computer.log().toString());
        } finally {
            FcConfig.ASYNC_SOLVER.set(async);
        }
    }

    @Test
    void laserHoldsForASafeZoneOnItsLineThenFiresAtAClearTarget() throws Exception {
        BlockPos mount = new BlockPos(300, 100, 0), pivot = mount.above(2);
        BallisticComputerBlockEntity computer = group(mount, 1);
        // After one tick the mount's contraption is read and its cannon replaced by the counting
        // laser; a second tick follows the swap.
        server.tickServer(() -> true);
        PitchOrientedContraptionEntity poce = ((CannonMountBlockEntity) level.getBlockEntity(mount)).getContraption();
        MountedLaserCannonContraption laser = new MountedLaserCannonContraption(pivot);
        poce.setContraption(laser, mount);
        server.tickServer(() -> true);
        // `firingControl` is a private field of the pitch controller, so reflection is the only
        // way here to reach its `safeZones` list.
        Field group = AutoPitchControllerBlockEntity.class.getDeclaredField("firingControl");
        group.setAccessible(true);
        Vec3 centre = Vec3.atCenterOf(pivot);
        ((WeaponFiringControl) group.get(level.getBlockEntity(mount.north()))).safeZones
                .add(new AABB(centre.add(8, -2, 8), centre.add(12, 2, 12)));

        computer.designate(null, centre.add(20, 0, 20));
        for (int t = 0; t < 10; t++) server.tickServer(() -> true);
        // Ten ticks with the line blocked must produce no shot, and the report must stay at
        // aiming.
        assertEquals(0, laser.shots, "the laser fired through the safe zone");
        assertEquals(FireReport.Status.AIMING, computer.report().status());

        computer.designate(null, centre.add(-20, 0, 20));
        for (int t = 0; t < 10; t++) server.tickServer(() -> true);
        assertEquals(FireReport.Status.FIRING, computer.report().status());
        // Once the target is clear, the same ten ticks give exactly one shot.
        assertEquals(1, laser.shots);
    }

    /** An autocannon (breech west of the pivot, then spring and barrels east) on a mount with the pitch, yaw and fire
     *  controllers touching it and a computer beside the pitch controller. */
    static BallisticComputerBlockEntity group(BlockPos mount, int barrels) {
        // The cannon sits two blocks above the mount.
        BlockPos pivot = mount.above(2);
        level.setBlockAndUpdate(mount, BuiltInRegistries.BLOCK.get(cbc("cannon_mount")).defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
        // The loop runs i = -1 to `barrels`. At -1 it places the breech west of the pivot, at 0
        // the recoil spring on the pivot, and from 1 the barrels eastward. For three barrels that
        // makes five blocks, from pivot x-1 to x+3.
        for (int i = -1; i <= barrels; i++) {
            String part = i < 0 ? "breech" : i == 0 ? "recoil_spring" : "barrel";
            level.setBlockAndUpdate(pivot.east(i), BuiltInRegistries.BLOCK.get(cbc("cast_iron_autocannon_" + part))
                    .defaultBlockState().setValue(DirectionalBlock.FACING, Direction.EAST));
        }
        // A redstone block against the mount's west side powers the mount.
        level.setBlockAndUpdate(mount.west(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        level.setBlockAndUpdate(mount.north(), radar("auto_pitch_controller"));
        level.setBlockAndUpdate(mount.south(), radar("auto_yaw_controller"));
        level.setBlockAndUpdate(mount.east(), radar("fire_controller"));
        // The computer goes two blocks north of the mount, right beside the pitch controller.
        level.setBlockAndUpdate(mount.north().north(), FireControl.COMPUTER.get().defaultBlockState());
        return (BallisticComputerBlockEntity) level.getBlockEntity(mount.north().north());
    }

    static net.minecraft.world.level.block.state.BlockState radar(String name) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("create_radar", name)).defaultBlockState();
    }

    static ResourceLocation cbc(String name) {
        return ResourceLocation.fromNamespaceAndPath("createbigcannons", name);
    }

    /** Stands in for the addon's laser cannon, which Create Radar knows by its class name; counts its shots. */
    static class MountedLaserCannonContraption extends AbstractMountedCannonContraption {
        /**
         * Counts calls to `fireShot`, so a test can see whether the group fired.
         */
        int shots;

        MountedLaserCannonContraption(BlockPos pivot) {
            anchor = pivot;
            initialOrientation = Direction.EAST;
        }

        @Override
        public boolean canFire() {
            // The cannon always reports ready, so only the group's own aiming and safe-zone checks
            // decide whether it fires.
            return true;
        }

        @Override
        public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
            // Firing only counts the shot and spawns nothing.
            shots++;
        }
    }
}
