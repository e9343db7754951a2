package com.lanvizo.firecontrol.control;

import com.happysg.radar.block.behavior.networks.WeaponFiringControl;
import com.happysg.radar.block.radar.track.RadarTrack;
import com.happysg.radar.compat.cbc.CannonUtil;
import com.lanvizo.firecontrol.FcConfig;
import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.ballistics.FiringSolver;
import com.lanvizo.firecontrol.ballistics.ShellModel;
import com.lanvizo.firecontrol.ballistics.SolverPool;
import com.lanvizo.firecontrol.ballistics.TargetMotion;
import com.lanvizo.firecontrol.ballistics.V3;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.cannon.CannonProbe;
import com.lanvizo.firecontrol.iff.Iff;
import com.lanvizo.firecontrol.ship.Ships;
import com.lanvizo.firecontrol.target.AutoTargeting;
import com.lanvizo.firecontrol.target.Contact;
import com.lanvizo.firecontrol.target.Sensor;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/**
 * Fire control driven by a Ballistic Computer next to a weapon network.
 *
 * <p>Tick pipeline:
 * <ol>
 *   <li>Target selection -- gunner > fire mission > marked spot/contact > fire plan > autotarget > binoculars > radar.</li>
 *   <li>{@code CannonProbe} reads the currently loaded round and the barrel orientation.</li>
 *   <li>{@code TargetTracker} smooths the target velocity to get a stable estimate.</li>
 *   <li>{@code FiringSolver} computes the intercept solution, including the shooter's own motion.</li>
 *   <li>Trajectory obstruction check, then the mount is pointed at the solution.</li>
 *   <li>Firing goes through the existing WeaponFiringControl.</li>
 * </ol>
 */
public final class ComputerFireControl {

    /** Convergence tolerance passed to the solver. */
    private static final double SOLVE_TOLERANCE = 0.05;
    /** Ticks between cold (grid) solver starts, per arc. */
    private static final int COLD_SOLVE_INTERVAL = 10;

    /** Ticks between checks of the trajectory against terrain. */
    private static final int PATH_CHECK_INTERVAL = 10;

    /** The golden angle - so each shot in a spread falls into its own slot. */
    private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));

    private static long lastError;
    /* Total main-thread time spent in run, and the number of runs. */
    private static long MAIN_NANOS;
    private static long RUNS;
    public static long mainNanos() { return MAIN_NANOS; }
    public static long runs() { return RUNS; }

    private ComputerFireControl() {}

    /** Persistent state for one weapon network, held through {@link FireControlAccess}. */
    public static final class State {
        /* ---- Cached computer lookup. ---- */
        @Nullable BallisticComputerBlockEntity computer;
        long nextScan;

        /* ---- Per-arc solver state: low / high arc. ---- */
        final double[][] warm = new double[2][];        // [azimuth,elevation] warm-start per arc
        final long[] nextCold = new long[2];            // earliest tick for the next cold start, per arc
        /* ---- Background searches in the solver pool. ---- */
        final Future<FiringSolver.Solution>[] search = new Future[2];
        /* ---- and which target that search is for. ---- */
        final String[] searchKey = new String[2];
        FiringSolver.Arc arc = FiringSolver.Arc.LOW;
        long arcSince;
        long nextPathCheck;
        boolean pathClear = true; //until proven otherwise, this stands

        /* ---- Firing state and shot counter. ---- */
        boolean firing;
        int shotIndex;

        /* ---- Cached loadout read. ---- */
        @Nullable CannonProbe.Loadout loadout;
        long loadoutTick = Long.MIN_VALUE;

        /* ---- Ring buffer of recent aim commands. ---- */
        final double[] cmdYaw = new double[8];
        final double[] cmdPitch = new double[8];
        final long[] cmdTick = new long[8];

        /* ---- Autotarget memory. ---- */
        final AutoTargeting.Memory auto = new AutoTargeting.Memory();

        /* ---- Target key -> tick until which this target is skipped as recently unreachable. ---- */
        final Map<String, Long> unreachable = new HashMap<>();

        /* ---- Estimated mount lag behind the commands, in ticks. ---- */
        double lag = 2.0;

        /* ---- Own ship acceleration estimate. ---- */
        @Nullable V3 lastShipVel;
        long lastShipVelTick = Long.MIN_VALUE;
        V3 shipAccel = V3.ZERO;

        /* ---- Consecutive ticks without a firing solution. ---- */
        int noSolution;

        /* ---- Salvo hold state. ---- */
        boolean salvoWaiting;
        long salvoSince;

        public double lag() { return lag; }
    }

    /** Current target. */
    record Target(String key, String label, TargetMotion motion, double hitRadius, double clearance, boolean fixed, boolean commanded, boolean auto, Source from) {
        Target with(Source s) { return new Target(key, label, motion, hitRadius, clearance, fixed, commanded, auto, s); }
    }

    /** Who chose the target this tick. */
    enum Source {
        GUNNER,
        MISSION,
        MARK,
        PLAN,
        AUTO,
        RADAR
    }

    public static boolean tick(WeaponFiringControl wfc, FireControlAccess access) {
        if (!(wfc.level instanceof ServerLevel level)) return false;
        State st = access.fc$state();
        long now = level.getGameTime();

        BallisticComputerBlockEntity computer = findComputer(wfc, st, level, now);
        if (computer == null) return false;

        // Timing is wrapped in finally so failed runs are counted too.
        long t0 = System.nanoTime();
        try {
            run(wfc, access, st, computer, level, now);
        } catch (RuntimeException e) {
            // Any failure in run stops firing so an error cannot leave the trigger held.
            access.fc$fire(false);
            // Errors are logged at most once per 200 ticks to avoid flooding the log every tick.
            if (now - lastError > 200) {
                lastError = now;
                FireControl.LOGGER.error("Ballistic Computer at {} failed", computer.getBlockPos(), e);
            }
        } finally {
            MAIN_NANOS += System.nanoTime() - t0;
            RUNS++;
        }
        return true;
    }

    /** Finds a computer next to any linked device, rescanning every 20 ticks. */
    private static @Nullable BallisticComputerBlockEntity findComputer(WeaponFiringControl wfc, State st, ServerLevel level, long now) {
        // Cached computer is reused until removed or 20 ticks pass, limiting neighbour scans.
        if (st.computer != null && !st.computer.isRemoved() && now < st.nextScan) return st.computer;
        st.nextScan = now + 20;
        // Cleared before rescanning so a computer that vanished is not returned.
        st.computer = null;
        BlockPos[] around = {
                wfc.cannonMount == null ? null : wfc.cannonMount.getBlockPos(),
                wfc.pitchController == null ? null : wfc.pitchController.getBlockPos(),
                wfc.yawController == null ? null : wfc.yawController.getBlockPos(),
                wfc.fireController == null ? null : wfc.fireController.getBlockPos()
        };
        // Devices are tried in fixed order; the first computer found wins.
        for (BlockPos pos : around) {
            if (pos == null) continue;
            BallisticComputerBlockEntity be = BallisticComputerBlockEntity.findAround(level, pos);
            if (be != null) { st.computer = be; break; }
        }
        return st.computer;
    }

    private static void run(WeaponFiringControl wfc, FireControlAccess access, State st, BallisticComputerBlockEntity computer,
                            ServerLevel level, long now) {
        CannonMountBlockEntity mount = wfc.cannonMount;
        PitchOrientedContraptionEntity poce = mount == null || mount.isRemoved() ? null : mount.getContraption();
        /* gun and battery keys for coordinating with other guns */
        String gun = level.dimension().location() + "|" + (mount == null ? computer.getBlockPos().asLong() : mount.getBlockPos().asLong());
        String battery = BatteryBoard.battery(computer.owner(), level.dimension().location().toString(), gun);
        // Without a live cannon contraption the gun also leaves its battery claim.
        if (poce == null || !poce.isAlive() || !(poce.getContraption() instanceof AbstractMountedCannonContraption)) {
            access.fc$fire(false);
            BatteryBoard.release(battery, gun);
            computer.report(FireReport.simple(FireReport.Status.NO_CANNON, now));
            return;
        }

        SubLevelAccess ownShip = Ships.containing(level, mount.getBlockPos());
        Target target = resolveTarget(wfc, access, st, computer, level, ownShip, now, battery, gun);
        if (target == null) {
            st.firing = false;
            access.fc$fire(false);
            BatteryBoard.release(battery, gun);
            computer.report(FireReport.simple(FireReport.Status.NO_TARGET, now));
            return;
        }
        BatteryBoard.claim(battery, gun, target.key(), now);

        /* The loadout is re-read every 10 ticks, not every tick. */
        if (st.loadout == null || now - st.loadoutTick >= 10) {
            st.loadout = CannonProbe.loadout(level, poce);
            st.loadoutTick = now;
        }
        int rounds = st.loadout.rounds();
        ShellModel shell = st.loadout.shell();
        CannonProbe.Aim aim = CannonProbe.aim(level, poce);
        V3 muzzle = aim.pivot().add(aim.barrel().scale(shell.spawnDistance()));
        V3 shooterVel = ownShip == null ? V3.ZERO : Ships.v3(Ships.velocityAt(level, ownShip, Ships.vec(muzzle)));
        V3 targetNow = target.motion().position();
        double range = targetNow.sub(aim.pivot()).length();
        String ammo = st.loadout.ammo();

        /* Lasers (or no usable round): no arc - point straight at the target. */
        if (st.loadout.laser() || shell.muzzleSpeed() <= 0) {
            V3 dir = targetNow.sub(aim.pivot()).normalize();
            record(st, now, point(wfc, ownShip, dir, measureLag(st, ownShip, aim.barrel(), now)));
            access.fc$setAimPoint(Ships.vec(targetNow));
            boolean fire = st.loadout.laser()
                    && wantsFire(wfc, computer, target)
                    && aim.barrel().dot(dir) > Math.cos(Math.toRadians(0.5))
                    && !access.fc$aimCrossesSafeZone()
                    && !computer.inNoFireZone(Ships.vec(targetNow), 0);
            access.fc$fire(fire);
            computer.report(new FireReport(st.loadout.laser() ? (fire ? FireReport.Status.FIRING : FireReport.Status.AIMING) : FireReport.Status.NO_AMMO,
                    target.label(), range, 0, 0, pitchOf(ownShip, dir), bearing(dir), -1, "", ammo, now, rounds));
            return;
        }

        /* Firing latency plus the mount lag: the solution is computed for where the cannon will be when it fires. */
        int latency = FcConfig.FIRE_LATENCY_TICKS.get();
        int maxTicks = FcConfig.MAX_FLIGHT_SECONDS.get() * 20;
        int lead = measureLag(st, ownShip, aim.barrel(), now);             // ticks until the mount catches up
        /* Extrapolate the pivot and shooter velocity over the lead, using the ship's measured acceleration. */
        V3 pivotVel = V3.ZERO;
        V3 accel = V3.ZERO;
        if (ownShip != null) {
            pivotVel = Ships.v3(Ships.velocityAt(level, ownShip, Ships.vec(aim.pivot()))); // including the rotation
            // Acceleration is only updated from consecutive ticks; after a gap the old velocity is
            // stale, so the estimate resets to zero.
            if (st.lastShipVel != null && st.lastShipVelTick == now - 1)
                st.shipAccel = st.shipAccel.add(shooterVel.sub(st.lastShipVel).sub(st.shipAccel).scale(0.5));
            else st.shipAccel = V3.ZERO;
            st.lastShipVel = shooterVel;
            st.lastShipVelTick = now;
            accel = st.shipAccel;
        }
        // Constant-acceleration extrapolation p + v*t + a*t^2/2 over the lead; with lead 2 and
        // accel 0.1, the accel term adds 0.2 blocks.
        V3 futurePivot = aim.pivot().add(pivotVel.scale(lead)).add(accel.scale(0.5 * lead * lead));
        V3 futureVel = shooterVel.add(accel.scale(lead));
        // The aiming solver uses the extrapolated pivot and latency plus lead, since the mount
        // only reaches the command after the lead.
        FiringSolver solver = new FiringSolver(shell, futurePivot, futureVel, target.motion(), latency + lead, maxTicks);
        /* Whether to shoot is checked against the current pivot with no lead. */
        FiringSolver gate = new FiringSolver(shell, aim.pivot(), shooterVel, target.motion(), latency, maxTicks);

        boolean[] outOfArc = {false};
        // Single-element array so solveArc can report out-of-arc back to run alongside the
        // returned solution.
        FiringSolver.Solution sol = chooseSolution(solver, st, computer.arcMode(), level, poce, ownShip, aim, target, shell, now, outOfArc);
        // A null solution while a background search is pending means "not known yet", reported as
        // SOLVING rather than out of range.
        if (sol == null && searching(st, target.key())) {
            /* A background search for this target is still running. */
            st.firing = false;
            access.fc$fire(false);
            V3 dir = targetNow.sub(aim.pivot()).normalize();
            computer.report(new FireReport(FireReport.Status.SOLVING, target.label(), range, 0, 0,
                    pitchOf(ownShip, dir), bearing(dir), -1, "", ammo, now, rounds));
            return;
        }
        if (sol == null) {
            st.firing = false;
            /* a stuck fire mission skips the point */
            if (target.from() == Source.PLAN && ++st.noSolution > 40) { st.noSolution = 0; computer.skipPlanPoint(); }
            if (target.auto()) {
                // Only automatic picks are blacklisted; a commanded target keeps being tried every
                // tick.
                st.unreachable.put(target.key(), now + 100);   // skip it for the next 100 ticks
                // Expired entries are pruned here so the map does not grow with every target ever
                // missed.
                st.unreachable.values().removeIf(t -> t < now); // drop expired entries
            }
            access.fc$fire(false);
            BatteryBoard.withdrawSalvo(battery, target.key(), gun); //out of profile is out of the salvo too
            V3 dir = targetNow.sub(aim.pivot()).normalize();
            computer.report(new FireReport(outOfArc[0] ? FireReport.Status.OUT_OF_ARC : FireReport.Status.OUT_OF_RANGE, target.label(),
                    range, 0, 0, pitchOf(ownShip, dir), bearing(dir), -1, "", ammo, now, rounds));
            return;
        }
        st.noSolution = 0;
        // The command is recorded with the same lead used by the solver, so later lag measurement
        // compares like with like.
        record(st, now, point(wfc, ownShip, sol.direction(), lead));
        computer.noteEngaged(target.key(), now);

        /* Publish the intercept as the aim point. */
        access.fc$setAimPoint(Ships.vec(sol.intercept()));

        /* Trajectory to the computer -- at low rate. */
        if (now % 5 == 0) computer.setPath(preview(solver, sol), now);

        /* Fire readiness is judged by the zero-lead gate against where the barrel points right now. */
        FiringSolver.Approach current = gate.approach(aim.barrel());
        double allowed = target.hitRadius() + FcConfig.AIM_TOLERANCE.get();
        // A shot counts as on target when the predicted miss is within the hit radius plus the
        // configured tolerance.
        boolean onTarget = current.miss() <= allowed;
        boolean want = wantsFire(wfc, computer, target);
        boolean clear = !FcConfig.REQUIRE_CLEAR_PATH.get() || st.pathClear;
        boolean safe = !access.fc$aimCrossesSafeZone();
        boolean zoneFree = !computer.inNoFireZone(Ships.vec(sol.intercept()), 2);
        boolean ready = CannonUtil.isCannonReadyToFire(mount);
        // Firing needs every gate at once; a missing fire controller always blocks firing.
        boolean fire = want && onTarget && clear && safe && zoneFree && ready && wfc.fireController != null;

        /* Salvo: guns on the same target hold fire so their shells land together. */
        boolean waiting = false;
        // Gunner targets skip salvo hold so the gunner's trigger fires at once.
        if (computer.salvo() && target.from() != Source.GUNNER) {
            // Impact tick is rounded flight time; guns compare these ticks to land together.
            long impact = now + Math.round(sol.flightTicks());
            if (fire) {
                BatteryBoard.postSalvo(battery, target.key(), gun, impact, now);
                /* Wait while the battery gathers (up to 100 ticks) or until our impact reaches the salvo's; latch when firing starts. */
                long salvoAt = BatteryBoard.salvoImpact(battery, target.key(), now);
                // The wait timer starts on the first tick of waiting and is kept while the wait
                // continues.
                if (!st.salvoWaiting) st.salvoSince = now;
                boolean gathering = !BatteryBoard.latched(battery, target.key(), now)
                        && !BatteryBoard.allReady(battery, target.key(), now) && now - st.salvoSince < 100;
                // A gun whose shell would land more than one tick before the salvo impact holds;
                // later shells fire at once since they cannot wait for earlier ones.
                if (gathering || impact < salvoAt - 1) { fire = false; waiting = true; }
                else if (!st.firing) BatteryBoard.latch(battery, target.key(), impact);
            } else BatteryBoard.withdrawSalvo(battery, target.key(), gun); //not ready now = not in this salvo
        }
        st.salvoWaiting = waiting;

        /* A new shot is counted when firing starts. */
        if (fire && !st.firing) st.shotIndex++;
        st.firing = fire;
        // Shell tracking is registered only on ticks where firing is commanded, before the trigger:
        // a powered fire controller may fire the shell in the same call.
        if (fire) ShellTracker.expect(level, Ships.vec(muzzle), shooterVel.length(), computer, shotTarget(target, sol), now);
        access.fc$fire(fire);

        // Status precedence: the first failing gate in this order is the one reported.
        FireReport.Status status = fire ? FireReport.Status.FIRING
                : waiting ? FireReport.Status.SALVO_WAIT
                : !want ? FireReport.Status.HOLDING
                : !zoneFree ? FireReport.Status.NO_FIRE_ZONE
                : !clear ? FireReport.Status.PATH_BLOCKED
                : !safe ? FireReport.Status.SAFE_ZONE
                : !onTarget ? FireReport.Status.AIMING
                : FireReport.Status.ON_TARGET;
        // Distance between the target now and the intercept, shown as lead.
        double leadBlocks = sol.intercept().sub(targetNow).length(); //how far the cannon looks ahead
        computer.report(new FireReport(status, target.label(), range, sol.flightTicks(), leadBlocks, pitchOf(ownShip, sol.direction()),
                bearing(sol.direction()), current.miss(), sol.arc().name(), ammo, now, rounds));
    }

    /** What the shell tracker scores this shot against. */
    private static ShellTracker.ShotTarget shotTarget(Target target, FiringSolver.Solution sol) {
        return new ShellTracker.ShotTarget(target.key(), target.label(), target.hitRadius(),
                target.fixed() ? Ships.vec(sol.intercept()) : null,
                target.from() == Source.PLAN, target.from() == Source.GUNNER);
    }

    /** The solved trajectory, thinned to about 32 points for the computer. */
    private static List<Vec3> preview(FiringSolver solver, FiringSolver.Solution sol) {
        List<V3> pts = solver.path(sol.direction(), sol.flightTicks());
        List<Vec3> out = new ArrayList<>();
        // Step keeps at most about 31 path points plus the intercept; 100 points give step 4 and
        // 25 samples.
        int step = Math.max(1, (int) Math.ceil(pts.size() / 31.0));   // the intercept is appended separately
        for (int i = 0; i < pts.size(); i += step) out.add(Ships.vec(pts.get(i)));
        out.add(Ships.vec(sol.intercept()));
        return out;
    }

    /** Whether the fire mode allows shooting at this target. */
    private static boolean wantsFire(WeaponFiringControl wfc, BallisticComputerBlockEntity computer, Target target) {
        /* A gunner's target fires on the gunner's trigger. */
        if (target.from() == Source.GUNNER) return computer.gunnerTrigger();
        return switch (computer.fireMode()) {
            case HOLD -> false;
            case NETWORK -> target.commanded() || wfc.targetingConfig.autoFire();
            case FREE -> true;
        };
    }

    /** Picks this tick's target by priority. */
    @Nullable private static Target resolveTarget(WeaponFiringControl wfc, FireControlAccess access, State st,
                                                  BallisticComputerBlockEntity computer, ServerLevel level, @Nullable SubLevelAccess ownShip,
                                                  long now, String battery, String gun) {
        String gunnerKey = computer.gunnerKey();
        Vec3 gunnerPoint = computer.gunnerPoint();

        /* 1) The gunner's selected contact... */
        if (gunnerKey != null) {
            // The gunner's contact is used only if not friendly and convertible; otherwise
            // selection falls through.
            for (Contact c : computer.allContacts())
                if (c.key().equals(gunnerKey) && c.side() != Iff.Side.FRIEND) {
                    Target t = fromContact(c, level, computer, st, ownShip, now);
                    if (t != null) return t.with(Source.GUNNER);
                }
        }
        /* ..or the gunner's aim point. */
        if (gunnerPoint != null)
            return fixed("aim:" + BlockPos.containing(gunnerPoint).asLong(), "Gunner's aim",
                    gunnerPoint, computer, st, true, false).with(Source.GUNNER);

        /* 2) Manual fire mission at a position. */
        if (computer.manual()) {
            BlockPos p = computer.manualTarget();
            return fixed("pos:" + p.asLong(), p.getX() + " " + p.getY() + " " + p.getZ(),
                    Vec3.atCenterOf(p), computer, st, true, false).with(Source.MISSION);
        }

        /* 3) Marked spot, then marked contact, then the fire plan. */
        Vec3 point = computer.designatedPoint();
        if (point != null)
            return fixed("mark:" + BlockPos.containing(point).asLong(), "Marked spot " + (int) point.x + " " + (int) point.z,
                    point, computer, st, true, false).with(Source.MARK);
        String marked = computer.designatedKey();
        // A marked contact recently found unreachable is skipped until its entry expires.
        if (marked != null && st.unreachable.getOrDefault(marked, Long.MIN_VALUE) <= now)
            for (Contact c : computer.allContacts())
                if (c.key().equals(marked) && c.side() != Iff.Side.FRIEND) {
                    Target t = fromContact(c, level, computer, st, ownShip, now);
                    if (t != null) return t.with(Source.MARK);
                }
        Vec3 planned = computer.planPoint();
        if (planned != null) {
            // Plan index is shown one-based.
            int n = computer.planIndex() + 1;
            return fixed("plan:" + n + ":" + BlockPos.containing(planned).asLong(),
                    "Fire plan " + n + "/" + computer.plan().size(), planned, computer, st, true, false).with(Source.PLAN);
        }

        /* 4) Auto-targeting. */
        if (computer.autoTargeting()) {
            /* Targets other guns of the battery are on, weighted by the distribution mode. */
            BatteryBoard.Shares shares = BatteryBoard.shares(battery, gun, now);
            Map<String, Integer> others = switch (computer.distribution()) {
                case NEAREST -> Map.of();
                case SPLIT -> shares.earlier();
                case FOCUS -> shares.focusKey() == null ? Map.of() : Map.of(shares.focusKey(), 1);
            };
            /* Up to three picks - one that can't be turned into a target is skipped briefly. */
            for (int attempt = 0; attempt < 3; attempt++) {
                Contact c = AutoTargeting.pick(computer.allContacts(), computer.autoFlags(), computer.role(),
            computer.worldCenter(), FcConfig.MIN_ENGAGE_RANGE.get(), FcConfig.SENSOR_RANGE.get() + 16, st.auto,
            st.unreachable, now, computer.distribution(), others,
            k -> !computer.inNoFireZone(k.pos(), 2));
                if (c == null) break;
                Target t = fromContact(c, level, computer, st, ownShip, now);
                if (t != null) return t.with(Source.AUTO);
                st.unreachable.put(c.key(), now + 20); //a bad pick got passed over for a short time
            }
        }

        /* 5) Binocular target. */
        if (access.fc$binoMode() && access.fc$binoTarget() != null) {
            BlockPos p = access.fc$binoTarget();
            return fixed("pos:" + p.asLong(), p.getX() + " " + p.getY() + " " + p.getZ(),
                    Vec3.atCenterOf(p), computer, st, false, false).with(Source.RADAR);
        }

        /* 6) The radar hands over a track - entity or Sable ship. */
        RadarTrack track = access.fc$track();
        if (track == null) return null;
        UUID id;
        // A track id that is not a UUID yields no target instead of throwing.
        try { id = UUID.fromString(track.id()); } catch (IllegalArgumentException e) { return null; }

        /* Friendly tracks are never engaged. */
        Iff.Allegiance a = computer.allegiance(level);

        // Ship tracks are looked up as sub-levels; other tracks as entities.
        if ("Sable:ship".equals(track.entityType())) {
            SubLevelAccess ship = Ships.byId(level, id);
            if (ship == null) return null;
            List<ServerPlayer> crew = Sensor.crews(level).getOrDefault(id, List.of());
            if (Iff.ship(level, a, id, Ships.name(ship), crew) == Iff.Side.FRIEND) return null;
            /* Role filter. */
            if (ship instanceof SubLevel sl)
                if (!roleAllowsTrack(computer, level, Sensor.isAirborne(level, sl), false)) return null;
            Target t = shipTarget(level, computer, ship, ownShip, now, Ships.name(ship), false, "ship:");
            return t == null ? null : t.with(Source.RADAR);
        }

        Entity e = level.getEntity(id);
        if (e == null || !e.isAlive()
                || e instanceof Player p && Iff.player(level, a, p) == Iff.Side.FRIEND) return null;
        if (!roleAllowsTrack(computer, level, Sensor.isAirborne(level, e), false)) return null;
        return entityTarget(e, now, e.getDisplayName().getString(), false).with(Source.RADAR);
    }

    /** Whether the computer's role allows engaging a track of this kind. */
    private static boolean roleAllowsTrack(BallisticComputerBlockEntity computer, ServerLevel level, boolean airborne, boolean base) {
        return switch (computer.role()) {
            case ALL -> true;
            case ANTI_AIR -> airborne;
            case ANTI_SURFACE -> !airborne;
            // ARTILLERY only allows base contacts; radar tracks pass false and are always refused.
            case ARTILLERY -> base;
        };
    }
    /** Each contact kind converts its own way: players/mobs to entity targets, ships and missiles to Sable ship targets. */
    @Nullable private static Target fromContact(Contact c, ServerLevel level, BallisticComputerBlockEntity computer,
                                                State st, @Nullable SubLevelAccess ownShip, long now) {
        String side = c.side() == Iff.Side.ENEMY ? "Enemy " : "Unknown ";
        return switch (c.kind()) {
            case SHIP -> {
                SubLevelAccess ship = c.id() == null ? null : Ships.byId(level, c.id());
                yield ship == null ? null : shipTarget(level, computer, ship, ownShip, now, side + "ship " + c.label(), true, "ship:");
            }
            case MISSILE -> {
                SubLevelAccess m = c.id() == null ? null : Ships.byId(level, c.id());
                Target t = m == null ? null : shipTarget(level, computer, m, ownShip, now, c.label(), true, "missile:");
                /* Missiles: small hit radius, always commanded. */
                yield t == null ? null : new Target(t.key(), t.label(), t.motion(), 1.0, 2.0, false, true, true, Source.AUTO);
            }
            case PLAYER, FLYER, MOB -> {
                Entity e = c.id() == null ? null : level.getEntity(c.id());
                // Spectator and creative players are never engaged.
                yield e == null || !e.isAlive() || e instanceof Player p && (p.isSpectator() || p.isCreative()) ? null
                        : entityTarget(e, now, c.kind() == Contact.Kind.PLAYER ? side + "player " + c.label() : c.label(), true);
            }
            case BASE, GUN -> fixed(c.key(), (c.side() == Iff.Side.ENEMY && c.kind() == Contact.Kind.BASE ? "Enemy " : "") + c.label(), c.pos(), computer, st, true, true);
        };
    }

    @Nullable private static Target shipTarget(ServerLevel level, BallisticComputerBlockEntity computer,
                                               SubLevelAccess ship, @Nullable SubLevelAccess ownShip, long now, String label,
                                               boolean auto, String prefix) {
        UUID id = ship.getUniqueId();
        // The own ship is never a target.
        if (ownShip != null && ownShip.getUniqueId().equals(id)) return null;
        /* Aim point per the computer's setting: center of mass or bounds center. */
        Vec3 pos = computer.aimPoint() == BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS
                ? Ships.centerOfMass(ship) : Ships.boundsCenter(ship);
        V3 vel = Ships.v3(Ships.velocityAt(level, ship, pos));
        // The tracker key carries the prefix so ship and missile histories of one id stay
        // separate.
        TargetMotion motion = TargetTracker.update(prefix + id, now, Ships.v3(pos), vel, false);

        /* Hit radius from the ship's smallest side. */
        double hit = clamp(Ships.smallestSide(ship) * 0.4, 1, 6);
        /* Clearance: half the diagonal plus a margin. */
        return new Target(prefix + id, label, motion, hit, Ships.halfDiagonal(ship) + 2, false, auto, auto, Source.AUTO);
    }

    private static Target entityTarget(Entity e, long now, String label, boolean auto) {
        Vec3 pos = e.getBoundingBox().getCenter();
        TargetMotion motion = TargetTracker.update("ent:" + e.getUUID(), now, Ships.v3(pos), null, e.onGround());
        // Entity hit radius is half the smaller box side plus 0.3, at least 0.6; a 0.6x1.8 player
        // gives 0.6.
        double hit = Math.max(0.6, Math.min(e.getBbWidth(), e.getBbHeight()) * 0.5 + 0.3);
        return new Target("ent:" + e.getUUID(), label, motion, hit, 2F + e.getBbWidth(), false, auto, auto, Source.AUTO);
    }

    private static Target fixed(String key, String label, Vec3 point, BallisticComputerBlockEntity computer,
                                State st, boolean commanded, boolean auto) {
        V3 c = Ships.v3(point);
        /* Spread: each shot gets its own spot inside the circle on a golden-angle (Vogel) spiral, keyed by shot index. */
        int spread = computer.spread();
        if (spread > 0) {
            int i = st.shotIndex;
            // The radius follows sqrt so points fill the circle evenly; shot 0 sits at
            // spread*sqrt(0.5/24), about 0.14 of spread.
            double r = spread * Math.sqrt((i % 24 + 0.5) / 24.0);     // the radius pattern repeats every 24 shots
            // Golden angle steps (about 137.5 degrees) keep consecutive shots apart.
            double a = i * GOLDEN_ANGLE;
            c = c.add(new V3(r * Math.cos(a), 0, r * Math.sin(a)));
        }
        /* Fixed points: hit radius 1.5, clearance at least 8 blocks. */
        return new Target(key, label, TargetMotion.fixed(c), 1.5, Math.max(8, spread + 6), true, commanded, auto, Source.AUTO);
    }

    /* ===== Search ===== */

    /** Solve the arc and avoid terrain obstacles. Can return null (neither arc hits). */
    @Nullable private static FiringSolver.Solution chooseSolution(FiringSolver solver, State st,
                                                                  BallisticComputerBlockEntity.ArcMode mode, ServerLevel level, PitchOrientedContraptionEntity poce,
                                                                  @Nullable SubLevelAccess ownShip, CannonProbe.Aim aim, Target target, ShellModel shell,
                                                                  long now, boolean[] outOfArc) {
        /* Arc forced by the player, or chosen by us in AUTO. */
        if (mode == BallisticComputerBlockEntity.ArcMode.LOW) setArc(st, FiringSolver.Arc.LOW, now);
        else if (mode == BallisticComputerBlockEntity.ArcMode.HIGH) setArc(st, FiringSolver.Arc.HIGH, now);

        // The current arc is solved first so a working arc is kept and not flipped each tick.
        FiringSolver.Solution sol = solveArc(solver, st, st.arc, poce, ownShip, target, now, outOfArc);

        /* AUTO: switch arcs as needed. */
        if (mode == BallisticComputerBlockEntity.ArcMode.AUTO) {
            FiringSolver.Arc other = st.arc == FiringSolver.Arc.LOW ? FiringSolver.Arc.HIGH : FiringSolver.Arc.LOW;
            if (sol == null) {
                /* The current arc has no solution - switch only if the other one does. */
                FiringSolver.Solution alt = solveArc(solver, st, other, poce, ownShip, target, now, outOfArc);
                // Switching resets the path check so the new arc is checked at once.
                if (alt != null) { setArc(st, other, now); sol = alt; st.nextPathCheck = 0; }
            }
            if (sol != null && now >= st.nextPathCheck) {
                st.nextPathCheck = now + PATH_CHECK_INTERVAL;
                st.pathClear = pathClear(level, solver, sol, aim, target, shell);
                if (!st.pathClear) {
                    FiringSolver.Solution alt = solveArc(solver, st, other, poce, ownShip, target, now, outOfArc);
                    if (alt != null && pathClear(level, solver, alt, aim, target, shell)) {
                        setArc(st, other, now); sol = alt; st.pathClear = true;
                    }
                } else if (st.arc == FiringSolver.Arc.HIGH && now - st.arcSince >= 40) {
                    /* The high arc fits - but go back to the low one if it is clear too. */
                    FiringSolver.Solution low = solveArc(solver, st, FiringSolver.Arc.LOW, poce, ownShip, target, now, outOfArc);
                    if (low != null && pathClear(level, solver, low, aim, target, shell)) {
                        setArc(st, FiringSolver.Arc.LOW, now); sol = low;
                    }
                }
            }
        } else if (sol != null && now >= st.nextPathCheck) {
            st.nextPathCheck = now + PATH_CHECK_INTERVAL;
            st.pathClear = pathClear(level, solver, sol, aim, target, shell);
        }
        return sol;
    }

    private static void setArc(State st, FiringSolver.Arc arc, long now) {
        // Same arc leaves the timers untouched, so repeated forced settings do not keep resetting
        // them.
        if (st.arc == arc) return;
        st.arc = arc;
        st.arcSince = now;
        st.nextPathCheck = 0;
    }

    /** One arc: warm start first, then a cold grid search (in the background when the solver pool is enabled). */
    @Nullable private static FiringSolver.Solution solveArc(FiringSolver solver, State st, FiringSolver.Arc arc,
                                                            PitchOrientedContraptionEntity poce, @Nullable SubLevelAccess ownShip,
                                                            Target target, long now, boolean[] outOfArc) {
        int i = arc.ordinal();
        FiringSolver.Solution sol;
        if (SolverPool.enabled()) {
            /* The warm start runs synchronously. */
            sol = st.warm[i] == null ? null : solver.solve(arc, st.warm[i], SOLVE_TOLERANCE, false);
            if (sol == null || sol.miss() > target.hitRadius()) {
                sol = null;
                Future<FiringSolver.Solution> pending = st.search[i];
                // A finished result is used only if it was for this same target.
                if (pending != null && pending.isDone() && target.key().equals(st.searchKey[i])) {
                    st.search[i] = null;
                    FiringSolver.Solution found = done(pending);
                    /* Refine the background result with this tick's solver. */
                    if (found != null) sol = solver.solve(arc, new double[]{found.azimuth(), found.elevation()}, SOLVE_TOLERANCE, false);
                } else if (pending != null && (pending.isDone() || !target.key().equals(st.searchKey[i]))) {
                    /* A stale search for another target. */
                    pending.cancel(false);
                    st.search[i] = null;
                }
                if (sol == null && st.search[i] == null && now >= st.nextCold[i]) {
                    // The job gets its own copy so the pool thread never shares state with this
                    // tick's solver.
                    FiringSolver job = solver.copy();  //the background search works on its own copy
                    st.search[i] = SolverPool.submit(() -> job.solve(arc, null, SOLVE_TOLERANCE, true));
                    st.searchKey[i] = target.key();
                    // Cold searches per arc are spaced at least 10 ticks apart.
                    st.nextCold[i] = now + COLD_SOLVE_INTERVAL;
                }
            }
        } else {
            boolean cold = now >= st.nextCold[i];
            sol = solver.solve(arc, st.warm[i], SOLVE_TOLERANCE, cold);
            // Cold solves that fail delay the next cold solve; a success leaves it due, and the
            // warm start takes over.
            if (cold && (sol == null || sol.miss() > target.hitRadius())) st.nextCold[i] = now + COLD_SOLVE_INTERVAL;
        }
        /* No usable solution: drop the warm start. */
        if (sol == null || sol.miss() > target.hitRadius()) { st.warm[i] = null; return null; }
        st.warm[i] = new double[]{sol.azimuth(), sol.elevation()};
        /* Reject solutions outside the mount's elevation limits. */
        double pitch = pitchOf(ownShip, sol.direction());
        // A 0.01 degree margin absorbs rounding at the elevation limits.
        if (pitch > poce.maximumElevation() + 0.01 || pitch < -poce.maximumDepression() - 0.01) {
            outOfArc[0] = true; //reported as out of arc
            return null;
        }
        return sol;
    }

    /** Is a background search running for the given key on either arc? */
    private static boolean searching(State st, String key) {
        for (int i = 0; i < 2; i++) if (st.search[i] != null && key.equals(st.searchKey[i])) return true;
        return false;
    }

    @Nullable private static FiringSolver.Solution done(Future<FiringSolver.Solution> f) {
        // Interruption is re-flagged on the thread; failed or cancelled searches yield null.
        try { return f.get(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
        catch (ExecutionException | CancellationException e) { return null; }
    }

    /**
     * Is the trajectory blocked by terrain? Points within the cannon's own reach near the pivot are skipped, so the
     * check does not hit our own barrel.
     */
    static boolean pathClear(ServerLevel level, FiringSolver solver, FiringSolver.Solution sol,
                             CannonProbe.Aim aim, Target target, ShellModel shell) {
        List<V3> pts = solver.path(sol.direction(), sol.flightTicks());
        V3 end = sol.intercept();
        // Points within the spawn distance plus 2.5 of the pivot are skipped, so the cannon's own
        // blocks do not count.
        double skipNear = shell.spawnDistance() + 2.5;
        for (int i = 1; i < pts.size(); i++) {
            V3 a = pts.get(i - 1);
            V3 b = pts.get(i);
            if (b.sub(aim.pivot()).length() < skipNear) continue;
            /* Near the intercept the path counts as clear: whatever is there is the target itself. */
            if (b.sub(end).length() < target.clearance()) return true;
            Vec3 va = Ships.vec(a);
            Vec3 vb = Ships.vec(b);
            // Segments in unloaded chunks are skipped and count as clear.
            if (!level.isLoaded(BlockPos.containing(va)) || !level.isLoaded(BlockPos.containing(vb))) continue;
            HitResult hit = level.clip(new ClipContext(va, vb, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() != HitResult.Type.MISS) return false; //hit terrain -> hindrance
        }
        return true;
    }

    /* ===== Enforcement: angle to the WeaponFiringControl ===== */

    /** Points the mount along a world direction; returns [yaw, pitch] in degrees. */
    static double[] point(WeaponFiringControl wfc, @Nullable SubLevelAccess ship, V3 dirWorld, double aheadTicks) {
        double[] a = mountAngles(Ships.toShipFrame(ship, Ships.vec(dirWorld), aheadTicks));
        if (wfc.pitchController != null) wfc.pitchController.setTargetAngle((float) a[1]);
        if (wfc.yawController != null) wfc.yawController.setTargetAngle((float) a[0]);
        return a;
    }

    /** The mount angles [yaw, pitch] in degrees of a ship-frame direction. */
    public static double[] mountAngles(Vec3 d) {
        // Yaw 0 points along +Z, increasing toward -X; the mod keeps it in 0..360.
        double yaw = Math.toDegrees(Math.atan2(-d.x, d.z));
        yaw = (yaw % 360 + 360) % 360;
        // d.y is clamped so rounding just above 1 cannot make asin return NaN.
        return new double[]{yaw, Math.toDegrees(Math.asin(clamp(d.y, -1, 1)))};
    }

    /** Records this tick's command in the ring buffer. */
    private static void record(State st, long now, double[] yawPitch) {
        // Slot is now modulo 8, so a slot is reused every 8 ticks; measureLag checks cmdTick to
        // reject slots left over from an older lap.
        int i = Math.floorMod(now, st.cmdTick.length);
        st.cmdTick[i] = now;
        st.cmdYaw[i] = yawPitch[0];
        st.cmdPitch[i] = yawPitch[1];
    }

    /**
     * For how many ticks the cannon lags behind the command.
     *
     * <p>The past command closest to the current barrel angle gives the lag in ticks; the estimate is eased toward it
     * only when the match is clear-cut.
     */
    static int measureLag(State st, @Nullable SubLevelAccess ship, V3 barrel, long now) {
        double[] cur = mountAngles(Ships.toShipFrame(ship, Ships.vec(barrel), 0)); //measured in the ship frame, like the commands
        int bestK = -1;
        double best = Double.MAX_VALUE;
        double worst = 0;
        // k starts at 1: this tick's command has no bearing yet on where the barrel is.
        for (int k = 1; k < st.cmdTick.length; k++) {
            int i = Math.floorMod(now - k, st.cmdTick.length);
            if (st.cmdTick[i] != now - k) continue;                 // no command from that tick - skip it
            // Wraps the yaw difference into -180..180 so 359 vs 1 degree counts as 2, not 358;
            // e.g. cur 1, cmd 359 gives ((-358 % 360) + 540) % 360 - 180 = 2.
            double dYaw = ((cur[0] - st.cmdYaw[i]) % 360 + 540) % 360 - 180;
            double dPitch = cur[1] - st.cmdPitch[i];
            // Yaw error is scaled by cos(pitch) because a yaw step moves the barrel less the
            // steeper it points; at 60 degrees pitch a 1 degree yaw gap counts as 0.5.
            double d = Math.hypot(dYaw * Math.cos(Math.toRadians(cur[1])), dPitch);
            if (d < best) { best = d; bestK = k; }
            worst = Math.max(worst, d);
        }
        /* Update only when one command matches closely and the others clearly don't. */
        if (bestK > 0 && best < 0.1 && worst - best > 0.5) st.lag += (bestK - st.lag) * 0.2;
        /* Lead of 1..4 ticks. */
        return (int) Math.round(clamp(st.lag, 1, 4));
    }

    /* ===== Geometry ===== */

    /** Pitch in degrees of a world direction, in the ship frame. */
    static double pitchOf(@Nullable SubLevelAccess ship, V3 dirWorld) {
        Vec3 d = Ships.toShipFrame(ship, Ships.vec(dirWorld), 0);
        return Math.toDegrees(Math.asin(clamp(d.y, -1, 1)));
    }

    /** Azimuth in world frame: 0 = north (-Z), 90 = east — shown on the readout. */
    static double bearing(V3 dir) {
        // Bearing uses world axes: 0 at -Z, 90 at +X.
        double b = Math.toDegrees(Math.atan2(dir.x(), -dir.z()));
        return (b + 360) % 360;
    }

    private static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
}
