/*
 * Runs the fire-control mod inside a live game server. Pure tests call the solver, guidance,
 * targeting, board and IFF code directly. World tests build real Create Big Cannons guns, Create
 * Radars controllers and Sable ships, then drive them through onEachTick, runAfterDelay and
 * succeedWhen callbacks. Most world tests share one loop: rig() assembles the hardware, each tick
 * ticks the WeaponFiringControl group and lays the mount on the controllers' angles, and
 * succeedWhen rereads the computer's FireReport until it passes or times out. Shared state lives
 * in FcConfig settings and in static boards such as BatteryBoard, ShipBeacons and Pings, keyed
 * with random UUIDs so tests stay apart.
 */
package com.lanvizo.firecontrol;

import com.happysg.radar.block.behavior.networks.WeaponFiringControl;
import com.happysg.radar.block.behavior.networks.WeaponNetworkData;
import com.happysg.radar.block.behavior.networks.config.TargetingConfig;
import com.happysg.radar.block.controller.firing.FireControllerBlockEntity;
import com.happysg.radar.block.controller.pitch.AutoPitchControllerBlockEntity;
import com.happysg.radar.block.controller.yaw.AutoYawControllerBlockEntity;
import com.lanvizo.firecontrol.ballistics.FiringSolver;
import com.lanvizo.firecontrol.ballistics.ShellModel;
import com.lanvizo.firecontrol.ballistics.SolverPool;
import com.lanvizo.firecontrol.ballistics.TargetMotion;
import com.lanvizo.firecontrol.ballistics.V3;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.cannon.CannonProbe;
import com.lanvizo.firecontrol.chair.CommandChairs;
import com.lanvizo.firecontrol.chair.DamageMonitor;
import com.lanvizo.firecontrol.chair.Pings;
import com.lanvizo.firecontrol.control.BatteryBoard;
import com.lanvizo.firecontrol.control.ComputerFireControl;
import com.lanvizo.firecontrol.control.FireReport;
import com.lanvizo.firecontrol.control.ShellTracker;
import com.lanvizo.firecontrol.iff.Iff;
import com.lanvizo.firecontrol.iff.ShipBeacons;
import com.lanvizo.firecontrol.missile.MissileGuidance;
import com.lanvizo.firecontrol.net.BattleMapPayload;
import com.lanvizo.firecontrol.optic.CameraOptics;
import com.lanvizo.firecontrol.optic.OpticMath;
import com.lanvizo.firecontrol.practice.PracticeDrone;
import com.lanvizo.firecontrol.ship.Ships;
import com.lanvizo.firecontrol.target.AutoTargeting;
import com.lanvizo.firecontrol.target.BaseFinder;
import com.lanvizo.firecontrol.target.Contact;
import com.lanvizo.firecontrol.target.Sensor;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.squishy.cbcaeronauticsmissiles.content.mount.MissileMountBlockEntity;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

/**
 * In-game tests for the fire-control features: the solver is checked against an independent
 * flight simulation stepped in these tests, and real Create Big Cannons cannons do the shooting.
 */
@GameTestHolder(FireControl.MODID)
@PrefixGameTestTemplate(false)
public final class FireControlGameTests {
    /**
     * Every member is static and reached through the game-test framework, so no instance is ever
     * needed.
     */
    private FireControlGameTests() {}

    // ------------------------------------------------------------------ solver

    /** The search finds a firing solution for each kind of target and the shot holds up against
     *  the independent simulation. A target out of range has none. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void solverMath(GameTestHelper helper) {
        // One shell model serves the first four cases. The quadratic-drag case builds its own
        // model with different numbers, so a change to ShellModel's constructor order must be
        // carried to both.
        ShellModel shot = new ShellModel(8.0, -0.05, 0.01, false, 3.0, true, 0);

        // Each call below solves the arcs and re-flies each solution independently; the final
        // boolean says whether the HIGH arc is checked too. The turning-plane case differs from
        // the plane case only in a nonzero third TargetMotion argument, and it passes false, so
        // only its other arcs must be solvable.
        check(helper, "static", shot, V3.ZERO, TargetMotion.fixed(new V3(200, 0, 30)), true);
        check(helper, "plane", shot, V3.ZERO, new TargetMotion(new V3(250, 76, 0), new V3(0, 0, 1.2), V3.ZERO), true);
        check(helper, "turning plane", shot, V3.ZERO,
                new TargetMotion(new V3(250, 76, 0), new V3(0, 0, 1.2), new V3(-0.02, 0, 0)), false);
        // The nonzero shooter velocity reaches both the solver and independentMiss. There it is
        // added to the launch velocity only when the shell model inherits velocity, so both sides
        // agree on whether the shooter's motion carries into the shot.
        check(helper, "from moving ship", shot, new V3(0.6, 0, -0.4),
                new TargetMotion(new V3(300, -36, 100), new V3(-0.3, 0, 0.2), V3.ZERO), true);
        check(helper, "quadratic drag", new ShellModel(10.0, -0.05, 0.0005, true, 4.0, false, 0), V3.ZERO,
                TargetMotion.fixed(new V3(400, 0, -100)), true);

        // A fixed target 5000 blocks out along x, given the same remaining arguments check() uses.
        // solve must report it by returning null rather than returning a poor solution.
        FiringSolver far = new FiringSolver(shot, V3.ZERO, V3.ZERO,
                TargetMotion.fixed(new V3(5000, 0, 0)), 0.0, 1200);
        helper.assertTrue(far.solve(FiringSolver.Arc.LOW, null, 0.05) == null,
                "a target far out of range must have no solution");
        helper.succeed();
    }

    /**
     * Works through FiringSolver.Arc.values() in order, skipping HIGH when high is false, so an
     * arc added to the enum is checked here too. For each arc it builds a new solver from V3.ZERO,
     * solves, and passes the solution's direction to independentMiss, where the miss must stay
     * under 0.1 blocks. sol.elevation() is in radians and is converted with Math.toDegrees only
     * for the log.
     */
    private static void check(GameTestHelper helper, String name, ShellModel shell, V3 shooterVel,
                              TargetMotion target, boolean high) {
        for (FiringSolver.Arc arc : FiringSolver.Arc.values()) {
            if (arc == FiringSolver.Arc.HIGH && !high) continue;
            FiringSolver solver = new FiringSolver(shell, V3.ZERO, shooterVel, target, 0.0, 1200);
            FiringSolver.Solution sol = solver.solve(arc, null, 0.05);
            // assertTrue throws when its condition is false, so past this line sol is known to be
            // non-null.
            helper.assertTrue(sol != null, name + " " + arc + ": no solution");
            double miss = independentMiss(shell, sol.direction(), shooterVel, target);
            helper.assertTrue(miss < 0.1, name + " " + arc + ": independent flight misses by " + miss);
            FireControl.LOGGER.info(
                    "[FireControl/test] {} {}: elevation {} deg, flight {} ticks, miss {} ({} sims)",
                    name, arc, String.format("%.2f", Math.toDegrees(sol.elevation())),
                    String.format("%.1f", sol.flightTicks()), String.format("%.4f", miss), solver.simulations());
        }
    }

    /** Flies the shell with a fine sub-tick step and measures its closest approach to the moving
     *  target. */
    private static double independentMiss(ShellModel shell, V3 dir, V3 shooterVel, TargetMotion target) {
        // The shot starts spawnDistance blocks along dir from V3.ZERO, the same origin check()
        // hands the solver. Launch velocity is muzzleSpeed along dir, plus the shooter's velocity
        // when the model inherits it. Position and velocity are kept in plain arrays because
        // shell.step advances them in place.
        V3 spawn = dir.scale(shell.spawnDistance());
        double[] p = {spawn.x(), spawn.y(), spawn.z()};
        V3 v0 = dir.scale(shell.muzzleSpeed()).add(shell.inheritVelocity() ? shooterVel : V3.ZERO);
        double[] v = {v0.x(), v0.y(), v0.z()};
        double best = Double.MAX_VALUE;
        // Flies for 1200 ticks, the same number check() passes to the solver, whatever the shell
        // does, so a close pass late in flight is still measured.
        for (int k = 0; k < 1200; k++) {
            // step overwrites p, so the old position is copied first; the pair gives the straight
            // chord the shell covers during tick k.
            double[] prev = p.clone();
            shell.step(p, v);
            // Samples 21 points along the chord, f = 0, 0.05, ... 1, and compares each with the
            // target at the matching fractional time k + f, which is why target.at takes a
            // fractional tick. For a shell moving 8 blocks per tick, the samples are 0.4 blocks
            // apart.
            for (int s = 0; s <= 20; s++) {
                double f = s / 20.0;
                V3 shellPos = new V3(prev[0] + (p[0] - prev[0]) * f, prev[1] + (p[1] - prev[1]) * f,
                        prev[2] + (p[2] - prev[2]) * f);
                best = Math.min(best, shellPos.sub(target.at(k + f)).length());
            }
        }
        // Returns the nearest sample. Only discrete points are compared, so the result can
        // overstate the true closest approach along the chords but never understate it.
        return best;
    }

    /** Against a crossing target, steering at the guidance lead point hits, and gets there clearly
     *  sooner than pure pursuit. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void missileIntercept(GameTestHelper helper) {
        // The two runs share start, speed and turn limit and differ only in where the missile
        // steers, so the gap between their hit ticks comes from the guidance alone.
        double[] pursuit = missileRun(false);
        double[] intercept = missileRun(true);
        FireControl.LOGGER.info(
                "[FireControl/test] missile vs crossing plane: pursuit hit after {} s, "
                        + "intercept hit after {} s (closest {} / {} blocks)",
                fmt(pursuit[1] / 20.0), fmt(intercept[1] / 20.0), fmt(pursuit[0]), fmt(intercept[0]));
        // Index 0 of each result is the closest approach and index 1 the first hit tick. If
        // pursuit hits at tick 100, intercept must hit before tick 85. If pursuit never hits, its
        // 9999 lets the second check pass whenever intercept hits at all.
        helper.assertTrue(intercept[0] < 2.0, "intercept guidance must hit, closest approach " + intercept[0]);
        helper.assertTrue(intercept[1] < pursuit[1] * 0.85,
                "intercept guidance must get there clearly sooner than pure pursuit");
        helper.succeed();
    }

    /** Returns {closest approach in blocks, tick of the first hit or 9999}. */
    private static double[] missileRun(boolean lead) {
        // The missile starts at the origin heading mostly east and slightly up at 55 blocks a
        // second; with dt = 0.05 s it covers 2.75 blocks a tick. The target starts 250 east and 60
        // up and crosses along +z at 35 blocks a second, 1.75 a tick. The 240 ticks give twelve
        // seconds of flight.
        Vector3d m = new Vector3d(0, 0, 0);
        Vector3d heading = new Vector3d(1, 0.2, 0).normalize();
        double speed = 55.0;
        Vector3d t = new Vector3d(250, 60, 0);
        Vector3d tv = new Vector3d(0, 0, 35);
        double best = Double.MAX_VALUE;
        double dt = 0.05;
        double hitTick = 9999.0;
        for (int tick = 0; tick < 240; tick++) {
            Vector3d vel = new Vector3d(heading).mul(speed);
            // With lead on, the steering point comes from MissileGuidance.steerPoint, given the
            // missile's position and velocity and the target's. Otherwise the missile aims at the
            // target's present position, which is pure pursuit.
            Vector3d aim = lead
                    ? MissileGuidance.steerPoint(m, vel, t, tv, 0.8)
                    : new Vector3d(t);
            // heading.angle returns radians, so the limit of 2.5 degrees per tick (50 degrees a
            // second) is converted before the comparison.
            Vector3d want = new Vector3d(aim).sub(m).normalize();
            double angle = heading.angle(want);
            double max = Math.toRadians(2.5);
            // A turn wider than the limit rotates heading by exactly the limit, about the axis
            // heading × want, which swings it toward want. A narrower turn snaps straight onto
            // want. Either way heading stays a unit vector, so speed stays at 55.
            if (angle > max) {
                Vector3d axis = new Vector3d(heading).cross(want).normalize();
                heading.rotateAxis(max, axis.x, axis.y, axis.z);
            } else {
                heading.set(want);
            }
            // Both bodies move in straight lines over the tick, so 11 samples at matching
            // fractions f = 0, 0.1, ... 1 compare where each is at the same instant; best keeps
            // the running minimum.
            Vector3d step = new Vector3d(heading).mul(speed * dt);
            Vector3d tStep = new Vector3d(tv).mul(dt);
            for (int s = 0; s <= 10; s++) {
                double f = s / 10.0;
                Vector3d mp = new Vector3d(step).mul(f).add(m);
                Vector3d tp = new Vector3d(tStep).mul(f).add(t);
                best = Math.min(best, mp.distance(tp));
            }
            // best only ever falls, so the first tick on which it drops under 2 blocks is the hit.
            // hitTick > tick holds only until that first hit is recorded, because ticks rise and
            // hitTick starts at 9999.
            if (best < 2.0 && hitTick > tick) hitTick = tick;
            // Positions advance only after sampling, so tick k's samples run from the positions at
            // the start of that tick.
            m.add(step);
            t.add(tStep);
        }
        return new double[]{best, hitTick};
    }

    // ------------------------------------------------- real cannons

    /** A real Create Big Cannons cannon is loaded, laid on the solver's solution and fired; the
     *  shell is traced through its flight and must pass close to the target at the predicted
     *  muzzle speed. Run once with a low arc and once with a high arc. */
    @GameTest(template = "empty", batch = "fc_cannon_low", timeoutTicks = 500)
    public static void realCannonDirect(GameTestHelper helper) {
        // Low-arc run against a target 70 east, 6 up and 25 south of the gun's pivot, within a
        // 500-tick timeout.
        realCannon(helper, FiringSolver.Arc.LOW, new V3(70, 6, 25));
    }

    /**
     * High-arc run against a target 96 west, 4 up and 128 south. succeedWhen waits for the whole
     * predicted flight plus ten ticks, and the 900-tick timeout leaves room for the longer lob.
     */
    @GameTest(template = "empty", batch = "fc_cannon_high", timeoutTicks = 900)
    public static void realCannonLob(GameTestHelper helper) {
        realCannon(helper, FiringSolver.Arc.HIGH, new V3(-96, 4, 128));
    }

    /**
     * The steps must run in this order. The cannon must assemble and be probed before the solver
     * can run, chunks must be forced before the shell leaves, and the shot is fired only after the
     * mount has had five ticks to turn. Shared arrays carry state between the tick listener, the
     * delayed firing task and the succeedWhen check.
     */
    private static void realCannon(GameTestHelper helper, FiringSolver.Arc arc, V3 offset) {
        ServerLevel level = helper.getLevel();
        // Game-test areas are walled in barrier blocks, which would stop the shell, so they are
        // replaced with air first.
        clearBarriers(helper);
        // Turns on the Create Big Cannons server option that disables every kind of cannon
        // failure. The setting is server-wide, so later tests run with it on as well.
        CBCConfigs.server().failure.disableAllFailure.set(true);
        BlockPos mountPos = helper.absolutePos(new BlockPos(4, 2, 4));
        // buildCannon loads two powder charges and a solid shot, powers the mount and returns its
        // contraption, or null when assembly failed.
        PitchOrientedContraptionEntity poce = buildCannon(helper, mountPos, 2);
        helper.assertTrue(poce != null, "the cannon must assemble on its mount");
        CannonMountBlockEntity mount = (CannonMountBlockEntity) level.getBlockEntity(mountPos);

        // Learn the loadout from the real cannon.
        CannonProbe.Loadout loadout = CannonProbe.loadout(level, poce);
        // The shell model comes from what the probe reads off the loaded contraption. A muzzle
        // speed of zero means it saw no charges or shell, and every number derived from it would
        // be meaningless.
        ShellModel shell = loadout.shell();
        helper.assertTrue(shell.muzzleSpeed() > 0, "the probe must see the loaded shell and charges");

        // aim.pivot() is the point the solver treats as the gun's position. The target is placed
        // relative to it, so the offset reads the same wherever the test area sits.
        CannonProbe.Aim aim = CannonProbe.aim(level, poce);
        V3 target = aim.pivot().add(offset);

        // Keep the firing line loaded for the whole flight.
        forceLoad(level, aim.pivot(), target, true);

        // Built with the pivot as the gun's position, V3.ZERO as the shooter velocity since the
        // mount stands on the ground, and a fixed target.
        FiringSolver solver = new FiringSolver(shell, aim.pivot(), V3.ZERO, TargetMotion.fixed(target), 0.0, 1200);
        FiringSolver.Solution sol = solver.solve(arc, null, 0.05);
        helper.assertTrue(sol != null, "no " + arc + " solution for " + offset + " with speed " + shell.muzzleSpeed());

        // mountAngles turns the solved direction into the yaw and pitch, in degrees, that the
        // mount takes. The mount is then set directly instead of being turned by a controller.
        double[] yawPitch = mountAngles(sol.direction());
        FireControl.LOGGER.info(
                "[FireControl/test] {} shot: speed {} gravity {} drag {} spawn {} -> yaw {} pitch {} flight {}",
                arc, shell.muzzleSpeed(), shell.gravity(), shell.drag(), shell.spawnDistance(),
                fmt(yawPitch[0]), fmt(yawPitch[1]), fmt(sol.flightTicks()));
        mount.setYaw((float) yawPitch[0]);
        mount.setPitch((float) yawPitch[1]);

        // One-element arrays let the lambdas below change these values, since lambdas may only
        // capture effectively final locals. firedAt stays -1 until the shot, and the tick listener
        // ignores every tick before then.
        long[] firedAt = {-1L};
        List<Vec3> track = new ArrayList<>();
        Vec3[] firstVel = {null};
        AbstractCannonProjectile[] shellEntity = {null};
        // After firing, the first tick that finds a cannon projectile within a 40-block cube
        // around the pivot adopts it and records its first position and velocity. Every later tick
        // appends its position until the entity is removed, giving one sample per tick for the
        // closest-approach and drift checks.
        helper.onEachTick(() -> {
            if (firedAt[0] < 0) return;
            if (shellEntity[0] == null) {
                List<AbstractCannonProjectile> found = level.getEntitiesOfClass(AbstractCannonProjectile.class,
                        AABB.ofSize(Ships.vec(aim.pivot()), 40.0, 40.0, 40.0));
                if (!found.isEmpty()) {
                    shellEntity[0] = found.get(0);
                    track.add(shellEntity[0].position());
                    firstVel[0] = shellEntity[0].getDeltaMovement();
                }
                return;
            }
            if (shellEntity[0].isRemoved()) return;
            track.add(shellEntity[0].position());
            // Fallback for a shell whose velocity was not taken when it was adopted. Both writes
            // check for null first, so firstVel is set once and never overwritten.
            if (firstVel[0] == null) firstVel[0] = shellEntity[0].getDeltaMovement();
        });

        // Five ticks after laying, the barrel's actual direction is compared with the solution.
        // For unit vectors the dot product is the cosine of the angle between them. It is capped
        // at 1 because rounding can push it just above, where acos returns NaN. A dot of 0.99999
        // gives about 0.00447 rad, or 0.256 degrees, inside the 0.3-degree limit.
        helper.runAfterDelay(5, () -> {
            // The barrel must point where the computer asked; verify it did, then fire.
            CannonProbe.Aim now = CannonProbe.aim(level, poce);
            double err = Math.toDegrees(Math.acos(Math.min(1.0, now.barrel().dot(sol.direction()))));
            FireControl.LOGGER.info("[FireControl/test] barrel {} wanted {} ({} deg apart)",
                    now.barrel(), sol.direction(), fmt(err));
            helper.assertTrue(err < 0.3, "the barrel must point where the computer asked: off by "
                    + fmt(err) + " deg, barrel " + now.barrel() + " wanted " + sol.direction());

            ((AbstractMountedCannonContraption) poce.getContraption()).fireShot(level, poce);
            // firedAt is set only after fireShot returns, and that is what lets the tick listener
            // start looking for the shell.
            firedAt[0] = level.getGameTime();
        });

        // succeedWhen reruns its check every tick until it passes; a failing assertTrue only means
        // try again next tick. reported keeps the long diagnostic log to the first run that gets
        // past the waiting and sighting checks.
        boolean[] reported = {false};
        helper.succeedWhen(() -> {
            // Nothing is judged until the shell has been fired and the predicted flight time plus
            // ten ticks has passed, so the track covers the whole flight.
            helper.assertTrue(firedAt[0] >= 0 && level.getGameTime() - firedAt[0] > sol.flightTicks() + 10,
                    "shell still flying");
            helper.assertTrue(track.size() > 3, "the shell was never seen");
            double best = Double.MAX_VALUE;
            // Measures the target's distance to each straight segment between consecutive samples.
            // A shell that passes the target between two ticks is then measured at its nearest
            // point, not only at the samples.
            for (int i = 1; i < track.size(); i++) {
                best = Math.min(best, segmentDistance(track.get(i - 1), track.get(i), Ships.vec(target)));
            }
            // firstVel is non-null here: the track can hold more than three points only once the
            // shell was adopted, and adopting it records its velocity.
            double speed = firstVel[0].length();
            if (!reported[0]) {
                reported[0] = true;
                // Diagnostic only: replays the shell model from the first sampled position and
                // velocity and compares each step with the real sample for the same tick, up to
                // the predicted flight length. The largest gap is logged as physics drift and is
                // not asserted.
                double[] p = {track.get(0).x, track.get(0).y, track.get(0).z};
                double[] v = {firstVel[0].x, firstVel[0].y, firstVel[0].z};
                double drift = 0.0;
                for (int i = 1; i < Math.min(track.size(), (int) sol.flightTicks()); i++) {
                    shell.step(p, v);
                    drift = Math.max(drift, new Vec3(p[0], p[1], p[2]).distanceTo(track.get(i)));
                }
                Vec3 last = track.get(track.size() - 1);
                FireControl.LOGGER.info("[FireControl/test] {} shot: muzzle speed {} (predicted {}), "
                                + "closest approach {} blocks, {} ticks seen, physics drift {} blocks; "
                                + "first {} predicted spawn {}; last {} in {}",
                        arc, fmt(speed), fmt(shell.muzzleSpeed()), fmt(best), track.size(), fmt(drift),
                        track.get(0), solver.spawnPoint(sol.direction()),
                        last, level.getBlockState(BlockPos.containing(last)));
            }
            // The measured muzzle speed must be within 5% of the predicted one. For a predicted
            // 8.0 blocks per tick, anything strictly between 7.6 and 8.4 passes.
            helper.assertTrue(Math.abs(speed - shell.muzzleSpeed()) < 0.05 * shell.muzzleSpeed(),
                    "muzzle speed " + speed + " vs predicted " + shell.muzzleSpeed());
            helper.assertTrue(best < 2.5, arc + " shot missed by " + fmt(best) + " blocks");
            // Chunks are released only on the passing run, after every assertion. A failed check
            // returns before this line and leaves them forced for the next attempt.
            forceLoad(level, aim.pivot(), target, false);
        });
    }

    /** The {yaw, pitch} in degrees for a direction, as the mount expects. */
    private static double[] mountAngles(V3 d) {
        // atan2(-x, z) measures yaw from +z: a direction toward +z gives 0 and one toward -x gives
        // 90. Pitch is asin(y), which presumes a unit direction. For d = (1, 0, 0), atan2(-1, 0)
        // is -90 degrees, wrapped below to 270, and pitch is 0.
        double yaw = Math.toDegrees(Math.atan2(-d.x(), d.z()));
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90. Adding 360 and taking %
        // again maps every yaw into [0, 360).
        yaw = ((yaw % 360) + 360) % 360;
        double pitch = Math.toDegrees(Math.asin(d.y()));
        return new double[]{yaw, pitch};
    }

    // ------------------------------------------------ auto-engage through Create Radars

    /** A Ballistic Computer next to a Create Radars weapon group writes the solver's firing
     *  solution to the pitch and yaw controllers, and fires once the gun is laid. */
    @GameTest(template = "empty", batch = "fc_radar", timeoutTicks = 200)
    public static void radarGroupUsesComputer(GameTestHelper helper) {
        // Builds by hand the same hardware rig() builds: the cannon on its mount, the computer
        // directly north of the mount, and the three Create Radars controllers in a row five
        // blocks south. One WeaponFiringControl ticks them as a group.
        ServerLevel level = helper.getLevel();
        // The solver runs synchronously for each wfc.tick() so that a single tick leaves a finished
        // report to read at once. The old value is put back right after each tick, before any
        // assertion can fail the test.
        boolean asyncBefore = FcConfig.ASYNC_SOLVER.get();
        clearBarriers(helper);
        CBCConfigs.server().failure.disableAllFailure.set(true);
        BlockPos mountPos = helper.absolutePos(new BlockPos(4, 2, 4));
        PitchOrientedContraptionEntity poce = buildCannon(helper, mountPos, 2);
        helper.assertTrue(poce != null, "the cannon must assemble on its mount");
        CannonMountBlockEntity mount = (CannonMountBlockEntity) level.getBlockEntity(mountPos);

        BlockPos computerPos = mountPos.north();
        level.setBlockAndUpdate(computerPos, FireControl.COMPUTER.get().defaultBlockState());
        BallisticComputerBlockEntity computer = (BallisticComputerBlockEntity) level.getBlockEntity(computerPos);

        BlockPos pitchPos = helper.absolutePos(new BlockPos(1, 2, 9));
        BlockPos yawPos = helper.absolutePos(new BlockPos(3, 2, 9));
        BlockPos firePos = helper.absolutePos(new BlockPos(5, 2, 9));
        level.setBlockAndUpdate(pitchPos, block("create_radar:auto_pitch_controller").defaultBlockState());
        level.setBlockAndUpdate(yawPos, block("create_radar:auto_yaw_controller").defaultBlockState());
        level.setBlockAndUpdate(firePos, block("create_radar:fire_controller").defaultBlockState());
        AutoPitchControllerBlockEntity pitch = (AutoPitchControllerBlockEntity) level.getBlockEntity(pitchPos);
        AutoYawControllerBlockEntity yaw = (AutoYawControllerBlockEntity) level.getBlockEntity(yawPos);
        FireControllerBlockEntity fire = (FireControllerBlockEntity) level.getBlockEntity(firePos);
        helper.assertTrue(pitch != null && yaw != null && fire != null, "Create Radars controllers must place");

        // The group is built from the pitch controller, mount and yaw controller. The fire
        // controller is a public field and is assigned separately.
        WeaponFiringControl wfc = new WeaponFiringControl(pitch, mount, yaw);
        wfc.fireController = fire;

        CannonProbe.Aim aim = CannonProbe.aim(level, poce);
        // The target block lies 20 east, 3 up and 60 north of the pivot (north is -z). Its centre
        // is the fixed target both for the group and for the independent solve below.
        BlockPos targetBlock = BlockPos.containing(Ships.vec(aim.pivot().add(new V3(20, 3, -60))));
        forceLoad(level, aim.pivot(), Ships.v3(Vec3.atCenterOf(targetBlock)), true);
        // Clear barrier blocks around the firing line.
        BlockPos c0 = BlockPos.containing(Ships.vec(aim.pivot()));
        // Clears barriers in a box from 30 west to 40 east, 6 below to 30 above, and 80 north to
        // 10 south of the pivot, which encloses the line to the target.
        for (BlockPos p : BlockPos.betweenClosed(c0.offset(-30, -6, -80), c0.offset(40, 30, 10))) {
            if (level.getBlockState(p).is(Blocks.BARRIER)) {
                // Flag 2 sends the change to clients without updating neighbouring blocks.
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        TargetingConfig cfg = new TargetingConfig(true, true, true, true, false, true, true, false);
        // Gives the group a fixed block to shoot at, along with the positions of the mount and of
        // the yaw, pitch and fire controllers.
        wfc.setBinoTarget(targetBlock, cfg,
                new WeaponNetworkData.WeaponGroupView(mountPos, yawPos, pitchPos, firePos), false);

        FcConfig.ASYNC_SOLVER.set(false);
        wfc.tick();
        FcConfig.ASYNC_SOLVER.set(asyncBefore);
        // IDLE or NO_TARGET after a synchronous tick would mean the computer never took up the
        // group's target.
        FireReport report = computer.report();
        helper.assertTrue(report.status() != FireReport.Status.IDLE
                && report.status() != FireReport.Status.NO_TARGET,
                "the computer must have run the group, status " + report.status());

        // The controllers hold the solver's firing solution.
        FiringSolver solver = new FiringSolver(
                CannonProbe.loadout(level, poce).shell(),
                aim.pivot(), V3.ZERO,
                TargetMotion.fixed(Ships.v3(Vec3.atCenterOf(targetBlock))),
                0.0, 1200);
        // The test repeats the computer's solve itself, using a fresh probe of the loadout, the
        // pivot and the target block's centre, with the LOW arc. The controllers must agree with
        // it to within 0.2 degrees.
        FiringSolver.Solution sol = solver.solve(FiringSolver.Arc.LOW, null, 0.05);
        double[] want = mountAngles(sol.direction());
        helper.assertTrue(Math.abs(pitch.getTargetAngle() - want[1]) < 0.2,
                "pitch controller got " + pitch.getTargetAngle() + ", want " + want[1]);
        // Yaw is compared through angleDiff so that values on either side of the wrap count as
        // close: 359.95 against 0.05 gives -0.1, not 359.9.
        helper.assertTrue(Math.abs(angleDiff(yaw.getTargetAngle(), want[0])) < 0.2,
                "yaw controller got " + yaw.getTargetAngle() + ", want " + want[0]);

        // Point the mount and run the group again: it shoots.
        mount.setYaw((float) want[0]);
        mount.setPitch((float) want[1]);
        // Three ticks later the group is ticked again, synchronously as before. With the mount
        // already laid, the computer must report FIRING and power the fire controller.
        helper.runAfterDelay(3, () -> {
            FcConfig.ASYNC_SOLVER.set(false);
            wfc.tick();
            FcConfig.ASYNC_SOLVER.set(asyncBefore);
            FireReport r = computer.report();
            FireControl.LOGGER.info("[FireControl/test] radar group: status {}, predicted miss {}, fire controller powered {}",
                    r.status(), fmt(r.miss()), fire.isPowered());
            helper.assertTrue(r.status() == FireReport.Status.FIRING,
                    "laid gun must fire, status " + r.status() + " miss " + r.miss());
            helper.assertTrue(fire.isPowered(), "the fire controller must be powered");
            // Chunks are released only when the checks have passed. The test then succeeds at once
            // instead of waiting on a succeedWhen condition.
            forceLoad(level, aim.pivot(), Ships.v3(Vec3.atCenterOf(targetBlock)), false);
            helper.succeed();
        });
    }

    // ---------------------------------------------------------- recipes

    /** Every crafting recipe the mod adds loads. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void recipesLoad(GameTestHelper helper) {
        // Looks each recipe up by its mod-namespaced id. A missing one fails the test with its
        // name; a present one logs the concrete recipe class it loaded as.
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        for (String id : new String[]{"ballistic_computer", "targeting_processor", "camera_optic",
                "command_chair", "fire_control_card", "practice_drone"}) {
            Optional<RecipeHolder<?>> r = recipes.byKey(FireControl.id(id));
            helper.assertTrue(r.isPresent(), "recipe firecontrol:" + id + " did not load");
            FireControl.LOGGER.info("[FireControl/test] recipe {} loaded as {}", id, r.get().value().getClass().getSimpleName());
        }
        helper.succeed();
    }

    // ------------------------------------------------------------ IFF

    /** Friend-or-foe rules for players and ships: owner, friend list, crew, listed ship names and
     *  ship beacons. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void iffRules(GameTestHelper helper) {
        // The mock player is the one being judged in every case below; the allegiances vary owner,
        // friend list and crew around it.
        ServerLevel level = helper.getLevel();
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        String name = stranger.getGameProfile().getName();

        UUID owner = UUID.randomUUID();
        Iff.Allegiance mine = Iff.Allegiance.of(level, owner, "Owner", List.of());
        helper.assertTrue(Iff.player(level, mine, stranger) == Iff.Side.ENEMY,
                "a stranger must be an enemy");

        // The player's name is added upper-cased among other names. The FRIEND result therefore
        // shows that friend-list matching ignores case and survives the comma-separated parse.
        Iff.Allegiance listed = Iff.Allegiance.of(level, owner,
                "Owner", BallisticComputerBlockEntity.parseFriends("someone, " + name.toUpperCase()));
        helper.assertTrue(Iff.player(level, listed, stranger) == Iff.Side.FRIEND,
                "a player on the friend list must be a friend");

        // An allegiance whose owner UUID is the player's own counts that player as a friend, even
        // with an empty friend list.
        Iff.Allegiance theirs = Iff.Allegiance.of(level, stranger.getUUID(), name, List.of());
        helper.assertTrue(Iff.player(level, theirs, stranger) == Iff.Side.FRIEND,
                "the owner must be a friend");

        // A fresh random ship UUID has no beacon entry until it is marked later in this test.
        UUID ship = UUID.randomUUID();
        // With no crew and no beacon the ship is UNKNOWN, and a stranger aboard makes it ENEMY.
        // Under the listed allegiance the same stranger is a friend, which makes the ship FRIEND.
        helper.assertTrue(Iff.ship(level, mine, ship, "Ghost", List.of()) == Iff.Side.UNKNOWN,
                "an empty ship with no computer is unknown");
        helper.assertTrue(Iff.ship(level, mine, ship, "Ghost", List.of(stranger)) == Iff.Side.ENEMY,
                "an enemy crew makes an enemy ship");
        helper.assertTrue(Iff.ship(level, listed, ship, "Ghost", List.of(stranger)) == Iff.Side.FRIEND,
                "a friend aboard makes a friendly ship");

        // A listed ship name is a friend even with no player aboard.
        Iff.Allegiance ships = Iff.Allegiance.of(level, owner, "Owner", List.of("Ghost"));
        helper.assertTrue(Iff.ship(level, ships, ship, "Ghost", List.of()) == Iff.Side.FRIEND,
                "a listed ship name is a friend");

        // Whose computer a ship carries decides its side.
        ShipBeacons.mark(ship, owner);
        // The ship that read UNKNOWN with no crew becomes FRIEND once its beacon names the
        // allegiance's owner. The beacon decides the side even with nobody aboard.
        helper.assertTrue(Iff.ship(level, mine, ship, "Ghost", List.of()) == Iff.Side.FRIEND,
                "a ship carrying our own computer is a friend");
        // A second ship, marked with a random third UUID, carries a computer nobody here owns and
        // reads as ENEMY.
        UUID other = UUID.randomUUID();
        ShipBeacons.mark(other, UUID.randomUUID());
        helper.assertTrue(Iff.ship(level, mine, other, "Raider", List.of()) == Iff.Side.ENEMY,
                "a ship carrying a stranger's computer is an enemy");
        helper.succeed();
    }

    // ------------------------------------------------------------ ground bases

    /** The area scan finds a cluster of furnaces 80 blocks away, ignores one inside the home
     *  radius, sorts it UNKNOWN, and engages it only with "unknown = enemy". */
    @GameTest(template = "empty", batch = "fc_math")
    public static void findsBases(GameTestHelper helper) {
        // The far cluster sits 80 east and 16 south of the centre, about 81.6 blocks away. The
        // near one is 20 east, inside the 48-block radius the second assertion checks. Both are 16
        // furnaces packed into the same 4 × 2 × 2 block.
        ServerLevel level = helper.getLevel();
        Vec3 center = Vec3.atCenterOf(helper.absolutePos(new BlockPos(2, 2, 2)));
        BlockPos far = BlockPos.containing(center.add(80, 0, 16));
        BlockPos near = BlockPos.containing(center.add(20, 0, 0));
        // Forces chunks from the centre to the far cluster, plus a 32-block margin, which also
        // covers the near cluster 20 blocks out.
        forceLoad(level, Ships.v3(center), Ships.v3(Vec3.atCenterOf(far)), true);
        furnaces(level, far, 16);
        furnaces(level, near, 16);

        Iff.Allegiance a = Iff.Allegiance.of(level, UUID.randomUUID(), "Owner", List.of());
        // The owner is a random UUID with no friends, so this allegiance holds no claim on
        // anything the scan finds.
        List<Contact> bases = BaseFinder.scan(level, center, 160.0, 48.0, 12, a);
        FireControl.LOGGER.info("[FireControl/test] bases found: {}", bases);
        helper.assertTrue(bases.stream().anyMatch(b -> b.pos().distanceTo(Vec3.atCenterOf(far)) < 4.0),
                "the far base must be found");
        helper.assertTrue(bases.stream().noneMatch(b -> b.pos().distanceTo(center) < 48.0),
                "nothing inside the home radius may count as a base");
        helper.assertTrue(bases.stream().allMatch(b -> b.side() == Iff.Side.UNKNOWN),
                "unclaimed bases are unknown");

        // bases.get(0) always has an element here, because the anyMatch above already failed the
        // test if the list was empty.
        helper.assertTrue(!AutoTargeting.engageable(bases.get(0), AutoTargeting.DEFAULT_FLAGS),
                "unknown bases are left alone by default");
        // 0x20: treat unknown contacts as enemies.
        helper.assertTrue(AutoTargeting.engageable(bases.get(0), AutoTargeting.DEFAULT_FLAGS | AutoTargeting.UNKNOWN_HOSTILE),
                "unknown = enemy must attack them");

        forceLoad(level, Ships.v3(center), Ships.v3(Vec3.atCenterOf(far)), false);
        helper.succeed();
    }

    /**
     * Lays count furnaces from corner at x = i % 4, y = i / 8, z = (i / 4) % 2. Sixteen furnaces
     * fill a 4 × 2 × 2 block exactly; for example, i = 5 lands at (1, 0, 1) and i = 13 at (1, 1,
     * 1).
     */
    private static void furnaces(ServerLevel level, BlockPos corner, int count) {
        for (int i = 0; i < count; i++) {
            level.setBlockAndUpdate(corner.offset(i % 4, i / 8, (i / 4) % 2), Blocks.FURNACE.defaultBlockState());
        }
    }

    // ------------------------------------------------------------ auto-engage

    /** With auto-targeting on, the computer picks a hovering blaze, lays the gun and fires. */
    @GameTest(template = "empty", batch = "fc_auto_flyer", timeoutTicks = 300)
    public static void autoEngagesFlyer(GameTestHelper helper) {
        // rig() prepares the field. The blaze is then placed 14 east, 10 up and 40 north of the
        // pivot, with AI and gravity off so it hangs where it was put and persistence on so it
        // does not despawn.
        Rig rig = rig(helper);

        Vec3 at = Ships.vec(rig.aim.pivot()).add(14, 10, -40);
        Blaze blaze = EntityType.BLAZE.create(helper.getLevel());
        blaze.moveTo(at.x, at.y, at.z, 0, 0);
        blaze.setNoAi(true);
        blaze.setNoGravity(true);
        blaze.setPersistenceRequired();
        helper.getLevel().addFreshEntity(blaze);

        // autoRun passes once the computer has powered the fire controller on a target whose label
        // contains Blaze.
        autoRun(helper, rig, "Blaze", Ships.v3(at));
    }

    /** With bases and unknown targets enabled, the computer engages a cluster of furnaces. */
    @GameTest(template = "empty", batch = "fc_auto_base", timeoutTicks = 400)
    public static void autoEngagesBase(GameTestHelper helper) {
        Rig rig = rig(helper);
        // The furnace block sits 20 east, 2 down and 64 north of the pivot.
        BlockPos base = BlockPos.containing(Ships.vec(rig.aim.pivot()).add(20, -2, -64));
        furnaces(helper.getLevel(), base, 16);
        // Auto-targeting here takes only BASE contacts and treats unknown ones as hostile.
        // findsBases shows that bases come back UNKNOWN, so without UNKNOWN_HOSTILE nothing would
        // be engaged.
        rig.computer.applySettings(BallisticComputerBlockEntity.ArcMode.AUTO,
                BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS, BallisticComputerBlockEntity.FireMode.NETWORK,
                0, false, BlockPos.ZERO,
                Contact.Kind.BASE.bit | AutoTargeting.UNKNOWN_HOSTILE,
                "", AutoTargeting.Role.ALL);
        autoRun(helper, rig, "base", Ships.v3(Vec3.atCenterOf(base)));
    }

    // ---------------------------------------------------------- targeting roles

    /** Role filtering: anti-air takes only airborne contacts, anti-surface only grounded ones,
     *  artillery only bases; and anti-air picks the plane over a nearer tank. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void rolesFilter(GameTestHelper helper) {
        // The three contacts differ only in kind and in the last constructor argument, which is
        // true only for the plane, the one contact anti-air should accept.
        Contact plane = new Contact(Contact.Kind.SHIP, "ship:a", null, "Plane",
                Iff.Side.ENEMY, Vec3.ZERO, true);
        Contact tank = new Contact(Contact.Kind.SHIP, "ship:b", null, "Tank",
                Iff.Side.ENEMY, Vec3.ZERO, false);
        Contact base = new Contact(Contact.Kind.BASE, "base:c", null, "Base",
                Iff.Side.ENEMY, Vec3.ZERO, false);

        helper.assertTrue(AutoTargeting.Role.ANTI_AIR.allows(plane)
                && !AutoTargeting.Role.ANTI_AIR.allows(tank)
                && !AutoTargeting.Role.ANTI_AIR.allows(base),
                "anti-air takes only things in the air");
        helper.assertTrue(!AutoTargeting.Role.ANTI_SURFACE.allows(plane)
                && AutoTargeting.Role.ANTI_SURFACE.allows(tank)
                && AutoTargeting.Role.ANTI_SURFACE.allows(base),
                "anti-surface takes only things on the ground");
        helper.assertTrue(AutoTargeting.Role.ARTILLERY.allows(base)
                && !AutoTargeting.Role.ARTILLERY.allows(tank),
                "artillery takes only bases");

        AutoTargeting.Memory mem = new AutoTargeting.Memory();
        // The plane is about 128 blocks away (100 east, 80 up) and the tank 30. Anti-air must
        // still choose the plane, so distance alone cannot decide the pick.
        Contact pick = AutoTargeting.pick(
                List.of(
                        new Contact(Contact.Kind.SHIP, "ship:a", null, "Plane",
                                Iff.Side.ENEMY, new Vec3(100, 80, 0), true),
                        new Contact(Contact.Kind.SHIP, "ship:b", null, "Tank",
                                Iff.Side.ENEMY, new Vec3(30, 0, 0), false)),
                AutoTargeting.DEFAULT_FLAGS,
                AutoTargeting.Role.ANTI_AIR,
                Vec3.ZERO, 12.0, 300.0, mem, new HashMap<>(), 0L);
        helper.assertTrue(pick != null && pick.label().equals("Plane"),
                "anti-air must pick the plane over the nearer tank");
        helper.succeed();
    }

    /** An anti-surface mount with a husk on the ground and a blaze in the air fires at the husk. */
    @GameTest(template = "empty", batch = "fc_role_surface", timeoutTicks = 300)
    public static void antiSurfaceSkipsFlyer(GameTestHelper helper) {
        Rig rig = rig(helper);
        // A grounded husk and a hovering blaze are both in range.
        spawnHusk(helper, rig);
        spawnBlaze(helper, rig);
        // setRole enables flyers and mobs alike, so both creatures are candidates and only the
        // role keeps the gun off the blaze.
        setRole(rig, AutoTargeting.Role.ANTI_SURFACE);

        // null is passed as the expected position; autoRun checks only the label.
        autoRun(helper, rig, "Husk", null);
    }

    /** A designated target overrides the role: an anti-surface mount told to shoot the blaze
     *  fires at it. */
    @GameTest(template = "empty", batch = "fc_designate", timeoutTicks = 300)
    public static void designationWins(GameTestHelper helper) {
        Rig rig = rig(helper);
        spawnHusk(helper, rig);
        Blaze blaze = spawnBlaze(helper, rig);
        setRole(rig, AutoTargeting.Role.ANTI_SURFACE);
        // The designation uses the same ent:<uuid> key that contacts and battle-map blips carry,
        // so the computer can match it to the blaze despite the anti-surface role.
        rig.computer.designate("ent:" + blaze.getUUID(), null);
        autoRun(helper, rig, "Blaze", null);
    }

    /** A command chair on a ship finds the ship's computer and optic, and its battle map shows a
     *  blaze flying nearby. */
    @GameTest(template = "empty", batch = "fc_chair", timeoutTicks = 200)
    public static void chairSeesShipsGuns(GameTestHelper helper) {
        // Builds a 5 × 5 spruce deck, then stands three blocks one above it: a command chair at
        // the centre, a computer one block east and a camera optic one block west. The lot is
        // assembled into a ship.
        ServerLevel level = helper.getLevel();
        clearBarriers(helper);

        BlockPos deck = helper.absolutePos(new BlockPos(5, 6, 5));
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                level.setBlockAndUpdate(deck.offset(x, 0, z), Blocks.SPRUCE_PLANKS.defaultBlockState());
                blocks.add(deck.offset(x, 0, z));
            }
        }
        level.setBlockAndUpdate(deck.above(), FireControl.CHAIR.get().defaultBlockState());
        level.setBlockAndUpdate(deck.offset(1, 1, 0), FireControl.COMPUTER.get().defaultBlockState());
        level.setBlockAndUpdate(deck.offset(-1, 1, 0), FireControl.CAMERA.get().defaultBlockState());
        blocks.add(deck.above());
        blocks.add(deck.offset(1, 1, 0));
        blocks.add(deck.offset(-1, 1, 0));
        // Assembly takes the listed blocks inside a box three blocks wider than the deck each way,
        // from one below it to two above. Afterwards the blocks live on the ship's plot, not at
        // their old positions.
        ServerSubLevel ship = SubLevelAssemblyHelper.assembleBlocks(
                level, deck, blocks, new BoundingBox3i(
                        deck.getX() - 3, deck.getY() - 1, deck.getZ() - 3,
                        deck.getX() + 3, deck.getY() + 2, deck.getZ() + 3));
        helper.assertTrue(ship != null, "the ship must assemble");

        // Find the chair on the plot.
        BlockPos chair = null;
        // Assembly moved the chair, so it is found again by scanning the plot's bounding box for
        // its block. Only one chair was placed, so the last match is the only one.
        BoundingBox3ic bb = ship.getPlot().getBoundingBox();
        for (BlockPos p : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(),
                bb.maxX(), bb.maxY(), bb.maxZ())) {
            if (level.getBlockState(p).is(FireControl.CHAIR.get())) chair = p.immutable();
        }
        helper.assertTrue(chair != null, "the chair must be on the ship");

        // Ships.toWorld maps the chair's plot position back into the world, and the blaze hangs 30
        // east and 12 up of that point.
        Vec3 blazeAt = Ships.toWorld(ship, Vec3.atCenterOf(chair)).add(30, 12, 0);
        Blaze blaze = EntityType.BLAZE.create(level);
        blaze.moveTo(blazeAt.x, blazeAt.y, blazeAt.z, 0, 0);
        blaze.setNoAi(true);
        blaze.setNoGravity(true);
        level.addFreshEntity(blaze);

        BlockPos chairPos = chair;
        // The checks run 25 ticks later; the battle map is built for a random viewer UUID.
        helper.runAfterDelay(25, () -> {
            List<BallisticComputerBlockEntity> guns = CommandChairs.computers(level, chairPos);
            helper.assertTrue(guns.size() == 1, "the chair must find the ship's computer, found " + guns.size());

            BattleMapPayload map = CommandChairs.map(level, chairPos, UUID.randomUUID(), "Tester");
            helper.assertTrue(map.onVehicle() && map.computers() == 1, "the map must know it is on a vehicle with one gun");
            helper.assertTrue(map.blips().stream().anyMatch(
                            b -> b.key().equals("ent:" + blaze.getUUID()) && b.airborne()),
                    "the battle map must show the blaze, in the air: " + map.blips());
            helper.assertTrue(CameraOptics.camerasOn(level, ship).size() == 1,
                    "the ship's optic must be found");
            FireControl.LOGGER.info("[FireControl/test] chair map: {} blips, guns {}",
                    map.blips().size(), map.guns());
            helper.succeed();
        });
    }

    /** Spawns a hovering blaze in front of the test muzzle. */
    private static Blaze spawnBlaze(GameTestHelper helper, Rig rig) {
        // The blaze goes to the same spot autoEngagesFlyer uses, 14 east, 10 up and 40 north of
        // the pivot, with AI and gravity off and persistence on.
        Vec3 at = Ships.vec(rig.aim.pivot()).add(14, 10, -40);
        Blaze blaze = EntityType.BLAZE.create(helper.getLevel());
        blaze.moveTo(at.x, at.y, at.z, 0, 0);
        blaze.setNoAi(true);
        blaze.setNoGravity(true);
        blaze.setPersistenceRequired();
        helper.getLevel().addFreshEntity(blaze);
        return blaze;
    }

    /** Spawns a husk on the ground in range of the muzzle. */
    private static void spawnHusk(GameTestHelper helper, Rig rig) {
        // The husk stands 10 west and 30 north of the pivot. MOTION_BLOCKING gives the y just
        // above the top solid block there, so the husk lands on the surface whatever the terrain.
        BlockPos floor = BlockPos.containing(Ships.vec(rig.aim.pivot()).add(-10, 0, -30));
        ServerLevel level = helper.getLevel();
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, floor.getX(), floor.getZ());
        Husk husk = EntityType.HUSK.create(level);
        husk.moveTo(floor.getX() + 0.5, y, floor.getZ() + 0.5, 0, 0);
        husk.setNoAi(true);
        husk.setPersistenceRequired();
        level.addFreshEntity(husk);
    }

    /** Sets the computer's targeting role with ships, players, flyers and mobs as targets. */
    private static void setRole(Rig rig, AutoTargeting.Role role) {
        // Enables ship, player, flyer and mob contacts but not bases.
        rig.computer.applySettings(BallisticComputerBlockEntity.ArcMode.AUTO,
                BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS, BallisticComputerBlockEntity.FireMode.NETWORK,
                0, false, BlockPos.ZERO,
                Contact.Kind.SHIP.bit
                        | Contact.Kind.PLAYER.bit
                        | Contact.Kind.FLYER.bit
                        | Contact.Kind.MOB.bit,
                "", role);
    }

    /**
     * Holds the parts of one gun station as rig() built them. aim is probed once at build time, so
     * its pivot is where the gun stood then.
     */
    private record Rig(PitchOrientedContraptionEntity poce, CannonMountBlockEntity mount,
                       BallisticComputerBlockEntity computer, AutoPitchControllerBlockEntity pitch,
                       AutoYawControllerBlockEntity yaw, FireControllerBlockEntity fire,
                       WeaponFiringControl wfc, CannonProbe.Aim aim) {}

    /** Builds a cannon with a computer beside it and Create Radars controllers, offset by
     *  (dx, dz); when preparing, also clears barriers and force-loads the area around it. */
    private static Rig rig(GameTestHelper helper) {
        // Default station: no offset, field prepared.
        return rig(helper, 0);
    }

    /**
     * Shifts the station south by dz blocks and prepares the field around it.
     */
    private static Rig rig(GameTestHelper helper, int dz) {
        return rig(helper, 0, dz, true);
    }

    /**
     * Places the mount at (4 + dx, 2, 4 + dz), the computer one block north of it and the three
     * controllers at z = 9 + dz, five blocks south. battle() places stations with dx = col × 8 and
     * dz = row × 16, so row 1's controllers at z 25 stay clear of row 2's mount at z 36. With
     * prepare false the caller must clear barriers and force chunks itself.
     */
    private static Rig rig(GameTestHelper helper, int dx, int dz, boolean prepare) {
        ServerLevel level = helper.getLevel();
        if (prepare) {
            clearBarriers(helper);
            ShellTracker.forgetForeign();
        }
        CBCConfigs.server().failure.disableAllFailure.set(true);
        BlockPos mountPos = helper.absolutePos(new BlockPos(4 + dx, 2, 4 + dz));
        PitchOrientedContraptionEntity poce = buildCannon(helper, mountPos, 2);
        helper.assertTrue(poce != null, "the cannon must assemble on its mount");
        CannonMountBlockEntity mount = (CannonMountBlockEntity) level.getBlockEntity(mountPos);
        level.setBlockAndUpdate(mountPos.north(), FireControl.COMPUTER.get().defaultBlockState());
        BallisticComputerBlockEntity computer = (BallisticComputerBlockEntity) level.getBlockEntity(mountPos.north());
        BlockPos pitchPos = helper.absolutePos(new BlockPos(1 + dx, 2, 9 + dz));
        BlockPos yawPos = helper.absolutePos(new BlockPos(3 + dx, 2, 9 + dz));
        BlockPos firePos = helper.absolutePos(new BlockPos(5 + dx, 2, 9 + dz));
        level.setBlockAndUpdate(pitchPos, block("create_radar:auto_pitch_controller").defaultBlockState());
        level.setBlockAndUpdate(yawPos, block("create_radar:auto_yaw_controller").defaultBlockState());
        level.setBlockAndUpdate(firePos, block("create_radar:fire_controller").defaultBlockState());
        AutoPitchControllerBlockEntity pitch = (AutoPitchControllerBlockEntity) level.getBlockEntity(pitchPos);
        AutoYawControllerBlockEntity yaw = (AutoYawControllerBlockEntity) level.getBlockEntity(yawPos);
        FireControllerBlockEntity fire = (FireControllerBlockEntity) level.getBlockEntity(firePos);
        WeaponFiringControl wfc = new WeaponFiringControl(pitch, mount, yaw);
        wfc.fireController = fire;

        CannonProbe.Aim aim = CannonProbe.aim(level, poce);
        if (prepare) {
            // Forces chunks 100 blocks out each way from the pivot, plus forceLoad's own 32-block
            // margin. The tests that use rig() release the same box when they pass.
            forceLoad(level, aim.pivot().add(new V3(-100, 0, -100)), aim.pivot().add(new V3(100, 0, 100)), true);
            // Clear barrier blocks within 100 blocks of the gun.
            BlockPos c = BlockPos.containing(Ships.vec(aim.pivot()));
            // Clears barriers across the same 200-block square, from 6 below to 40 above the
            // pivot.
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-100, -6, -100), c.offset(100, 40, 100))) {
                if (level.getBlockState(p).is(Blocks.BARRIER)) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        return new Rig(poce, mount, computer, pitch, yaw, fire, wfc, aim);
    }

    /** Ticks the weapon group and lays the mount each tick until the computer powers the fire
     *  controller; succeeds if it fired at the expected target with a small predicted miss. */
    private static void autoRun(GameTestHelper helper, Rig rig, String expect, V3 near) {
        // On each tick before firing, the group is ticked, the loop stops at once if the fire
        // controller is powered, and otherwise the mount is laid on the angles the controllers now
        // hold. The test never calls fireShot; a powered fire controller is the sign that the
        // computer chose to fire. succeedWhen then needs a target label containing expect,
        // compared case-insensitively under Locale.ROOT, and a predicted miss of at least 0 and
        // under 2.
        ServerLevel level = helper.getLevel();
        boolean[] fired = {false};
        helper.onEachTick(() -> {
            if (fired[0]) return;
            rig.wfc.tick();
            if (rig.fire.isPowered()) {
                fired[0] = true;
                FireReport r = rig.computer.report();
                FireControl.LOGGER.info("[FireControl/test] auto engage: target '{}', status {}, "
                                + "predicted miss {}, contacts {}",
                        r.target(), r.status(), fmt(r.miss()), rig.computer.allContacts().size());
                return;
            }
            rig.mount.setYaw((float) rig.yaw.getTargetAngle());
            rig.mount.setPitch((float) rig.pitch.getTargetAngle());
        });
        helper.succeedWhen(() -> {
            FireReport r = rig.computer.report();
            helper.assertTrue(fired[0], "the gun never fired on its own (status " + r.status()
                    + ", target '" + r.target() + "', contacts " + rig.computer.allContacts() + ")");
            helper.assertTrue(r.target().toLowerCase(Locale.ROOT).contains(expect.toLowerCase(Locale.ROOT)),
                    "it fired at '" + r.target() + "', expected " + expect);
            helper.assertTrue(r.miss() >= 0 && r.miss() < 2.0, "the shot must be on target, predicted miss " + r.miss());
            forceLoad(level, rig.aim.pivot().add(new V3(-100, 0, -100)), rig.aim.pivot().add(new V3(100, 0, 100)), false);
        });
    }

    // ------------------------------------------------------ salvo and split fire logic

    /** Salvo timing on the battery board: each gun holds until the slowest shot's impact minus
     *  its own flight, and the latched impact tick holds while gun B waits. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void salvoTiming(GameTestHelper helper) {
        // The battery name carries a random UUID, so this test's entries on the static board
        // cannot mix with another test's.
        String battery = "salvo-test@" + UUID.randomUUID();
        long now = 1000;
        // Gun A would land at +60, gun B at +25.
        BatteryBoard.postSalvo(battery, "t", "A", now + 60, now);
        BatteryBoard.postSalvo(battery, "t", "B", now + 25, now);
        // salvoImpact gives the slowest shot's impact, tick 1060 here. A gun fires when its own
        // impact is at least the salvo impact minus one, so A fires (1060 ≥ 1059) and B does not
        // (1025 < 1059).
        long impact = BatteryBoard.salvoImpact(battery, "t", now);
        helper.assertTrue(impact == now + 60, "the salvo lands when the slowest shot can: " + impact);
        helper.assertTrue(now + 60 >= impact - 1, "gun A fires now");
        helper.assertTrue(!(now + 25 >= impact - 1), "gun B waits");

        // With the impact latched, B fires only once its own shot lands at that tick.
        BatteryBoard.latch(battery, "t", now + 60);
        // B reposts its own impact, t + 25, every tick while the latched 1060 stays. B fires once
        // t + 25 ≥ 1059, which is t = 1034; at t = 1033 its shell would land at 1058. The loop
        // stops at the first firing tick.
        for (long t = now + 1; t <= now + 40; t++) {
            BatteryBoard.postSalvo(battery, "t", "B", t + 25, t);
            long at = BatteryBoard.salvoImpact(battery, "t", t);
            boolean fires = t + 25 >= at - 1;
            helper.assertTrue(fires == (t >= now + 34),
                    "gun B must fire at tick +34/35 exactly, tick +" + (t - now) + " fires=" + fires);
            if (fires) break;
        }
        helper.succeed();
    }

    /** Split fire puts two guns on different contacts; focus fire joins the contact another gun
     *  has claimed. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void splitAndFocus(GameTestHelper helper) {
        // The near contact is 40 blocks from the origin both guns pick from, and the far one 90.
        String battery = "split-test@" + UUID.randomUUID();
        Contact near = new Contact(Contact.Kind.SHIP, "ship:near", null, "Near",
                Iff.Side.ENEMY, new Vec3(40, 0, 0), false);
        Contact far = new Contact(Contact.Kind.SHIP, "ship:far", null, "Far",
                Iff.Side.ENEMY, new Vec3(90, 0, 0), false);
        List<Contact> both = List.of(near, far);
        AutoTargeting.Memory a = new AutoTargeting.Memory();
        AutoTargeting.Memory b = new AutoTargeting.Memory();

        // Split: A takes the nearest, B the other.
        for (long t = 0; t < 6; t++) {
            // A picks before B on every tick, so A claims first and B sees that claim. Ticks 0 and
            // 1 are run but not checked; from tick 2 the picks must differ and A must hold Near.
            Contact pa = pickFor(battery, "A", a, both, AutoTargeting.Distribution.SPLIT, t);
            Contact pb = pickFor(battery, "B", b, both, AutoTargeting.Distribution.SPLIT, t);
            if (t >= 2) {
                helper.assertTrue(pa != null && pb != null && !pa.key().equals(pb.key()),
                        "split guns must take different targets at tick " + t + ": "
                                + (pa == null ? null : pa.label()) + " / " + (pb == null ? null : pb.label()));
                helper.assertTrue(pa.label().equals("Near"), "the first gun keeps the nearest target");
            }
        }

        // Focus: D joins the contact C has claimed.
        String focusBattery = "focus-test@" + UUID.randomUUID();
        AutoTargeting.Memory c = new AutoTargeting.Memory();
        AutoTargeting.Memory d = new AutoTargeting.Memory();
        // C's claim is renewed every tick with the current time. D then picks under FOCUS and must
        // join Far even though Near is closer.
        BatteryBoard.claim(focusBattery, "C", "ship:far", 0);
        for (long t = 1; t < 6; t++) {
            BatteryBoard.claim(focusBattery, "C", "ship:far", t);
            Contact pd = pickFor(focusBattery, "D", d, both, AutoTargeting.Distribution.FOCUS, t);
            helper.assertTrue(pd != null && pd.label().equals("Far"),
                    "focus fire must join the far ship, got " + (pd == null ? null : pd.label()));
        }
        helper.succeed();
    }

    /** Runs the auto-pick and board claim for one gun. */
    @Nullable
    private static Contact pickFor(String battery, String gun, AutoTargeting.Memory mem, List<Contact> contacts,
            AutoTargeting.Distribution dist, long now) {
        // Reads this gun's view of the board at time now. Under SPLIT the picker receives
        // shares.earlier(). Under any other distribution it receives only the focus key counted
        // once, or an empty map when there is none. Every key passes the final filter, and a pick
        // is claimed at once, so the next gun to call sees it.
        BatteryBoard.Shares shares = BatteryBoard.shares(battery, gun, now);
        Map<String, Integer> others = dist == AutoTargeting.Distribution.SPLIT
                ? shares.earlier() : shares.focusKey() == null ? Map.of()
                : Map.of(shares.focusKey(), 1);
        Contact c = AutoTargeting.pick(
                contacts, AutoTargeting.DEFAULT_FLAGS,
                AutoTargeting.Role.ALL,
                Vec3.ZERO, 0.0, 500.0, mem, new HashMap<>(), now, dist, others, k -> true);
        if (c != null) BatteryBoard.claim(battery, gun, c.key(), now);
        return c;
    }

    // ------------------------------------------------------ plans, zones, hit log, settings

    /** Squad codes make friends; a fire plan advances every three shots and logs its end; no-fire
     *  zones contain points; and the settings card copies every setting but not the plan or log. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void codesPlansAndCard(GameTestHelper helper) {
        // The beacon's squad code is marked in lower case with surrounding spaces, while the
        // allegiance's code is upper case. The FRIEND result requires the two to match regardless.
        ServerLevel level = helper.getLevel();
        UUID ship = UUID.randomUUID();
        ShipBeacons.mark(ship, UUID.randomUUID());
        ShipBeacons.markCode(ship, " red-1 ");
        Iff.Allegiance plain = Iff.Allegiance.of(level, UUID.randomUUID(), "Owner", List.of());
        // The five-argument Allegiance.of adds a squad code after the friend list.
        Iff.Allegiance squad = Iff.Allegiance.of(level, UUID.randomUUID(), "Owner", List.of(), "RED-1");
        helper.assertTrue(Iff.ship(level, plain, ship, "Raider", List.of()) == Iff.Side.ENEMY,
                "without the code it is an enemy");
        helper.assertTrue(Iff.ship(level, squad, ship, "Raider", List.of()) == Iff.Side.FRIEND,
                "with the same squad code it is a friend");

        // Fire plan.
        BlockPos p = helper.absolutePos(new BlockPos(1, 2, 1));
        level.setBlockAndUpdate(p, FireControl.COMPUTER.get().defaultBlockState());
        level.setBlockAndUpdate(p.east(2), FireControl.COMPUTER.get().defaultBlockState());
        BallisticComputerBlockEntity a = (BallisticComputerBlockEntity) level.getBlockEntity(p);
        BallisticComputerBlockEntity b = (BallisticComputerBlockEntity) level.getBlockEntity(p.east(2));
        // Spot 1 holds through three planShotFired calls, and the third call moves the plan to
        // spot 2. Skipping spot 2 then empties the plan and leaves a first log entry starting with
        // P|.
        a.addPlanPoint(new Vec3(10, 64, 10));
        a.addPlanPoint(new Vec3(20, 64, 20));
        for (int i = 0; i < 3; i++) {
            helper.assertTrue(a.planPoint() != null && a.planPoint().x == 10, "the plan stays on spot 1 for 3 shots");
            a.planShotFired();
        }
        helper.assertTrue(a.planPoint() != null && a.planPoint().x == 20, "then moves to spot 2");
        a.skipPlanPoint();
        helper.assertTrue(a.planPoint() == null && a.plan().isEmpty(), "after the last spot the plan is done");
        helper.assertTrue(a.log().get(0).startsWith("P|"), "and says so in the log");

        // No-fire zone.
        a.addZone(BallisticComputerBlockEntity.Zone.of(new Vec3(0, 0, 0), new Vec3(30, 0, 30)));
        helper.assertTrue(a.inNoFireZone(new Vec3(15, 70, 15), 0) && !a.inNoFireZone(new Vec3(40, 70, 15), 2),
                "no-fire zone test");

        // Settings card.
        a.applySettings(BallisticComputerBlockEntity.ArcMode.HIGH, BallisticComputerBlockEntity.AimPoint.MIDDLE,
                BallisticComputerBlockEntity.FireMode.FREE, 7, false, BlockPos.ZERO,
                Contact.Kind.MISSILE.bit, "Alice",
                AutoTargeting.Role.ANTI_AIR,
                AutoTargeting.Distribution.FOCUS, true, "blue");
        // Copies a's settings along the path the card item uses: writeConfig into a tag, the tag
        // stored on the stack as CUSTOM_DATA, and b pasted from a copy of that tag.
        ItemStack card = new ItemStack(FireControl.CARD.get());
        CompoundTag t = new CompoundTag();
        a.writeConfig(t);
        card.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        b.pasteConfig(card.get(DataComponents.CUSTOM_DATA).copyTag());
        helper.assertTrue(b.arcMode() == a.arcMode() && b.role() == AutoTargeting.Role.ANTI_AIR
                        && b.salvo() && b.iffCode().equals("BLUE") && b.distribution() == AutoTargeting.Distribution.FOCUS
                        && b.spread() == 7 && b.zones().size() == 1 && b.friends().equals(List.of("Alice"))
                        && b.autoFlags() == Contact.Kind.MISSILE.bit,
                "the card must copy every setting");
        // The plan and hit log stay with a: after the paste, b has no plan points and zero shots.
        helper.assertTrue(b.plan().isEmpty() && b.shots() == 0, "but not the plan or the hit log");
        helper.succeed();
    }

    /** Lock-on warnings come only from a stranger's guns claiming our ship, and a ping is visible
     *  to its maker but not to a stranger. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void warningsAndPings(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID me = UUID.randomUUID();
        UUID ship = UUID.randomUUID();
        long now = level.getGameTime();
        Iff.Allegiance mine = Iff.Allegiance.of(level, me, "Me", List.of());

        // Both batteries use the same name and gun pattern and differ only in owner, so only the
        // claim from the stranger's battery may warn.
        String ours = BatteryBoard.battery(me, "test", "g1");
        BatteryBoard.claim(ours, "g1", "ship:" + ship, now);
        helper.assertTrue(!CommandChairs.lockedOn(level, mine, ship, me, now), "our own guns are no threat");

        String theirs = BatteryBoard.battery(UUID.randomUUID(), "test", "g2");
        BatteryBoard.claim(theirs, "g2", "ship:" + ship, now);
        helper.assertTrue(CommandChairs.lockedOn(level, mine, ship, me, now), "a stranger's guns on us must warn");
        // Both claims are released so the ship's UUID leaves nothing behind on the static board.
        BatteryBoard.release(theirs, "g2");
        BatteryBoard.release(ours, "g1");

        UUID pinger = UUID.randomUUID();
        // Visibility is tested by maker only: the pinger must find a ping marked as theirs, and a
        // random stranger must find none of the pinger's.
        Pings.add(level, pinger, "Scout", new Vec3(5, 64, 5));
        helper.assertTrue(Pings.visibleTo(level, pinger, "Scout").stream().anyMatch(p -> p.by().equals(pinger)),
                "the pinger sees their own ping");
        helper.assertTrue(Pings.visibleTo(level, UUID.randomUUID(), "Stranger").stream()
                        .noneMatch(p -> p.by().equals(pinger)),
                "a stranger must not see it");
        helper.succeed();
    }

    // ------------------------------------------------------------------ practice drone

    /** The practice drone flies its 20-block circle at about 9 blocks a second, is seen as a
     *  hostile flyer, is brought down by repeated hits and drops itself as an item. */
    @GameTest(template = "empty", batch = "fc_drone", timeoutTicks = 100)
    public static void practiceDrone(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        clearBarriers(helper);
        // The drone's flight centre is 14 blocks above the test floor, and chunks are forced 32
        // blocks out each way around it, plus forceLoad's margin.
        PracticeDrone drone = FireControl.PRACTICE_DRONE.get().create(level);
        Vec3 center = Vec3.atCenterOf(helper.absolutePos(new BlockPos(2, 2, 2))).add(0, 14, 0);
        forceLoad(level, Ships.v3(center).add(new V3(-32, 0, -32)),
                Ships.v3(center).add(new V3(32, 0, 32)), true);
        drone.launch(center, false, null);
        level.addFreshEntity(drone);
        Vec3 start = drone.position();

        // Once shooting starts, a heavy hit lands every sixth tick.
        boolean[] shooting = {false};
        long[] t = {0};
        // Hits land when the counter reads 0, 6, 12, 18 and 24 after shooting starts, so the fifth
        // 50-point hit comes 24 ticks later if the drone is still up.
        helper.onEachTick(() -> {
            if (!shooting[0] || drone.isRemoved()) return;
            if (t[0]++ % 6 == 0) drone.hurt(level.damageSources().generic(), 50f);
        });

        // After 20 ticks, one second, the straight-line distance from the start must lie between 6
        // and 12. On the 20-block circle, 9 blocks of arc subtend 0.45 radians and span a chord of
        // 40 · sin(0.225) ≈ 8.9 blocks, so the check is on the chord, not the path.
        helper.runAfterDelay(20, () -> {
            double moved = drone.position().distanceTo(start);
            helper.assertTrue(moved > 6.0 && moved < 12.0, "the drone must fly about 9 blocks a second, moved " + fmt(moved));
            // Horizontal distance from the centre ignores height, so the drone only has to keep
            // its radius within half a block.
            helper.assertTrue(Math.abs(drone.position().subtract(center).horizontalDistance() - 20) < 0.5,
                    "on its 20-block circle");

            // A fresh allegiance with a random owner holds no claim on the drone, so the drone
            // must come back ENEMY.
            List<Contact> seen = Sensor.scan(level, center, 64,
                    Iff.Allegiance.of(level, UUID.randomUUID(), "X", List.of()), null);
            helper.assertTrue(seen.stream().anyMatch(c -> c.kind() == Contact.Kind.FLYER
                            && c.side() == Iff.Side.ENEMY && c.airborne()),
                    "computers must see it as a hostile flyer: " + seen);
            // Shooting starts only after these checks, so the first second of flight is
            // undisturbed.
            shooting[0] = true;
        });

        // The drop is searched for in the drone's final bounding box grown by four blocks each
        // way.
        helper.succeedWhen(() -> {
            helper.assertTrue(drone.isRemoved(), "five hits must bring the drone down (hits " + drone.hits() + ")");
            helper.assertTrue(!level.getEntitiesOfClass(ItemEntity.class,
                            drone.getBoundingBox().inflate(4),
                            i -> i.getItem().is(FireControl.PRACTICE_DRONE_ITEM.get())).isEmpty(),
                    "and it drops itself to fly again");
            forceLoad(level, Ships.v3(center).add(new V3(-32, 0, -32)),
                    Ships.v3(center).add(new V3(32, 0, 32)), false);
        });
    }

    // ------------------------------------------------------------------ point defense + stealth

    /** A one-block craft marked as a released missile has a low signature, is seen as an
     *  incoming enemy missile with point defense on, is picked before a plane by anti-air, and is
     *  not reported at all with point defense off. */
    @GameTest(template = "empty", batch = "fc_missile", timeoutTicks = 100)
    public static void pointDefenseAndStealth(GameTestHelper helper) {
        // A single iron block assembled as its own sub-level is the craft, and its signature must
        // come in under 0.5.
        ServerLevel level = helper.getLevel();
        clearBarriers(helper);
        BlockPos at = helper.absolutePos(new BlockPos(3, 20, 3));
        level.setBlockAndUpdate(at, Blocks.IRON_BLOCK.defaultBlockState());
        ServerSubLevel missile = SubLevelAssemblyHelper.assembleBlocks(level, at, List.of(at),
                new BoundingBox3i(
                        at.getX() - 1, at.getY() - 1, at.getZ() - 1,
                        at.getX() + 1, at.getY() + 1, at.getZ() + 1));
        helper.assertTrue(missile != null, "the missile body must assemble");
        double sig = Sensor.signature(level, missile);
        helper.assertTrue(sig < 0.5, "a one-block craft must be hard to see, signature " + fmt(sig));

        // The user data tag may be absent, so a new one is made when needed and written back. The
        // boolean key is the one releasedMissiles() filters on.
        CompoundTag data = missile.getUserDataTag() == null ? new CompoundTag() : missile.getUserDataTag();
        data.putBoolean("CbcAeronauticsMissilesReleasedMissile", true);
        missile.setUserDataTag(data);
        // The craft is moved far from the test area, to 80 blocks west of and 30 above the gun
        // point (-500.5, 100, 600.5). With forceLoad's margin the forced box spans chunk x -40 to
        // -27 and chunk z 31 to 43, 182 chunks in all.
        forceLoad(level, new V3(-600, 0, 540), new V3(-460, 0, 660), true);
        Vec3 gun = new Vec3(-500.5, 100, 600.5);
        // Move the craft away from the test area and send it flying toward the gun.
        Vector3d origin = new Vector3d(-580.5, 130, 600.5);
        RigidBodyHandle.of(missile).teleport(origin, new Quaterniond());
        // Velocity is added two ticks after the teleport and points east toward the gun and
        // slightly down.
        helper.runAfterDelay(2, () -> RigidBodyHandle.of(missile)
                .addLinearAndAngularVelocity(new Vector3d(30, -8, 0), new Vector3d()));

        helper.runAfterDelay(6, () -> {
            Iff.Allegiance a = Iff.Allegiance.of(level, UUID.randomUUID(), "Owner", List.of());
            // The trailing true is the only difference from the scan further down, which passes
            // false.
            List<Contact> seen = Sensor.scan(level, gun, 256, a, null, true);
            Contact m = seen.stream()
                    .filter(c -> c.kind() == Contact.Kind.MISSILE).findFirst().orElse(null);
            helper.assertTrue(m != null && m.side() == Iff.Side.ENEMY && m.airborne(),
                    "the missile must be an incoming enemy: " + seen);

            // Mixed field: a plane and the missile.
            List<Contact> withPlane = new ArrayList<>(seen);
            // A made-up plane 30 east and 20 up of the gun, enemy and airborne, joins the scanned
            // contacts so anti-air has both to choose from.
            withPlane.add(new Contact(Contact.Kind.SHIP, "ship:x", null, "Plane",
                    Iff.Side.ENEMY, gun.add(30, 20, 0), true));
            Contact pick = AutoTargeting.pick(
                    withPlane, AutoTargeting.DEFAULT_FLAGS,
                    AutoTargeting.Role.ANTI_AIR, gun, 0.0, 300.0,
                    new AutoTargeting.Memory(), new HashMap<>(), 0L);
            helper.assertTrue(pick != null && pick.kind() == Contact.Kind.MISSILE,
                    "point defense takes the missile before the plane: " + pick);

            // With false the craft must vanish from the list entirely, neither as a missile nor as
            // a plain ship.
            List<Contact> without = Sensor.scan(level, gun, 256, a, null, false);
            helper.assertTrue(without.stream().noneMatch(c -> c.kind() == Contact.Kind.MISSILE
                            || c.kind() == Contact.Kind.SHIP),
                    "with point defense off missiles are not reported (or mistaken for ships)");
            forceLoad(level, new V3(-600, 0, 540), new V3(-460, 0, 660), false);
            helper.succeed();
        });
    }

    /** A cannon shell spawned at a distant point and moved next to the gun reveals an enemy gun
     *  position, which an artillery computer engages by itself. */
    @GameTest(template = "empty", batch = "fc_counter_battery", timeoutTicks = 300)
    public static void counterBattery(GameTestHelper helper) {
        // The enemy gun position is on the surface 24 east and 70 north of the pivot, 1.5 blocks
        // above the heightmap y.
        Rig rig = rig(helper);
        ServerLevel level = helper.getLevel();
        Vec3 pivot = Ships.vec(rig.aim.pivot());

        BlockPos ground = BlockPos.containing(pivot.add(24, 0, -70));
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, ground.getX(), ground.getZ());
        Vec3 enemyGun = new Vec3(ground.getX() + 0.5, y + 1.5, ground.getZ() + 0.5);
        // The shell is added to the world at the enemy gun, moved six east and eight north of the
        // pivot, then discarded. The only places the world saw it were its spawn at the enemy gun
        // and its jump next to this gun.
        AbstractCannonProjectile shell = anyShell(level);
        helper.assertTrue(shell != null, "no Create Big Cannons shell entity found");
        shell.setPos(enemyGun.x, enemyGun.y, enemyGun.z);
        level.addFreshEntity(shell);
        shell.setPos(pivot.x + 6, pivot.y, pivot.z - 8);
        shell.discard();

        // Only GUN contacts are enabled, with the artillery role; autoRun expects a target
        // labelled Enemy gun.
        rig.computer.applySettings(BallisticComputerBlockEntity.ArcMode.AUTO,
                BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS, BallisticComputerBlockEntity.FireMode.NETWORK,
                0, false, BlockPos.ZERO, Contact.Kind.GUN.bit, "",
                AutoTargeting.Role.ARTILLERY);
        autoRun(helper, rig, "Enemy gun", Ships.v3(enemyGun));
    }

    /** The first Create Big Cannons entity type that creates a cannon projectile. */
    @Nullable
    private static AbstractCannonProjectile anyShell(ServerLevel level) {
        // Walks the entity registry in its own iteration order and tries each Create Big Cannons
        // type in turn; the first that creates an AbstractCannonProjectile is returned. A type
        // whose create throws a RuntimeException is skipped, and null comes back when none
        // qualifies.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("createbigcannons")) continue;
            try {
                if (type.create(level) instanceof AbstractCannonProjectile p) return p;
            } catch (RuntimeException probing) {
                // this type cannot be created here; try the next one
            }
        }
        return null;
    }

    /** The gun holds fire on a designated point inside a no-fire zone, then fires on a fire plan
     *  spot, and the shot is logged as a hit naming the plan. */
    @GameTest(template = "empty", batch = "fc_plan", timeoutTicks = 400)
    public static void firePlanZoneAndHitLog(GameTestHelper helper) {
        // The planned spot lies on the surface 20 east and 64 north of the pivot. The forbidden
        // point, 20 west, 60 north and 2 below the pivot, sits in the middle of a 12 × 12 no-fire
        // zone.
        Rig rig = rig(helper);
        ServerLevel level = helper.getLevel();
        Vec3 pivot = Ships.vec(rig.aim.pivot());
        BlockPos spot = BlockPos.containing(pivot.add(20, -2, -64));
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, spot.getX(), spot.getZ());
        Vec3 planned = new Vec3(spot.getX() + 0.5, y, spot.getZ() + 0.5);
        Vec3 forbidden = pivot.add(-20, -2, -60);

        rig.computer.addZone(BallisticComputerBlockEntity.Zone.of(
                forbidden.add(-6, 0, -6), forbidden.add(6, 0, 6)));
        rig.computer.designate(null, forbidden);
        long[] firedAt = {-1};
        boolean[] sawZoneHold = {false};
        // While the gun is on the forbidden point the computer must report NO_FIRE_ZONE. The first
        // such tick clears the designation and adds the planned spot, so a powered fire controller
        // before then fails the test. Once powered, the test fires the real cannon itself, so a
        // shell actually flies and can be matched to this gun.
        helper.onEachTick(() -> {
            if (firedAt[0] >= 0) return;
            rig.wfc.tick();
            FireReport r = rig.computer.report();
            if (r.status() == FireReport.Status.NO_FIRE_ZONE && !sawZoneHold[0]) {
                sawZoneHold[0] = true;
                // Redirect from the forbidden point to the plan.
                rig.computer.designate(null, null);
                rig.computer.addPlanPoint(planned);
            }
            if (rig.fire.isPowered()) {
                helper.assertTrue(sawZoneHold[0], "the gun fired at a spot inside the no-fire zone");
                firedAt[0] = level.getGameTime();
                ((AbstractMountedCannonContraption) rig.poce.getContraption()).fireShot(level, rig.poce);
                return;
            }
            rig.mount.setYaw((float) rig.yaw.getTargetAngle());
            rig.mount.setPitch((float) rig.pitch.getTargetAngle());
        });
        // Passes only once the shell has landed and been logged: one shot, one hit, and a first
        // log entry naming the fire plan.
        helper.succeedWhen(() -> {
            helper.assertTrue(sawZoneHold[0], "the gun must hold fire on the spot in the no-fire zone (status "
                    + rig.computer.report().status() + ")");
            helper.assertTrue(firedAt[0] >= 0, "the gun never fired on the plan spot (" + rig.computer.report() + ")");
            helper.assertTrue(rig.computer.shots() == 1, "the shell must be matched to the gun and logged when it lands (shots " + rig.computer.shots() + ", shells " + ShellTracker.counts() + ")");
            FireControl.LOGGER.info("[FireControl/test] fire plan shot: log {}, plan index {}", rig.computer.log(), rig.computer.planIndex());
            helper.assertTrue(rig.computer.hits() == 1, "the planned shot must be logged as a hit: "
                    + rig.computer.log());
            helper.assertTrue(rig.computer.log().get(0).contains("Fire plan"), "the log must name the plan: "
                    + rig.computer.log());
            forceLoad(level, rig.aim.pivot().add(new V3(-100, 0, -100)), rig.aim.pivot().add(new V3(100, 0, 100)), false);
        });
    }

    // ------------------------------------------------------------------ gunner trigger

    /** The gun fires at the gunner's aim point only once the gunner pulls the trigger. */
    @GameTest(template = "empty", batch = "fc_gunner", timeoutTicks = 300)
    public static void gunnerTrigger(GameTestHelper helper) {
        // The aim point lies 12 west, 2 down and 56 north of the pivot.
        Rig rig = rig(helper);
        Vec3 aimAt = Ships.vec(rig.aim.pivot()).add(-12, -2, -56);
        boolean[] fired = {false};
        int[] onTargetTicks = {0};

        helper.onEachTick(() -> {
            if (fired[0]) return;
            // The trigger is pulled after more than 20 ticks of holding.
            rig.computer.gunner(null, aimAt, onTargetTicks[0] > 20);
            rig.wfc.tick();
            FireReport r = rig.computer.report();
            // onTargetTicks counts every tick that reports HOLDING, consecutive or not. On the
            // 21st such tick it reaches 21, and only on the tick after that is gunner called with
            // the trigger pulled; a powered fire controller any earlier fails the test.
            if (r.status() == FireReport.Status.HOLDING) onTargetTicks[0]++;
            if (rig.fire.isPowered()) {
                helper.assertTrue(onTargetTicks[0] > 20, "the gun fired before the gunner pulled the trigger");
                fired[0] = true;
                return;
            }
            rig.mount.setYaw((float) rig.yaw.getTargetAngle());
            rig.mount.setPitch((float) rig.pitch.getTargetAngle());
        });

        helper.succeedWhen(() -> {
            FireReport r = rig.computer.report();
            helper.assertTrue(fired[0], "the trigger never fired the gun (status " + r.status()
                    + ", target " + r.target() + ")");
            // A label containing Gunner shows the computer shot at the gunner's point rather than
            // a target it chose itself.
            helper.assertTrue(r.target().contains("Gunner"), "it must shoot at the gunner's aim, not '" + r.target() + "'");
            forceLoad(helper.getLevel(), rig.aim.pivot().add(new V3(-100, 0, -100)), rig.aim.pivot().add(new V3(100, 0, 100)), false);
        });
    }

    // ------------------------------------------------------------------ damage report

    /** A fresh vehicle reports full integrity; after its Ballistic Computer and the plank under it
     *  are removed, the report shows a little damage and lists the lost computer. */
    @GameTest(template = "empty", batch = "fc_damage", timeoutTicks = 300)
    public static void damageReport(GameTestHelper helper) {
        // A deck of 25 planks, a chair at its centre and a computer on its south-east corner: 27
        // blocks handed to assembly.
        ServerLevel level = helper.getLevel();
        clearBarriers(helper);
        BlockPos deck = helper.absolutePos(new BlockPos(5, 6, 5));
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                level.setBlockAndUpdate(deck.offset(x, 0, z), Blocks.SPRUCE_PLANKS.defaultBlockState());
                blocks.add(deck.offset(x, 0, z));
            }
        }
        level.setBlockAndUpdate(deck.above(), FireControl.CHAIR.get().defaultBlockState());
        level.setBlockAndUpdate(deck.offset(2, 1, 2), FireControl.COMPUTER.get().defaultBlockState());
        blocks.add(deck.above());
        blocks.add(deck.offset(2, 1, 2));
        ServerSubLevel ship = SubLevelAssemblyHelper.assembleBlocks(
                level, deck, blocks, new BoundingBox3i(
                        deck.getX() - 3, deck.getY() - 1, deck.getZ() - 3,
                        deck.getX() + 3, deck.getY() + 2, deck.getZ() + 3));
        helper.assertTrue(ship != null, "the ship must assemble");

        // A report taken straight after assembly must show integrity 100 with nothing lost.
        DamageMonitor.Report first = DamageMonitor.report(level, ship, level.getGameTime());
        helper.assertTrue(first.integrity() == 100 && first.lost().isEmpty(), "a fresh vehicle is whole: " + first);

        BlockPos computer = null;
        BoundingBox3ic bb = ship.getPlot().getBoundingBox();
        for (BlockPos p : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ())) {
            if (level.getBlockState(p).is(FireControl.COMPUTER.get())) computer = p.immutable();
        }
        helper.assertTrue(computer != null, "the computer must be aboard");
        // Removing the computer and the plank under it takes away 2 of the 27 blocks the ship was
        // built from.
        level.removeBlock(computer, false);
        level.removeBlock(computer.below(), false);

        // The second report is taken 101 ticks later. Integrity must land strictly between 80 and
        // 100, and exactly one lost part, the Ballistic Computer, must be listed; the plank counts
        // only toward integrity.
        helper.runAfterDelay(101, () -> {
            DamageMonitor.Report after = DamageMonitor.report(level, ship, level.getGameTime());
            FireControl.LOGGER.info("[FireControl/test] damage report: hull {}%, lost {}", after.integrity(), after.lost());
            helper.assertTrue(after.integrity() < 100 && after.integrity() > 80, "the hull must be a little damaged: " + after.integrity());
            helper.assertTrue(after.lost().size() == 1 && after.lost().get(0).name().contains("Ballistic"),
                    "the lost computer must be listed: " + after.lost());
            helper.succeed();
        });
    }

    /**
     * Copies the angles the controllers were last given onto the mount, the same two steps autoRun
     * performs inline.
     */
    private static void lay(Rig r) {
        r.mount.setYaw((float) r.yaw.getTargetAngle());
        r.mount.setPitch((float) r.pitch.getTargetAngle());
    }

    /**
     * Applies the twelve-argument settings with a LOW arc, centre-of-mass aim, zero spread, an
     * empty friend list and an empty squad code. The caller chooses fire mode, contact flags,
     * distribution and salvo.
     */
    private static void settings(Rig r, BallisticComputerBlockEntity.FireMode fire, int flags,
                                 AutoTargeting.Distribution d, boolean salvo) {
        r.computer.applySettings(BallisticComputerBlockEntity.ArcMode.LOW, BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS,
                fire, 0, false, BlockPos.ZERO, flags, "",
                AutoTargeting.Role.ALL, d, salvo, "");
    }

    /**
     * Unlike spawnBlaze, takes any world position.
     */
    private static Blaze blazeAt(GameTestHelper helper, Vec3 at) {
        Blaze blaze = EntityType.BLAZE.create(helper.getLevel());
        blaze.moveTo(at.x, at.y, at.z, 0, 0);
        blaze.setNoAi(true);
        blaze.setNoGravity(true);
        blaze.setPersistenceRequired();
        helper.getLevel().addFreshEntity(blaze);
        return blaze;
    }

    // ------------------------------------------------------------------ salvo: two guns

    /** Two guns at different distances from one designated spot, both in salvo mode: the near gun
     *  waits, and both shells land within two ticks of each other. */
    @GameTest(template = "empty", batch = "fc_salvo", timeoutTicks = 400)
    public static void salvoTwoGuns(GameTestHelper helper) {
        // The far station is 60 blocks south of the near one. From the spot 90 east and 10 north
        // of the near pivot, the near gun is about 90.6 blocks away horizontally and the far one
        // about 114. Both computers share one owner and fire FREE on the designated point, with no
        // auto-targeting flags and salvo on.
        Rig near = rig(helper, 0);
        Rig far = rig(helper, 60);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        Vec3 spot = Ships.vec(near.aim.pivot()).add(90, -2, -10);
        for (Rig r : List.of(near, far)) {
            r.computer.setOwner(owner);
            settings(r, BallisticComputerBlockEntity.FireMode.FREE, 0,
                    AutoTargeting.Distribution.NEAREST, true);
            r.computer.designate(null, spot);
        }
        ServerLevel level = helper.getLevel();
        long[] firedAt = {-1, -1};
        double[] flight = {0, 0};
        boolean[] waited = {false};
        List<Rig> rigs = List.of(near, far);
        // Each gun is ticked until its fire controller is powered; that tick's game time and the
        // predicted flight are kept, and until then the gun is laid every tick. waited records
        // whether the near gun, index 0, ever reported SALVO_WAIT.
        helper.onEachTick(() -> {
            for (int i = 0; i < 2; i++) {
                Rig gun = rigs.get(i);
                if (firedAt[i] >= 0) continue;
                gun.wfc.tick();
                FireReport r = gun.computer.report();
                waited[0] |= i == 0 && r.status() == FireReport.Status.SALVO_WAIT;
                if (gun.fire.isPowered()) {
                    firedAt[i] = level.getGameTime();
                    flight[i] = r.flightTicks();
                } else {
                    lay(gun);
                }
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(firedAt[0] >= 0 && firedAt[1] >= 0,
                    "both guns must fire (near " + near.computer.report().status()
                            + ", far " + far.computer.report().status() + ")");
            // No shells are fired here. Landing times are the firing tick plus the computer's
            // predicted flight; they must agree within two ticks, and the far flight must be more
            // than two ticks longer.
            double landNear = firedAt[0] + flight[0];
            double landFar = firedAt[1] + flight[1];
            FireControl.LOGGER.info("[FireControl/test] salvo: near fired {} (flight {}), far fired {} (flight {}); lands {} vs {}",
                    firedAt[0], fmt(flight[0]), firedAt[1], fmt(flight[1]), fmt(landNear), fmt(landFar));
            helper.assertTrue(flight[1] > flight[0] + 2, "the far gun's shell must fly longer");
            helper.assertTrue(waited[0], "the near gun must have held its shot for the salvo");
            helper.assertTrue(Math.abs(landNear - landFar) <= 2,
                    "the shells must land together, " + fmt(Math.abs(landNear - landFar)) + " ticks apart");
            for (Rig gun : rigs) {
                forceLoad(level, gun.aim.pivot().add(new V3(-100, 0, -100)), gun.aim.pivot().add(new V3(100, 0, 100)), false);
            }
        });
    }

    // ------------------------------------------------------------------ split then focus

    /** Two guns set to split take different blazes; switched to focus, they take the same one. */
    @GameTest(template = "empty", batch = "fc_split", timeoutTicks = 300)
    public static void splitThenFocusTwoGuns(GameTestHelper helper) {
        // Station b is 14 blocks south of a. Flyers are the only enabled kind and both guns are in
        // HOLD mode, so the checks read which contact each computer has taken through engagedKeys.
        Rig a = rig(helper, 0);
        Rig b = rig(helper, 14);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        Vec3 p = Ships.vec(a.aim.pivot());
        blazeAt(helper, p.add(14, 10, -40));
        blazeAt(helper, p.add(-18, 12, -58));
        List<Rig> rigs = List.of(a, b);
        for (Rig r : rigs) {
            r.computer.setOwner(owner);
            settings(r, BallisticComputerBlockEntity.FireMode.HOLD,
                    Contact.Kind.FLYER.bit,
                    AutoTargeting.Distribution.SPLIT, false);
        }
        ServerLevel level = helper.getLevel();
        String[] split = {null, null};
        helper.onEachTick(() -> {
            for (Rig gun : rigs) {
                gun.wfc.tick();
                lay(gun);
            }
        });
        // At tick 80 the two key sets must be non-empty and disjoint, and the settings then switch
        // to FOCUS. By tick 160 both sets must be equal. The split sets are saved as strings so
        // the log at tick 160 can show both phases.
        helper.runAfterDelay(80, () -> {
            long now = level.getGameTime();
            Set<String> ka = a.computer.engagedKeys(now);
            Set<String> kb = b.computer.engagedKeys(now);
            split[0] = ka.toString();
            split[1] = kb.toString();
            helper.assertTrue(!ka.isEmpty() && !kb.isEmpty(), "both guns must be on a blaze: " + ka + " / " + kb);
            helper.assertTrue(Collections.disjoint(ka, kb),
                    "split fire must put the guns on different blazes: " + ka + " / " + kb);
            for (Rig gun : rigs) {
                settings(gun, BallisticComputerBlockEntity.FireMode.HOLD,
                        Contact.Kind.FLYER.bit,
                        AutoTargeting.Distribution.FOCUS, false);
            }
        });
        helper.runAfterDelay(160, () -> {
            long now = level.getGameTime();
            Set<String> ka = a.computer.engagedKeys(now);
            Set<String> kb = b.computer.engagedKeys(now);
            FireControl.LOGGER.info("[FireControl/test] split: {} / {}, focus: {} / {}", split[0], split[1], ka, kb);
            helper.assertTrue(!ka.isEmpty() && ka.equals(kb),
                    "focus fire must put both guns on the same blaze: " + ka + " / " + kb);
            for (Rig gun : rigs) {
                forceLoad(level, gun.aim.pivot().add(new V3(-100, 0, -100)), gun.aim.pivot().add(new V3(100, 0, 100)), false);
            }
            helper.succeed();
        });
    }

    // ------------------------------------------------------------------ point defense, live

    /** With a blaze nearby and a craft marked as a released missile flying toward the gun, the
     *  point-defense gun turns to the missile. */
    @GameTest(template = "empty", batch = "fc_pd", timeoutTicks = 200)
    public static void pointDefenseEngagesMissile(GameTestHelper helper) {
        Rig rig = rig(helper);
        ServerLevel level = helper.getLevel();
        // Missiles and flyers are enabled under NEAREST. The blaze, about 43.5 blocks away, is
        // nearer than the missile body at about 103, yet the gun must still turn to the missile.
        settings(rig, BallisticComputerBlockEntity.FireMode.HOLD,
                Contact.Kind.MISSILE.bit | Contact.Kind.FLYER.bit,
                AutoTargeting.Distribution.NEAREST, false);

        Vec3 p = Ships.vec(rig.aim.pivot());
        blazeAt(helper, p.add(14, 10, -40));
        BlockPos at = BlockPos.containing(p.add(40, 30, -90));
        level.setBlockAndUpdate(at, Blocks.IRON_BLOCK.defaultBlockState());
        ServerSubLevel missile = SubLevelAssemblyHelper.assembleBlocks(level, at, List.of(at),
                new BoundingBox3i(
                        at.getX() - 1, at.getY() - 1, at.getZ() - 1,
                        at.getX() + 1, at.getY() + 1, at.getZ() + 1));
        helper.assertTrue(missile != null, "the missile body must assemble");
        CompoundTag data = missile.getUserDataTag() == null ? new CompoundTag() : missile.getUserDataTag();
        data.putBoolean("CbcAeronauticsMissilesReleasedMissile", true);
        missile.setUserDataTag(data);
        // The velocity aims at the pivot at 25, with 6 extra added upward, and is applied a tick
        // after assembly. The user-data flag has already marked the body as a released missile.
        Vec3 toGun = p.subtract(Vec3.atCenterOf(at)).normalize().scale(25.0);
        helper.runAfterDelay(1, () -> RigidBodyHandle.of(missile)
                .addLinearAndAngularVelocity(new Vector3d(toGun.x, toGun.y + 6, toGun.z), new Vector3d()));

        helper.onEachTick(() -> {
            rig.wfc.tick();
            lay(rig);
        });
        // Passes as soon as the reported target's label contains missile.
        helper.succeedWhen(() -> {
            FireReport r = rig.computer.report();
            helper.assertTrue(r.target().toLowerCase(Locale.ROOT).contains("missile"),
                    "the gun must turn to the incoming missile, it is on '" + r.target() + "' (" + r.status()
                            + "), contacts " + rig.computer.contacts());
            FireControl.LOGGER.info("[FireControl/test] point defense: on '{}', {}", r.target(), r.status());
            forceLoad(level, rig.aim.pivot().add(new V3(-100, 0, -100)), rig.aim.pivot().add(new V3(100, 0, 100)), false);
        });
    }

    // ------------------------------------------------------------------ no-fire zone × auto

    /** Auto-targeting takes the blaze outside a no-fire zone and never the one inside it. */
    @GameTest(template = "empty", batch = "fc_zone_auto", timeoutTicks = 200)
    public static void zoneSkipsAutoTarget(GameTestHelper helper) {
        // The blaze inside the zone is nearer, about 43.5 blocks against about 63.8 for the free
        // one, so NEAREST alone would take it. The 16 × 16 zone centred on it has to keep it out.
        Rig rig = rig(helper);
        ServerLevel level = helper.getLevel();
        Vec3 p = Ships.vec(rig.aim.pivot());
        // One blaze inside the zone (closer), one outside it.
        Blaze inZone = blazeAt(helper, p.add(14, 10, -40));
        Blaze free = blazeAt(helper, p.add(-18, 12, -60));
        settings(rig, BallisticComputerBlockEntity.FireMode.HOLD,
                Contact.Kind.FLYER.bit,
                AutoTargeting.Distribution.NEAREST, false);
        rig.computer.addZone(BallisticComputerBlockEntity.Zone.of(
                inZone.position().add(-8, 0, -8), inZone.position().add(8, 0, 8)));
        helper.onEachTick(() -> {
            rig.wfc.tick();
            lay(rig);
        });
        // Passes on the first tick the free blaze's key is engaged and the zoned blaze's is not.
        helper.succeedWhen(() -> {
            long now = level.getGameTime();
            Set<String> keys = rig.computer.engagedKeys(now);
            helper.assertTrue(keys.contains("ent:" + free.getUUID()),
                    "the gun must take the blaze outside the zone: " + keys + " (" + rig.computer.report().status() + ")");
            helper.assertTrue(!keys.contains("ent:" + inZone.getUUID()),
                    "and never the one inside it");
            forceLoad(level, rig.aim.pivot().add(new V3(-100, 0, -100)), rig.aim.pivot().add(new V3(100, 0, 100)), false);
        });
    }

    // ------------------------------------------------------------------ counter-battery, friend or foe

    /** Two shells are spawned at distant points, one owned by the computer's owner and one by a
     *  stranger: only the stranger's origin becomes an enemy gun contact. */
    @GameTest(template = "empty", batch = "fc_cb_friend", timeoutTicks = 100)
    public static void counterBatteryFriendOrFoe(GameTestHelper helper) {
        Rig rig = rig(helper);
        ServerLevel level = helper.getLevel();
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        rig.computer.setOwner(owner);
        Vec3 p = Ships.vec(rig.aim.pivot());
        Vec3 ours = p.add(40, 0, -80);
        Vec3 theirs = p.add(-40, 0, -80);
        // Each row pairs a spawn point with an owner: one shell from the computer's owner 40 east
        // and 80 north, one from a stranger 40 west and 80 north. Each is spawned there, moved 5
        // east and 6 north of the pivot, and discarded. Twenty-five ticks later only the
        // stranger's spawn may be an ENEMY gun contact within 3 blocks, and the owner's must not
        // appear.
        for (Object[] s : new Object[][]{{ours, owner}, {theirs, stranger}}) {
            AbstractCannonProjectile shell = anyShell(level);
            helper.assertTrue(shell != null, "no Create Big Cannons shell entity found");
            Vec3 from = (Vec3) s[0];
            shell.setOwner((Player) s[1]);
            shell.setPos(from.x, from.y, from.z);
            level.addFreshEntity(shell);
            shell.setPos(p.x + 5, p.y, p.z - 6);
            shell.discard();
        }
        helper.runAfterDelay(25, () -> {
            List<Contact> guns = rig.computer.contacts().stream()
                    .filter(c -> c.kind() == Contact.Kind.GUN).toList();
            FireControl.LOGGER.info("[FireControl/test] counter-battery contacts: {}", guns);
            helper.assertTrue(guns.stream().anyMatch(c -> c.side() == Iff.Side.ENEMY
                            && c.pos().distanceTo(theirs) < 3),
                    "the stranger's gun must be an enemy contact: " + guns);
            helper.assertTrue(guns.stream().noneMatch(c -> c.pos().distanceTo(ours) < 3),
                    "our own gun must not be a contact: " + guns);
            forceLoad(level, rig.aim.pivot().add(new V3(-100, 0, -100)), rig.aim.pivot().add(new V3(100, 0, 100)), false);
            helper.succeed();
        });
    }

    // ------------------------------------------------------------------ squad code, aboard

    /** A ship broadcasts its computer's squad code: a scanner with the same code sees it as a
     *  friend, one without as an enemy. */
    @GameTest(template = "empty", batch = "fc_iff_ship", timeoutTicks = 100)
    public static void squadCodeFromShip(GameTestHelper helper) {
        // The computer is configured before assembly and rides the ship afterwards. Its squad code
        // is given as wolf and must be broadcast as WOLF.
        ServerLevel level = helper.getLevel();
        clearBarriers(helper);
        BlockPos deck = helper.absolutePos(new BlockPos(5, 6, 5));
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                level.setBlockAndUpdate(deck.offset(x, 0, z), Blocks.SPRUCE_PLANKS.defaultBlockState());
                blocks.add(deck.offset(x, 0, z));
            }
        }
        level.setBlockAndUpdate(deck.above(), FireControl.COMPUTER.get().defaultBlockState());
        blocks.add(deck.above());
        BallisticComputerBlockEntity c = (BallisticComputerBlockEntity) level.getBlockEntity(deck.above());
        c.setOwner(helper.makeMockPlayer(GameType.SURVIVAL));
        c.applySettings(BallisticComputerBlockEntity.ArcMode.AUTO, BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS,
                BallisticComputerBlockEntity.FireMode.HOLD, 0, false, BlockPos.ZERO,
                AutoTargeting.DEFAULT_FLAGS, "",
                AutoTargeting.Role.ALL,
                AutoTargeting.Distribution.NEAREST, false, "wolf");

        ServerSubLevel ship = SubLevelAssemblyHelper.assembleBlocks(
                level, deck, blocks, new BoundingBox3i(
                        deck.getX() - 3, deck.getY() - 1, deck.getZ() - 3,
                        deck.getX() + 3, deck.getY() + 2, deck.getZ() + 3));
        helper.assertTrue(ship != null, "the ship must assemble");
        // Both scans run from 20 east of the ship's centre of mass with a 128-block radius. Only
        // the squad code differs between the two allegiances.
        Vec3 from = Ships.centerOfMass(ship).add(20, 0, 0);
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(ShipBeacons.codes(ship.getUniqueId()).contains("WOLF"),
                    "the ship's computer must broadcast its code");
            Iff.Allegiance squad = Iff.Allegiance.of(level, UUID.randomUUID(), "Me", List.of(), "Wolf");
            Iff.Allegiance other = Iff.Allegiance.of(level, UUID.randomUUID(), "Me", List.of());
            Contact withCode = Sensor.scan(level, from, 128, squad, null).stream()
                    .filter(k -> k.kind() == Contact.Kind.SHIP).findFirst().orElse(null);
            Contact without = Sensor.scan(level, from, 128, other, null).stream()
                    .filter(k -> k.kind() == Contact.Kind.SHIP).findFirst().orElse(null);
            helper.assertTrue(withCode != null && withCode.side() == Iff.Side.FRIEND,
                    "same squad code = friend: " + withCode);
            helper.assertTrue(without != null && without.side() == Iff.Side.ENEMY,
                    "no code: the stranger's ship is an enemy: " + without);
            helper.succeed();
        });
    }

    // ------------------------------------------------------------------ stealth config

    /** With radar stealth on a one-block craft is not seen from 120 blocks, with it off it is,
     *  and from 40 blocks it is seen even with stealth on. */
    @GameTest(template = "empty", batch = "fc_stealth", timeoutTicks = 100)
    public static void stealthRange(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        clearBarriers(helper);
        BlockPos at = helper.absolutePos(new BlockPos(3, 30, 3));
        level.setBlockAndUpdate(at, Blocks.IRON_BLOCK.defaultBlockState());
        ServerSubLevel drone = SubLevelAssemblyHelper.assembleBlocks(
                level, at, List.of(at), new BoundingBox3i(
                        at.getX() - 1, at.getY() - 1, at.getZ() - 1,
                        at.getX() + 1, at.getY() + 1, at.getZ() + 1));
        helper.assertTrue(drone != null, "the drone must assemble");
        Iff.Allegiance a = Iff.Allegiance.of(level, UUID.randomUUID(), "Me", List.of());

        // Checks run three ticks after assembly.
        helper.runAfterDelay(3, () -> {
            stealthChecks(helper, level, drone, a);
        });
    }

    private static void stealthChecks(GameTestHelper helper, ServerLevel level,
                                      ServerSubLevel drone,
                                      Iff.Allegiance a) {
        // Scans from 120 blocks east of the craft with stealth on and then off. The old value is
        // saved first and put back in the finally block, so a failing assertion cannot leave
        // stealth changed for later tests. Both scans run before either assertion, and the close
        // scan from 40 blocks runs with stealth back on.
        Vec3 from = Ships.centerOfMass(drone).add(120, 0, 0);
        boolean before = FcConfig.RADAR_STEALTH.get();
        try {
            FcConfig.RADAR_STEALTH.set(true);
            List<Contact> on = Sensor.scan(level, from, 256, a, null);
            FcConfig.RADAR_STEALTH.set(false);
            List<Contact> off = Sensor.scan(level, from, 256, a, null);
            helper.assertTrue(on.stream().noneMatch(k -> k.kind() == Contact.Kind.SHIP),
                    "with stealth on, a tiny drone must not show at 120 blocks: " + on);
            helper.assertTrue(off.stream().anyMatch(k -> k.kind() == Contact.Kind.SHIP),
                    "with stealth off it must show: " + off + " (stealth setting now "
                            + FcConfig.RADAR_STEALTH.get() + ", drone at " + Ships.centerOfMass(drone) + ")");
            // Close in: even with stealth on the craft shows.
            FcConfig.RADAR_STEALTH.set(true);
            Contact close = Sensor.scan(level, Ships.centerOfMass(drone).add(40, 0, 0), 256, a, null)
                    .stream().filter(k -> k.kind() == Contact.Kind.SHIP).findFirst().orElse(null);
            helper.assertTrue(close != null, "close in (40 blocks) it must show even with stealth");
        } finally {
            FcConfig.RADAR_STEALTH.set(before);
        }
        helper.succeed();
    }

    // ------------------------------------------------------------------ card item use

    /** Using the card as a player: sneak-use on a computer copies its settings, plain use on
     *  another computer pastes them. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void cardItemUse(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pa = helper.absolutePos(new BlockPos(1, 2, 3));
        BlockPos pb = pa.east(3);
        level.setBlockAndUpdate(pa, FireControl.COMPUTER.get().defaultBlockState());
        level.setBlockAndUpdate(pb, FireControl.COMPUTER.get().defaultBlockState());
        BallisticComputerBlockEntity a = (BallisticComputerBlockEntity) level.getBlockEntity(pa);
        BallisticComputerBlockEntity b = (BallisticComputerBlockEntity) level.getBlockEntity(pb);

        a.applySettings(BallisticComputerBlockEntity.ArcMode.HIGH, BallisticComputerBlockEntity.AimPoint.MIDDLE,
                BallisticComputerBlockEntity.FireMode.HOLD, 3, false, BlockPos.ZERO,
                Contact.Kind.GUN.bit, "",
                AutoTargeting.Role.ARTILLERY,
                AutoTargeting.Distribution.SPLIT, true, "kilo");
        // FakePlayerFactory.getMinecraft hands out the level's shared fake player, so its sneak
        // state and held item are reset before the test ends.
        FakePlayer fake = FakePlayerFactory.getMinecraft(level);
        ItemStack stack = new ItemStack(FireControl.CARD.get());
        fake.setItemInHand(InteractionHand.MAIN_HAND, stack);
        fake.setShiftKeyDown(true);
        // Sneak-use on a: the hit result points at the centre of the block with the top face, as a
        // click on it would.
        fake.gameMode.useItemOn(fake, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pa), Direction.UP, pa, false));
        helper.assertTrue(stack.has(DataComponents.CUSTOM_DATA),
                "sneak-use must copy the settings onto the card");

        fake.setShiftKeyDown(false);
        // Plain use on b with the same stack, which by now carries a's data.
        fake.gameMode.useItemOn(fake, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pb), Direction.UP, pb, false));
        helper.assertTrue(b.role() == AutoTargeting.Role.ARTILLERY
                        && b.salvo() && b.iffCode().equals("KILO")
                        && b.distribution() == AutoTargeting.Distribution.SPLIT
                        && b.arcMode() == BallisticComputerBlockEntity.ArcMode.HIGH,
                "use must paste them onto the other computer");
        fake.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.succeed();
    }

    /** Each player keeps at most three pings; a fourth drops the oldest. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void pingLimit(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID scout = UUID.randomUUID();
        // Adds four pings at x = 1, 2, 3 and 4; only three may remain, and none at x = 1, the
        // first one added.
        for (int i = 1; i <= 4; i++) Pings.add(level, scout, "Scout", new Vec3(i, 64, 0));
        List<Pings.Ping> mine = Pings.visibleTo(level, scout, "Scout").stream()
                .filter(r -> r.by().equals(scout)).toList();
        helper.assertTrue(mine.size() == 3, "three pings per player, got " + mine.size());
        helper.assertTrue(mine.stream().noneMatch(r -> r.pos().x == 1),
                "the oldest ping must be dropped");
        helper.succeed();
    }

    // ------------------------------------------------------------------ missiles

    /** Builds a CBC Aeronautics Missiles missile on its mount: two rocket motors loaded with
     *  powder charges, a guidance computer, fins and a proximity fuze, held by super glue. With a
     *  player given, a Ballistic Computer owned by them rides beside the guidance computer.
     *  Returns the guidance computer's position. */
    private static BlockPos buildMissile(ServerLevel level, BlockPos mount, @Nullable Player aboard) {
        // The mount faces east, and the missile stacks five blocks up from the block north of it:
        // two rocket motors, then the guidance computer, the fins, and the fuze on top.
        level.setBlockAndUpdate(mount, state("cbcaeronauticsmissiles:missile_mount", "facing", "east", "axis", "y"));
        BlockPos base = mount.north();
        level.setBlockAndUpdate(base, state("cbcaeronauticsmissiles:rocket_motor", "facing", "up"));
        level.setBlockAndUpdate(base.above(), state("cbcaeronauticsmissiles:rocket_motor", "facing", "up"));
        level.setBlockAndUpdate(base.above(2), state("cbcaeronauticsmissiles:guidance_computer", "facing", "up"));
        level.setBlockAndUpdate(base.above(3), state("cbcaeronauticsmissiles:actuator_fins", "facing", "up"));
        level.setBlockAndUpdate(base.above(4), state("cbcaeronauticsmissiles:aircraft_proximity_fuze", "facing", "up"));
        // The optional Ballistic Computer sits east of the guidance computer in HOLD mode with
        // contact flags 0.
        if (aboard != null) {
            level.setBlockAndUpdate(base.above(2).east(), FireControl.COMPUTER.get().defaultBlockState());
            if (level.getBlockEntity(base.above(2).east()) instanceof BallisticComputerBlockEntity c) {
                c.setOwner(aboard);
                c.applySettings(BallisticComputerBlockEntity.ArcMode.AUTO,
                        BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS,
                        BallisticComputerBlockEntity.FireMode.HOLD, 0, false, BlockPos.ZERO,
                        0, "", AutoTargeting.Role.ALL);
            }
        }
        // Fill both motor segments with powder charges.
        for (BlockPos m : List.of(base, base.above())) {
            // Each motor segment that exposes a Container gets powder charges in slots 0 to 3; a
            // segment without one is left as is.
            if (level.getBlockEntity(m) instanceof Container motor) {
                for (int i = 0; i < 4; i++) {
                    motor.setItem(i, new ItemStack(BuiltInRegistries.ITEM.get(
                            ResourceLocation.parse("createbigcannons:powder_charge"))));
                }
            }
        }
        // The glue box spans x from base to base + 2, y from base to base + 5, and one block in z.
        // It takes in the five-block stack and, when present, the computer one block east.
        level.addFreshEntity(new SuperGlueEntity(level,
                new AABB(base.getX(), base.getY(), base.getZ(),
                        base.getX() + 2, base.getY() + 5, base.getZ() + 1)));
        return base.above(2);
    }

    /** Assembles a plank deck with a Ballistic Computer on it, optionally owned by {@code owner},
     *  broadcasting the squad code {@code code}. */
    private static @Nullable ServerSubLevel testShip(
            ServerLevel level, BlockPos deck, int half, @Nullable Player owner, String code) {
        // For half = 2 the deck is 5 × 5, and the assembly box reaches one block past it each way,
        // from one below the deck to two above. null comes back when assembly fails, and callers
        // assert on it.
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                level.setBlockAndUpdate(deck.offset(x, 0, z), Blocks.SPRUCE_PLANKS.defaultBlockState());
                blocks.add(deck.offset(x, 0, z));
            }
        }
        level.setBlockAndUpdate(deck.above(), FireControl.COMPUTER.get().defaultBlockState());
        blocks.add(deck.above());
        // Settings are applied before assembly, so the computer carries them onto the ship.
        if (level.getBlockEntity(deck.above()) instanceof BallisticComputerBlockEntity c) {
            if (owner != null) c.setOwner(owner);
            c.applySettings(BallisticComputerBlockEntity.ArcMode.AUTO,
                    BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS,
                    BallisticComputerBlockEntity.FireMode.HOLD, 0, false, BlockPos.ZERO,
                    0, "", AutoTargeting.Role.ALL,
                    AutoTargeting.Distribution.NEAREST, false, code);
        }
        return SubLevelAssemblyHelper.assembleBlocks(level, deck, blocks,
                new BoundingBox3i(
                        deck.getX() - half - 1, deck.getY() - 1, deck.getZ() - half - 1,
                        deck.getX() + half + 1, deck.getY() + 2, deck.getZ() + half + 1));
    }

    /** Sub-levels marked as released missiles within a box around a point. */
    private static List<ServerSubLevel> releasedMissiles(ServerLevel level, Vec3 at, double r) {
        // Queries a cube of side 2r around at, and a missing container yields an empty list.
        // CompoundTag.getBoolean reads false for an absent key, so only sub-levels that were
        // flagged count.
        List<ServerSubLevel> out = new ArrayList<>();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return out;
        for (SubLevel s : container.queryIntersecting(
                new BoundingBox3d(at.x - r, at.y - r, at.z - r, at.x + r, at.y + r, at.z + r))) {
            if (s instanceof ServerSubLevel ss && !ss.isRemoved()
                    && ss.getUserDataTag() != null
                    && ss.getUserDataTag().getBoolean("CbcAeronauticsMissilesReleasedMissile")) out.add(ss);
        }
        return out;
    }

    /** A launcher computer next to a missile mount launches at an enemy ship; the Ballistic
     *  Computer riding the missile links to its guidance computer, steers it, and the missile
     *  closes on the ship. */
    @GameTest(template = "empty", batch = "fc_missile_launch", timeoutTicks = 600)
    public static void missileLaunchAndGuidance(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Works at absolute x and z 1600, away from the test area, on the ground height found
        // there. The forced box runs from 40 west to 200 east and 80 north to 80 south of that
        // point.
        int x0 = 1600;
        int z0 = 1600;
        forceLoad(level, new V3(x0 - 40, 0, z0 - 80), new V3(x0 + 200, 0, z0 + 80), true);
        int g = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x0, z0);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        Player enemy = helper.makeMockPlayer(GameType.SURVIVAL);

        BlockPos mountPos = new BlockPos(x0, g, z0);
        // The missile is built with a Ballistic Computer owned by owner riding it.
        buildMissile(level, mountPos, owner);

        level.setBlockAndUpdate(mountPos.south(), FireControl.COMPUTER.get().defaultBlockState());
        BallisticComputerBlockEntity launcher = (BallisticComputerBlockEntity) level.getBlockEntity(mountPos.south());
        launcher.setOwner(owner);
        // The launcher sits south of the mount in HOLD mode, taking ship contacts with the
        // MISSILES flag.
        launcher.applySettings(BallisticComputerBlockEntity.ArcMode.AUTO,
                BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS,
                BallisticComputerBlockEntity.FireMode.HOLD, 0, false, BlockPos.ZERO,
                Contact.Kind.SHIP.bit | AutoTargeting.MISSILES,
                "", AutoTargeting.Role.ALL);

        // The target ship, owned by the enemy player and with no squad code, floats 28 east, 14 up
        // and 6 south of the mount.
        ServerSubLevel target = testShip(level, new BlockPos(x0 + 28, g + 14, z0 + 6), 2, enemy, "");
        helper.assertTrue(target != null, "the target ship must assemble");

        // steered() is read before and after, so only guidance steps taken during this test are
        // counted.
        long steeredBefore = MissileGuidance.steered();
        long[] launchedAt = {-1};
        ServerSubLevel[] missile = {null};
        double[] dist = {Double.MAX_VALUE, Double.MAX_VALUE};
        boolean[] linked = {false};
        // The first tick a flagged sub-level appears within 12 blocks of the mount marks the
        // launch and records the starting distance to the ship. Later ticks keep the smallest
        // distance seen, scan the missile's plot for a Ballistic Computer reporting a guidance
        // link, and log every tenth tick after launch. A removed target counts as distance zero.
        helper.onEachTick(() -> {
            long now = level.getGameTime();
            if (missile[0] == null) {
                List<ServerSubLevel> found = releasedMissiles(level, Vec3.atCenterOf(mountPos), 12);
                if (!found.isEmpty()) {
                    missile[0] = found.get(0);
                    launchedAt[0] = now;
                    dist[0] = Ships.centerOfMass(missile[0]).distanceTo(Ships.centerOfMass(target));
                }
                return;
            }
            if (missile[0].isRemoved()) return;
            double d = Ships.centerOfMass(missile[0])
                    .distanceTo(target.isRemoved() ? Ships.centerOfMass(missile[0]) : Ships.centerOfMass(target));
            dist[1] = Math.min(dist[1], d);
            // Look for a linked Ballistic Computer on the missile's plot.
            BoundingBox3ic bb = missile[0].getPlot().getBoundingBox();
            for (BlockPos p : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ())) {
                if (level.getBlockEntity(p) instanceof BallisticComputerBlockEntity c && c.missileLinked()) linked[0] = true;
            }
            if ((now - launchedAt[0]) % 10 == 0) {
                FireControl.LOGGER.info("[FireControl/test] missile t+{}: at {} target {} distance {}",
                        now - launchedAt[0], Ships.centerOfMass(missile[0]),
                        Ships.centerOfMass(target), fmt(d));
            }
        });

        helper.succeedWhen(() -> {
            helper.assertTrue(launchedAt[0] >= 0,
                    "the computer never launched (status " + launcher.report().status()
                            + ", contacts " + launcher.contacts() + ")");
            MissileMountBlockEntity mount = (MissileMountBlockEntity) level.getBlockEntity(mountPos);
            helper.assertTrue(mount.wasLastLaunchGuidanceArmed(),
                    "the missile left without working guidance");
            // Waits until 120 ticks after launch, or until a pass within 6 blocks. The closest
            // distance must then be under 0.7 of the launch distance; a launch from 30 blocks, for
            // example, must get under 21.
            helper.assertTrue((level.getGameTime() - launchedAt[0]) >= 120 || dist[1] < 6.0,
                    "missile still flying");
            long steered = MissileGuidance.steered() - steeredBefore;
            FireControl.LOGGER.info("[FireControl/test] missile: launched at distance {}, closest {}, computer aboard linked {}, {} intercept-guided steps",
                    fmt(dist[0]), fmt(dist[1]), linked[0], steered);
            helper.assertTrue(linked[0], "the Ballistic Computer riding the missile must link to its guidance computer");
            helper.assertTrue(steered > 0, "the Ballistic Computer must have steered the missile");
            helper.assertTrue(dist[1] < dist[0] * 0.7,
                    "the missile must close on the ship (a CBC missile only burns 1.5 s): launched "
                            + fmt(dist[0]) + " away, closest " + fmt(dist[1]));
            forceLoad(level, new V3(x0 - 40, 0, z0 - 80),
                    new V3(x0 + 200, 0, z0 + 80), false);
        });
    }

    /** Load test: twenty-four guns and six missile rails against blazes, husks and two enemy
     *  ships, with two friendly ships on the field. Run once with solver threads and once on the
     *  server thread; graded on friendly fire, engagements, shots, hits, launches, target spread
     *  and server-thread cost. */
    @GameTest(template = "empty", batch = "fc_battle_async", timeoutTicks = 900)
    public static void battleWorkerThreads(GameTestHelper helper) {
        battle(helper, true);
    }

    /**
     * Same battle with the asynchronous solver setting off.
     */
    @GameTest(template = "empty", batch = "fc_battle_sync", timeoutTicks = 900)
    public static void battleServerThread(GameTestHelper helper) {
        battle(helper, false);
    }

    /**
     * Contact kinds every battle gun takes: ships, flyers and mobs. Players, bases and missiles
     * are left out.
     */
    private static final int GUN_FLAGS = Contact.Kind.SHIP.bit | Contact.Kind.FLYER.bit
            | Contact.Kind.MOB.bit;

    private static void battle(GameTestHelper helper, boolean async) {
        ServerLevel level = helper.getLevel();
        // Both settings are saved before the run changes them: solver threads follow the async
        // argument, and radar stealth is turned off.
        boolean asyncBefore = FcConfig.ASYNC_SOLVER.get();
        boolean stealthBefore = FcConfig.RADAR_STEALTH.get();
        FcConfig.ASYNC_SOLVER.set(async);
        FcConfig.RADAR_STEALTH.set(false);
        ShellTracker.forgetForeign();
        // Restore the config just before the timeout as well.
        helper.runAfterDelay(895, () -> {
            FcConfig.ASYNC_SOLVER.set(asyncBefore);
            FcConfig.RADAR_STEALTH.set(stealthBefore);
        });
        clearBarriers(helper);
        CBCConfigs.server().failure.disableAllFailure.set(true);
        // o is the test area's origin. The field runs from 120 west to 170 east and from 200 north
        // to 140 south of it; it is forced and cleared of barriers from 4 below to 40 above.
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        V3 lo = Ships.v3(Vec3.atLowerCornerOf(o)).add(new V3(-120, 0, -200));
        V3 hi = Ships.v3(Vec3.atLowerCornerOf(o)).add(new V3(170, 0, 140));
        forceLoad(level, lo, hi, true);
        // Clear barrier blocks across the battlefield.
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-120, -4, -200), o.offset(170, 40, 140))) {
            if (level.getBlockState(p).is(Blocks.BARRIER)) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        }

        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        Player ally = helper.makeMockPlayer(GameType.SURVIVAL);

        // Twenty-four guns: four rows of six.
        List<Rig> guns = new ArrayList<>();
        // Six columns 8 blocks apart and four rows 16 apart put mounts from x 4 to 44 and z 4 to
        // 52 relative to o. rig is called without preparing, because the whole field is already
        // cleared and forced. Every gun starts in HOLD with split distribution and squad code
        // ALLY.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 6; col++) {
                Rig r = rig(helper, col * 8, row * 16, false);
                r.computer.setOwner(owner);
                r.computer.applySettings(BallisticComputerBlockEntity.ArcMode.AUTO,
                        BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS,
                        BallisticComputerBlockEntity.FireMode.HOLD, 0, false, BlockPos.ZERO,
                        GUN_FLAGS, "", AutoTargeting.Role.ALL,
                        AutoTargeting.Distribution.SPLIT, false, "ALLY");
                guns.add(r);
            }
        }

        // Six missile rails, the first two with a Ballistic Computer riding the missile.
        List<BlockPos> rails = new ArrayList<>();
        // Rails stand 14 blocks west of o at z 4, 12, ... 44, and rails 0 and 1 carry a Ballistic
        // Computer on the missile. Each launcher computer, south of its rail, takes ships with the
        // MISSILES flag.
        for (int i = 0; i < 6; i++) {
            BlockPos rail = helper.absolutePos(new BlockPos(-14, 2, 4 + i * 8));
            buildMissile(level, rail, i < 2 ? owner : null);
            level.setBlockAndUpdate(rail.south(), FireControl.COMPUTER.get().defaultBlockState());
            BallisticComputerBlockEntity c = (BallisticComputerBlockEntity) level.getBlockEntity(rail.south());
            c.setOwner(owner);
            c.applySettings(BallisticComputerBlockEntity.ArcMode.AUTO,
                    BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS,
                    BallisticComputerBlockEntity.FireMode.HOLD, 0, false, BlockPos.ZERO,
                    Contact.Kind.SHIP.bit | AutoTargeting.MISSILES, "", AutoTargeting.Role.ALL,
                    AutoTargeting.Distribution.SPLIT, false, "ALLY");
            rails.add(rail);
        }

        Set<String> enemies = new HashSet<>();
        Set<String> friends = new HashSet<>();
        Set<UUID> friendShips = new HashSet<>();
        Set<UUID> enemyShips = new HashSet<>();
        // Six hovering blazes.
        int[][] blazes = {{0, 16, -50}, {16, 18, -62}, {32, 14, -55}, {44, 20, -78},
                {-8, 15, -85}, {24, 22, -95}};
        for (int[] b : blazes) {
            enemies.add("ent:" + blazeAt(helper, Vec3.atCenterOf(o.offset(b[0], b[1], b[2]))).getUUID());
        }

        // Four husks on the ground.
        int[][] husks = {{-10, -60}, {12, -72}, {36, -88}, {52, -66}};
        for (int[] h : husks) {
            BlockPos at = o.offset(h[0], 0, h[1]);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ());
            Husk husk = EntityType.HUSK.create(level);
            husk.moveTo(at.getX() + 0.5, y, at.getZ() + 0.5, 0, 0);
            husk.setNoAi(true);
            husk.setPersistenceRequired();
            level.addFreshEntity(husk);
            enemies.add("ent:" + husk.getUUID());
        }

        // Two enemy ships owned by a stranger, one of our own and one an ally's with our squad code.
        Object[][] ships = {
                {10, -110, stranger, "", false}, {50, -130, stranger, "", false},
                {30, -80, owner, "", true}, {-10, -95, ally, "ALLY", true}};
        // Each row gives offset x, offset z, owner, squad code and whether the ship is friendly.
        // Our own ship is friendly by owner, and the ally's by the ALLY code the guns also carry.
        // Friendly keys feed the friendly-fire check, and friendly UUIDs feed the missile check.
        for (Object[] s : ships) {
            ServerSubLevel ship = testShip(level,
                    o.offset((int) s[0], 4, (int) s[1]), 2, (Player) s[2], (String) s[3]);
            helper.assertTrue(ship != null, "a ship did not assemble");
            if ((boolean) s[4]) {
                friends.add("ship:" + ship.getUniqueId());
                friendShips.add(ship.getUniqueId());
            } else {
                enemies.add("ship:" + ship.getUniqueId());
                enemyShips.add(ship.getUniqueId());
            }
        }

        // The ledger.
        Set<String> engagedEver = new HashSet<>();
        List<String> violations = new ArrayList<>();
        Set<UUID> missiles = new HashSet<>();
        // fired records, per gun, whether the test has fired its one shot.
        boolean[] fired = new boolean[guns.size()];
        long[] t = {0};
        // Counters are read before the battle so only work done during it is measured.
        long nanos0 = ComputerFireControl.mainNanos();
        long runs0 = ComputerFireControl.runs();
        long jobs0 = SolverPool.jobs();
        long worker0 = SolverPool.workerNanos();
        long[] worstTick = {0};
        int[] spreadAt190 = {0};
        helper.onEachTick(() -> {
            long now = level.getGameTime();
            t[0]++;
            // Switch every gun to free fire at tick 200.
            if (t[0] == 200) {
                for (Rig g : guns) {
                    g.computer.applySettings(BallisticComputerBlockEntity.ArcMode.AUTO,
                            BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS,
                            BallisticComputerBlockEntity.FireMode.FREE, 0, false, BlockPos.ZERO,
                            GUN_FLAGS, "", AutoTargeting.Role.ALL,
                            AutoTargeting.Distribution.SPLIT, false, "ALLY");
                }
            }
            // Time the whole crew's tick; each gun fires its first shot once powered.
            long t0 = System.nanoTime();
            for (int i = 0; i < guns.size(); i++) {
                Rig g = guns.get(i);
                g.wfc.tick();
                // Only the first powering of each gun fires the cannon. The gun keeps being ticked
                // and laid afterwards, so its engaged keys keep counting.
                if (g.fire.isPowered() && !fired[i]) {
                    fired[i] = true;
                    ((AbstractMountedCannonContraption) g.poce.getContraption()).fireShot(level, g.poce);
                }
                lay(g);
            }
            // worstTick keeps the longest single pass over all 24 guns, including firing and
            // laying.
            worstTick[0] = Math.max(worstTick[0], System.nanoTime() - t0);

            // current collects the keys engaged this tick. A friendly key among them is recorded
            // as a violation rather than failing at once, so the summary log can show every case.
            Set<String> current = new HashSet<>();
            for (Rig g : guns) {
                for (String k : g.computer.engagedKeys(now)) {
                    if (friends.contains(k)) violations.add("gun at " + g.mount.getBlockPos() + " laid on friend " + k);
                    engagedEver.add(k);
                    current.add(k);
                }
            }
            // At tick 190, ten ticks before the switch to FREE, the number of distinct targets is
            // kept for the spread check, and a sorted tally of status @ target is logged.
            if (t[0] == 190) {
                spreadAt190[0] = current.size();
                Map<String, Integer> states = new TreeMap<>();
                for (Rig g : guns) {
                    FireReport r = g.computer.report();
                    states.merge(r.status() + " @ " + r.target(), 1, Integer::sum);
                }
                FireControl.LOGGER.info("[FireControl/test] battle ({}) guns at t=190: {}",
                        async ? "threads" : "sync", states);
            }
            // Record launched missiles and flag any aimed at a friendly ship.
            if (t[0] % 5 == 0) {
                for (ServerSubLevel m : releasedMissiles(level, Vec3.atCenterOf(o), 260)) {
                    if (!missiles.add(m.getUniqueId())) continue;
                    if (m.getUserDataTag().hasUUID("GuidanceTargetBody")) {
                        UUID targetBody = m.getUserDataTag().getUUID("GuidanceTargetBody");
                        if (friendShips.contains(targetBody)) {
                            violations.add("missile " + m.getUniqueId() + " launched at friendly ship " + targetBody);
                        }
                    }
                }
            }
        });

        helper.succeedWhen(() -> {
            // Nothing is judged before tick 360 of the battle.
            helper.assertTrue(t[0] >= 360, "battle still running");
            // Server-thread fire-control time per gun-tick.
            long gunTicks = ComputerFireControl.runs() - runs0;
            // Server-thread fire-control time is divided by the gun-ticks run, with a floor of 1
            // to avoid dividing by zero. For example, 8640 gun-ticks (24 guns over 360 ticks)
            // taking 4320 ms would give 0.5 ms, under the 1.5 limit.
            double msPerGunTick = (ComputerFireControl.mainNanos() - nanos0)
                    / 1e6 / Math.max(1, gunTicks);
            long jobs = SolverPool.jobs() - jobs0;
            double workerMs = (SolverPool.workerNanos() - worker0) / 1e6;
            int shots = 0;
            int hits = 0;
            int firedCount = 0;
            for (int i = 0; i < guns.size(); i++) {
                shots += guns.get(i).computer.shots();
                hits += guns.get(i).computer.hits();
                firedCount += fired[i] ? 1 : 0;
            }
            long enemiesEngaged = enemies.stream().filter(engagedEver::contains).count();
            // For each enemy never engaged, the log shows ship for ship keys, gone for an entity
            // no longer in the level, and otherwise the entity's type and position relative to o.
            // The UUID is parsed from after the first colon.
            List<String> missed = new ArrayList<>();
            for (String e : enemies) {
                if (!engagedEver.contains(e)) {
                    UUID id = UUID.fromString(e.substring(e.indexOf(':') + 1));
                    Entity ent = e.startsWith("ent:") ? level.getEntity(id) : null;
                    missed.add(e.startsWith("ship:") ? "ship" : ent == null ? "gone"
                            : ent.getType().toShortString() + "@" + ent.blockPosition().subtract(o));
                }
            }
            FireControl.LOGGER.info("[FireControl/test] battle ({}) never engaged: {}", async ? "threads" : "sync", missed);
            FireControl.LOGGER.info("[FireControl/test] battle ({}): {} guns, {} fired, {} shells logged ({} hits); "
                            + "{} of {} enemies engaged, {} targets at once at t=190; {} missiles launched; "
                            + "server thread {} ms per gun-tick (worst tick for all 24 guns {} ms); "
                            + "{} searches on {} worker thread(s) taking {} ms there; violations {}",
                    async ? "solver threads" : "server thread only",
                    guns.size(), firedCount, shots, hits,
                    enemiesEngaged, enemies.size(), spreadAt190[0], missiles.size(),
                    String.format(Locale.ROOT, "%.3f", msPerGunTick),
                    String.format(Locale.ROOT, "%.1f", worstTick[0] / 1e6),
                    jobs, SolverPool.threads(),
                    String.format(Locale.ROOT, "%.1f", workerMs), violations);
            // Twelve enemies are on the field (six blazes, four husks, two ships), so at least
            // eleven must have been engaged. hits × 4 ≥ shots × 3 asks for three in four without
            // division: 20 shots need 15 hits.
            helper.assertTrue(violations.isEmpty(), "friendly fire: " + violations);
            helper.assertTrue(engagedEver.containsAll(enemyShips.stream().map(id -> "ship:" + id).toList()),
                    "both enemy ships must be engaged");
            helper.assertTrue(enemiesEngaged >= enemies.size() - 1,
                    "nearly every enemy must be engaged: " + enemiesEngaged + "/" + enemies.size());
            helper.assertTrue(firedCount >= 20, "at least 20 of 24 guns must fire, " + firedCount + " did");
            helper.assertTrue(shots >= firedCount - 2,
                    "the shells must be tracked to where they land (" + shots + " of " + firedCount + ")");
            helper.assertTrue(hits * 4 >= shots * 3,
                    "at least three in four shells must hit what they were aimed at: " + hits + "/" + shots);
            helper.assertTrue(missiles.size() >= 2,
                    "the rails must launch at the enemy ships, launched " + missiles.size());
            helper.assertTrue(spreadAt190[0] >= 6, "split fire must spread the guns (only "
                    + spreadAt190[0] + " targets at once)");
            // The worker-thread check applies only to the async run; in the sync run it always
            // passes.
            helper.assertTrue(!async || jobs > 0, "with solver threads on, the searches must run there");
            helper.assertTrue(msPerGunTick < 1.5, "fire control must stay cheap on the server thread: "
                    + String.format(Locale.ROOT, "%.3f", msPerGunTick) + " ms per gun");
            // Config and chunks are restored only on the passing run.
            FcConfig.ASYNC_SOLVER.set(asyncBefore);
            FcConfig.RADAR_STEALTH.set(stealthBefore);
            forceLoad(level, lo, hi, false);
        });
    }

    // ------------------------------------------------------------------ camera view math

    /** The world yaw, pitch and roll computed for a look direction on a rotated ship rebuild the
     *  expected forward and up vectors, for several ship orientations and look directions. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void opticViewMath(GameTestHelper helper) {
        // Five ship orientations, from none to nearly upside down at 170 degrees about x, are each
        // tested against all five look yaw/pitch pairs in degrees.
        Quaterniond[] ships = {
                new Quaterniond(),
                new Quaterniond().rotateY(Math.toRadians(35)),
                new Quaterniond().rotateY(Math.toRadians(35)).rotateX(Math.toRadians(14)).rotateZ(Math.toRadians(-9)),
                new Quaterniond().rotateZ(Math.toRadians(60)).rotateX(Math.toRadians(-25)),
                new Quaterniond().rotateX(Math.toRadians(170)),
        };
        double[][] looks = {{0, 0}, {90, 0}, {180, -30}, {-45, 40}, {270, 80}};
        for (Quaterniond q : ships) {
            for (double[] look : looks) {
                OpticMath.Angles a = OpticMath.worldAngles(q, look[0], look[1]);
                // Rebuilds a camera rotation from the world angles with rotationYXZ(π − yaw,
                // −pitch, −roll) in radians, then sends the camera's forward (0, 0, −1) and up (0,
                // 1, 0) through it.
                Quaternionf cam = new Quaternionf()
                        .rotationYXZ((float) Math.PI - (float) Math.toRadians(a.yaw()), -(float) Math.toRadians(a.pitch()),
                                -(float) Math.toRadians(a.roll()));
                Vector3f fwd = cam.transform(new Vector3f(0, 0, -1));
                Vector3f up = cam.transform(new Vector3f(0, 1, 0));
                // Reference: the look ray and its up vector in ship space, rotated by the ship.
                Vec3 fl = OpticMath.lookDir(look[0], look[1]);
                // The reference up vector is fl × (0, 1, 0), normalised and crossed again with fl,
                // which gives a vector at right angles to fl in fl's vertical plane. The first
                // cross product is zero only for a look straight up or down.
                Vec3 ul = fl.cross(new Vec3(0, 1, 0)).normalize().cross(fl);
                Vector3d wantF = q.transform(new Vector3d(fl.x, fl.y, fl.z));
                Vector3d wantU = q.transform(new Vector3d(ul.x, ul.y, ul.z));
                double ef = new Vector3d(fwd.x, fwd.y, fwd.z).distance(wantF);
                double eu = new Vector3d(up.x, up.y, up.z).distance(wantU);
                // Both errors must stay under 1e-3, which leaves room for the float precision of
                // the rebuilt camera.
                helper.assertTrue(ef < 1e-3 && eu < 1e-3, "optic view off for ship " + q + " look " + look[0] + "/" + look[1]
                        + ": forward error " + ef + ", up error " + eu + " (roll " + a.roll() + ")");
            }
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------- optic scanning

    /** An optic on the ground is on no vehicle; both optics on an assembled vehicle are found
     *  and are on it. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void opticNeedsVehicle(GameTestHelper helper) {
        // An optic placed straight on the ground must not resolve to any vehicle through
        // Ships.containing.
        ServerLevel level = helper.getLevel();
        BlockPos ground = helper.absolutePos(new BlockPos(1, 2, 1));
        level.setBlockAndUpdate(ground, FireControl.CAMERA.get().defaultBlockState());
        helper.assertTrue(Ships.containing(level, ground) == null, "an optic on the ground is not on a vehicle");

        // A 3 × 3 oak deck with an optic at each end of its middle row, assembled with a box one
        // block wider each way.
        BlockPos deck = helper.absolutePos(new BlockPos(6, 3, 6));
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                level.setBlockAndUpdate(deck.offset(x, 0, z), Blocks.OAK_PLANKS.defaultBlockState());
                blocks.add(deck.offset(x, 0, z));
            }
        }
        level.setBlockAndUpdate(deck.offset(-1, 1, 0), FireControl.CAMERA.get().defaultBlockState());
        level.setBlockAndUpdate(deck.offset(1, 1, 0), FireControl.CAMERA.get().defaultBlockState());
        blocks.add(deck.offset(-1, 1, 0));
        blocks.add(deck.offset(1, 1, 0));
        ServerSubLevel ship = SubLevelAssemblyHelper.assembleBlocks(
                level, deck, blocks, new BoundingBox3i(
                        deck.getX() - 2, deck.getY() - 1, deck.getZ() - 2,
                        deck.getX() + 2, deck.getY() + 2, deck.getZ() + 2));
        helper.assertTrue(ship != null, "the test vehicle must assemble");

        List<BlockPos> optics = CameraOptics.camerasOn(level, ship);
        // The positions camerasOn returns must be ones Ships.containing resolves to a vehicle;
        // only the first is checked.
        helper.assertTrue(optics.size() == 2, "both optics on the vehicle must be found, got " + optics);
        helper.assertTrue(Ships.containing(level, optics.get(0)) != null,
                "the found optics must be on the vehicle");
        helper.succeed();
    }

    /** The guidance mixin has added its method to the CBC Aeronautics Missiles guidance computer;
     *  skipped when that mod is not installed. */
    @GameTest(template = "empty", batch = "fc_math")
    public static void missileMixinApplied(GameTestHelper helper) {
        // The class is looked up by name, so when that mod is absent a ClassNotFoundException is
        // logged and the test succeeds. Any declared method whose name contains fc$intercept
        // counts as the mixin's.
        try {
            Class<?> guidance = Class
                    .forName("com.squishy.cbcaeronauticsmissiles.content.guidance.GuidanceComputerBlockEntity");
            boolean applied = false;
            for (Method m : guidance.getDeclaredMethods()) applied |= m.getName().contains("fc$intercept");
            helper.assertTrue(applied, "the missile guidance mixin did not apply");
        } catch (ClassNotFoundException e) {
            FireControl.LOGGER.info("[FireControl/test] CBC Aeronautics Missiles not installed, skipping the mixin check");
        }
        helper.succeed();
    }

    // ------------------------------------------------------------------ cannon building

    /** Places a loaded cannon on a mount, powers the mount and returns the assembled
     *  contraption, or null if it did not assemble. */
    @Nullable
    private static PitchOrientedContraptionEntity buildCannon(GameTestHelper helper, BlockPos mountPos, int charges) {
        // Places and loads the cannon with its breech facing east and sets a redstone block west
        // of the mount. It then runs the mount's block tick once by hand, so assembly is attempted
        // immediately.
        ServerLevel level = helper.getLevel();
        placeCannon(level, mountPos, charges, "east");
        level.setBlockAndUpdate(mountPos.west(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        level.getBlockState(mountPos).tick(level, mountPos, level.getRandom());
        CannonMountBlockEntity mount = (CannonMountBlockEntity) level.getBlockEntity(mountPos);
        // A failed assembly is logged with the mount's last assembly exception when there is one.
        // The null contraption goes back to the caller, which asserts on it.
        if (mount.getContraption() == null) {
            FireControl.LOGGER.info("[FireControl/test] cannon did not assemble: {}",
                    mount.getLastAssemblyException() == null ? "no error"
                            : mount.getLastAssemblyException().getMessage());
        }
        return mount.getContraption();
    }

    /** A cannon on a tilted, moving ship fires through the Create Radars group while the ship is
     *  moving, and the shell passes close to the target. */
    @GameTest(template = "empty", batch = "fc_ship", timeoutTicks = 600)
    public static void shipCannonHitsTarget(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        clearBarriers(helper);
        CBCConfigs.server().failure.disableAllFailure.set(true);
        // The mount stands 30 blocks up. The deck is 10 × 6 planks (60 blocks) one block below it,
        // from 2 west to 7 east and 3 north to 2 south of the mount.
        BlockPos mountWorld = helper.absolutePos(new BlockPos(4, 30, 4));
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = -2; x <= 7; x++) {
            for (int z = -3; z <= 2; z++) {
                BlockPos p = mountWorld.offset(x, -1, z);
                level.setBlockAndUpdate(p, Blocks.SPRUCE_PLANKS.defaultBlockState());
                blocks.add(p);
            }
        }
        placeCannon(level, mountWorld, 2, "east");
        blocks.add(mountWorld);
        // Adds the seven cannon blocks two above the mount, from one west to five east: the
        // breech, two chambers and four barrels as placeCannon laid them.
        for (int i = -1; i < 6; i++) {
            blocks.add(mountWorld.above(2).east(i));
        }
        // The computer goes north of the mount and the three controllers onto the deck's north
        // row; all four join the assembly.
        BlockPos[] extras = {mountWorld.north(), mountWorld.offset(-1, 0, -3), mountWorld.offset(1, 0, -3),
                mountWorld.offset(3, 0, -3)};
        level.setBlockAndUpdate(extras[0], FireControl.COMPUTER.get().defaultBlockState());
        level.setBlockAndUpdate(extras[1], block("create_radar:auto_pitch_controller").defaultBlockState());
        level.setBlockAndUpdate(extras[2], block("create_radar:auto_yaw_controller").defaultBlockState());
        level.setBlockAndUpdate(extras[3], block("create_radar:fire_controller").defaultBlockState());
        blocks.addAll(List.of(extras));
        ServerSubLevel ship = SubLevelAssemblyHelper.assembleBlocks(level, mountWorld, blocks,
                new BoundingBox3i(mountWorld.getX() - 3, mountWorld.getY() - 2, mountWorld.getZ() - 4,
                        mountWorld.getX() + 8, mountWorld.getY() + 3, mountWorld.getZ() + 3));
        helper.assertTrue(ship != null, "the ship must assemble");

        // Find the parts on the ship's plot.
        CannonMountBlockEntity[] mount = {null};
        AutoPitchControllerBlockEntity[] pitch = {null};
        AutoYawControllerBlockEntity[] yaw = {null};
        FireControllerBlockEntity[] fire = {null};
        BallisticComputerBlockEntity[] computer = {null};
        // Assembly moved everything to the plot, so the parts are found again by block-entity type
        // across its bounding box.
        BoundingBox3ic bb = ship.getPlot().getBoundingBox();
        for (BlockPos p : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ())) {
            BlockEntity be = level.getBlockEntity(p);
            if (be instanceof CannonMountBlockEntity m) {
                mount[0] = m;
            } else if (be instanceof AutoPitchControllerBlockEntity c) {
                pitch[0] = c;
            } else if (be instanceof AutoYawControllerBlockEntity c) {
                yaw[0] = c;
            } else if (be instanceof FireControllerBlockEntity c) {
                fire[0] = c;
            } else if (be instanceof BallisticComputerBlockEntity c) {
                computer[0] = c;
            }
        }
        helper.assertTrue(mount[0] != null && pitch[0] != null && yaw[0] != null && fire[0] != null
                && computer[0] != null, "cannon mount, controllers and computer must all be on the ship");
        BlockPos mountPos = mount[0].getBlockPos();
        // The ship is teleported to (300.5, 110, 300.5), rotated 35 degrees about y, 14 about x
        // and −9 about z, the third orientation opticViewMath checks. The forced box covers that
        // spot.
        forceLoad(level, new V3(240, 0, 240), new V3(420, 0, 420), true);
        Vector3d at = new Vector3d(300.5, 110, 300.5);
        RigidBodyHandle.of(ship).teleport(at,
                new Quaterniond().rotateY(Math.toRadians(35)).rotateX(Math.toRadians(14)).rotateZ(Math.toRadians(-9)));
        // Two ticks later, the cannon is assembled on the ship with the same redstone block and
        // manual tick that buildCannon uses. The ship is then given linear and angular velocity so
        // it moves and turns while the group works.
        helper.runAfterDelay(2, () -> {
            // Assemble the cannon and set the ship moving and turning.
            level.setBlockAndUpdate(mountPos.west(), Blocks.REDSTONE_BLOCK.defaultBlockState());
            level.getBlockState(mountPos).tick(level, mountPos, level.getRandom());
            RigidBodyHandle.of(ship)
                    .addLinearAndAngularVelocity(new Vector3d(9, 3, -6), new Vector3d(0, 0.35, 0.05));
        });

        WeaponFiringControl[] wfc = {null};
        V3[] target = {null};
        double[] firedSpeed = {0};
        long[] firedAt = {-1};
        List<Vec3> track = new ArrayList<>();
        AbstractCannonProjectile[] shellEntity = {null};
        // Waits for the contraption. On its first tick it fixes the target 55 east, 26 down and 30
        // south of the pivot, forces chunks and builds the group. Until firing, the group is
        // ticked and laid every tick, and the test fires only when the fire controller is powered,
        // the pivot moves faster than 0.3 blocks a tick, and the predicted miss is under 0.5.
        // After firing, it tracks the first projectile within a 300-block cube of the target.
        helper.onEachTick(() -> {
            PitchOrientedContraptionEntity poce = mount[0].getContraption();
            if (poce == null) return;
            if (wfc[0] == null) {
                CannonProbe.Aim aim = CannonProbe.aim(level, poce);
                BlockPos mark = BlockPos.containing(Ships.vec(aim.pivot().add(new V3(55, -26, 30))));
                target[0] = Ships.v3(Vec3.atCenterOf(mark));
                forceLoad(level, aim.pivot(), target[0], true);
                wfc[0] = new WeaponFiringControl(pitch[0], mount[0], yaw[0]);
                wfc[0].fireController = fire[0];
                wfc[0].setBinoTarget(mark, new TargetingConfig(true, true, true, true, false, true, true, false),
                        new WeaponNetworkData.WeaponGroupView(mountPos, yaw[0].getBlockPos(), pitch[0].getBlockPos(),
                                fire[0].getBlockPos()), false);
            }
            if (firedAt[0] < 0) {
                wfc[0].tick();
                double speed = Ships.velocityAt(level, ship, Ships.vec(CannonProbe.aim(level, poce).pivot())).length();
                // Fire only while the ship is actually moving and the predicted miss is small.
                if (fire[0].isPowered() && speed > 0.3 && computer[0].report().miss() < 0.5) {
                    FireReport r = computer[0].report();
                    FireControl.LOGGER.info("[FireControl/test] ship shot while moving {} blocks/tick: status {}, predicted miss {}",
                            fmt(speed), r.status(), fmt(r.miss()));
                    ((AbstractMountedCannonContraption) poce.getContraption()).fireShot(level, poce);
                    firedAt[0] = level.getGameTime();
                    firedSpeed[0] = speed;
                }
                mount[0].setYaw((float) yaw[0].getTargetAngle());
                mount[0].setPitch((float) pitch[0].getTargetAngle());
                return;
            }
            if (shellEntity[0] == null) {
                List<AbstractCannonProjectile> found = level.getEntitiesOfClass(AbstractCannonProjectile.class,
                        AABB.ofSize(Ships.vec(target[0]), 300.0, 300.0, 300.0));
                if (!found.isEmpty()) shellEntity[0] = found.get(0);
            }
            if (shellEntity[0] != null && !shellEntity[0].isRemoved()) {
                track.add(shellEntity[0].position());
            }
        });
        // Judged 40 ticks after firing, with the same segment distance as realCannon and a
        // 2.5-block limit.
        helper.succeedWhen(() -> {
            helper.assertTrue(firedAt[0] >= 0,
                    "the computer never fired while the ship was moving (status " + computer[0].report().status()
                            + ", predicted miss " + fmt(computer[0].report().miss()) + ")");
            helper.assertTrue(level.getGameTime() - firedAt[0] > 40, "shell still flying");
            helper.assertTrue(track.size() > 3, "the shell was never seen");
            double best = Double.MAX_VALUE;
            for (int i = 1; i < track.size(); i++) {
                best = Math.min(best, segmentDistance(track.get(i - 1), track.get(i), Ships.vec(target[0])));
            }
            FireControl.LOGGER.info("[FireControl/test] ship shot: closest approach {} blocks (fired at {} blocks/tick)",
                    fmt(best), fmt(firedSpeed[0]));
            helper.assertTrue(best < 2.5, "shot from the moving ship missed by " + fmt(best));
            forceLoad(level, Ships.v3(track.get(0)), target[0], false);
            forceLoad(level, new V3(240, 0, 240), new V3(420, 0, 420), false);
        });
    }

    /** Places a cannon mount with a cast-iron breech, two chambers and four barrels above it,
     *  joins the cannon blocks, and loads powder charges followed by a solid shot. */
    private static void placeCannon(ServerLevel level, BlockPos mountPos, int charges, String breechFacing) {
        // The pivot is two above the mount, and the chain runs west to east: breech at pivot − 1,
        // chambers at + 0 and + 1, barrels at + 2 to + 5. Each neighbouring pair is joined from
        // both sides, on the east face of one block and the west face of the next. With charges =
        // 2, both chambers hold powder and the solid shot goes into the first barrel, at pivot +
        // 2.
        level.setBlockAndUpdate(mountPos,
                state("createbigcannons:cannon_mount", "facing", "east", "vertical_direction", "down"));
        BlockPos pivot = mountPos.above(2);
        List<BlockPos> chain = new ArrayList<>();
        BlockPos breech = pivot.west();
        level.setBlockAndUpdate(breech,
                state("createbigcannons:cast_iron_sliding_breech", "facing", breechFacing, "axis_along_first", "false"));
        chain.add(breech);
        for (int i = 0; i < 2; i++) {
            level.setBlockAndUpdate(pivot.east(i), state("createbigcannons:cast_iron_cannon_chamber", "facing", "east"));
            chain.add(pivot.east(i));
        }
        for (int i = 2; i < 6; i++) {
            level.setBlockAndUpdate(pivot.east(i), state("createbigcannons:cast_iron_cannon_barrel", "facing", "east"));
            chain.add(pivot.east(i));
        }
        for (int i = 0; i + 1 < chain.size(); i++) {
            behaviour(level, chain.get(i)).setConnectedFace(Direction.EAST, true);
            behaviour(level, chain.get(i + 1)).setConnectedFace(Direction.WEST, true);
        }
        for (int i = 0; i < charges; i++) {
            load(level, pivot.east(i), state("createbigcannons:powder_charge", "axis", "x"));
        }
        load(level, pivot.east(charges), state("createbigcannons:solid_shot", "facing", "east"));
    }

    /** Replaces the barrier blocks in and just around the test area with air. */
    private static void clearBarriers(GameTestHelper helper) {
        // The test bounds are grown by two blocks each way to take in the barrier wall around the
        // area. Flag 2 updates clients without neighbour updates.
        ServerLevel level = helper.getLevel();
        AABB box = helper.getBounds().inflate(2.0);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (level.getBlockState(p).is(Blocks.BARRIER)) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /**
     * The block entity at pos must be a cannon block; anything else fails the cast.
     */
    private static BigCannonBehavior behaviour(ServerLevel level, BlockPos pos) {
        return ((IBigCannonBlockEntity) level.getBlockEntity(pos)).cannonBehavior();
    }

    /**
     * Loads content as if placed from a structure, at a zero offset and with no block-entity data.
     * It then marks the block entity changed so the load is saved.
     */
    private static void load(ServerLevel level, BlockPos pos, BlockState content) {
        behaviour(level, pos).loadBlock(new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, content, null));
        level.getBlockEntity(pos).setChanged();
    }

    /**
     * BuiltInRegistries.BLOCK is a defaulted registry, so an unknown id yields air rather than
     * null.
     */
    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
    }

    /** The block's default state with the given property name/value pairs applied; unknown
     *  properties or values are skipped. */
    private static BlockState state(String id, String... props) {
        // Walks name/value pairs. A trailing name with no value is ignored, because the loop needs
        // i + 1 inside the array: for ("facing", "east", "axis") only facing is set.
        BlockState s = block(id).defaultBlockState();
        for (int i = 0; i + 1 < props.length; i += 2) {
            Property<?> p = s.getBlock().getStateDefinition().getProperty(props[i]);
            if (p != null) {
                s = with(s, p, props[i + 1]);
            }
        }
        return s;
    }

    /**
     * The type parameter ties the parsed value to the property's own type, so setValue
     * type-checks. A value the property cannot parse leaves the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String value) {
        Optional<T> v = p.getValue(value);
        return v.isPresent() ? s.setValue(p, v.get()) : s;
    }

    /** Forces (or releases) every chunk covering the box between two points, with a 32-block
     *  margin. */
    private static void forceLoad(ServerLevel level, V3 from, V3 to, boolean load) {
        // Shift binds looser than minus, so each bound is (floor − 32) >> 4, and the arithmetic
        // shift rounds negative values down to the correct chunk. For x from −600 to −460, (−632)
        // >> 4 is −40 and (−428) >> 4 is −27: fourteen chunk columns. Height is ignored.
        int x0 = (int) Math.floor(Math.min(from.x(), to.x())) - 32 >> 4;
        int x1 = (int) Math.floor(Math.max(from.x(), to.x())) + 32 >> 4;
        int z0 = (int) Math.floor(Math.min(from.z(), to.z())) - 32 >> 4;
        int z1 = (int) Math.floor(Math.max(from.z(), to.z())) + 32 >> 4;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                level.setChunkForced(x, z, load);
            }
        }
    }

    /** Distance from point p to the segment a-b. */
    private static double segmentDistance(Vec3 a, Vec3 b, Vec3 p) {
        // Projects p onto the line through a and b, clamps the fraction to [0, 1] and measures to
        // that point. A segment shorter than about 3e-5 blocks is treated as the point a. For a =
        // (0,0,0) and b = (10,0,0), p = (5,3,0) gives 3, and p = (12,3,0) clamps to b and gives
        // √13 ≈ 3.61.
        Vec3 d = b.subtract(a);
        double dd = d.lengthSqr();
        double t = dd < 1e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, p.subtract(a).dot(d) / dd));
        return a.add(d.scale(t)).distanceTo(p);
    }

    /** Signed difference a - b in degrees, wrapped to [-180, 180). */
    private static double angleDiff(double a, double b) {
        // Java's % keeps the dividend's sign, so (a − b) % 360 lies in (−360, 360). Adding 540
        // makes it positive, the second % brings it into [0, 360), and subtracting 180 shifts it
        // to [−180, 180). For a = 10 and b = 350: −340 + 540 = 200, and 200 − 180 gives 20.
        return ((a - b) % 360.0 + 540.0) % 360.0 - 180.0;
    }

    /**
     * Three decimals in the JVM's default locale, used only in log and failure messages.
     */
    private static String fmt(double v) {
        return String.format("%.3f", v);
    }
}
