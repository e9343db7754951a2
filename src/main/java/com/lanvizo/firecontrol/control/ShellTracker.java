/*
 * Links cannon shells spawned in a server level to the shots that ballistic computers announced
 * through expect, then follows each matched shell and reports its hit, miss or kill back to the
 * computer's block entity. onJoin matches a new shell against recent expectations by time and
 * distance from the muzzle, and moves it into the in-flight map or records it as foreign. tick
 * samples in-flight shells for their closest approach and detects landing, and onLeave finishes
 * shells that leave the level; both go through landed, which may queue a kill check. All state is
 * static and shared between levels, so each pass filters by dimension. A shot must be announced no
 * later than the tick its shell spawns.
 */
package com.lanvizo.firecontrol.control;

import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.ship.Ships;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

/**
 * Matches cannon shells to the ballistic computers that fired them, scores
 * their hits, misses and kills, and records shells fired by anyone else.
 */
public final class ShellTracker {
    /** How long a foreign shell is remembered, in ticks. */
    private static final long FOREIGN_TTL = 20 * 60;

    /** Ticks within which a spawned shell may match an expected shot. */
    private static final int MATCH_TICKS = 4;

    /**
     * key is "ent:" plus a UUID for an entity, and any other prefix is looked up as a ship; a
     * non-null point makes this a fixed spot scored against hitRadius; plan and gunner choose
     * which computer callbacks run when a shell matches.
     */
    public record ShotTarget(String key, String label, double hitRadius, @Nullable Vec3 point, boolean plan, boolean gunner) {
        public @Nullable Vec3 point() { return point; }
    }

    /**
     * tolerance is the largest distance from muzzle at which a spawned shell still matches; tick
     * is the game time of the announcement.
     */
    private record Expect(ResourceKey<Level> dim, Vec3 muzzle, double tolerance,
                          BlockPos computer, ShotTarget target, long tick) {}

    /** A shell that left our gun, still travelling. */
    private static final class Shot {
        final ResourceKey<Level> dim;
        final BlockPos computer;
        final ShotTarget target;
        final long tick;
        /**
         * last is null until the first sample, and closest stays at MAX_VALUE until then.
         */
        @Nullable Vec3 last;
        double closest = Double.MAX_VALUE;

        Shot(ResourceKey<Level> dim, BlockPos computer, ShotTarget target, long tick) {
            this.dim = dim;
            this.computer = computer;
            this.target = target;
            this.tick = tick;
        }
    }

    /**
     * until is the last game tick at which the target's destruction still credits the computer.
     */
    private record KillCheck(ResourceKey<Level> dim, BlockPos computer, ShotTarget target, long until) {}

    /** A shell the program did not fire. */
    public static final class Foreign {
        public final ResourceKey<Level> dim;
        public final Vec3 origin;
        public final long tick;
        public final @Nullable UUID owner;
        /** The sub-level at the shell's origin, or null if there was none. */
        public final @Nullable UUID originShip;
        /**
         * Filled in when the shell leaves the level or comes to rest on the ground, and null while
         * it is still flying.
         */
        @Nullable public Vec3 impact;

        Foreign(ResourceKey<Level> dim, Vec3 origin, long tick, @Nullable UUID owner, @Nullable UUID originShip) {
            this.dim = dim;
            this.origin = origin;
            this.tick = tick;
            this.owner = owner;
            this.originShip = originShip;
        }
    }

    private static final List<Expect> EXPECTED = new ArrayList<>();
    /**
     * Keyed by the shell entity's UUID; a shell is in this map or in FOREIGN_IN_FLIGHT, never
     * both.
     */
    private static final Map<UUID, Shot> IN_FLIGHT = new HashMap<>();
    private static final Map<UUID, Foreign> FOREIGN_IN_FLIGHT = new HashMap<>();
    private static final List<Foreign> FOREIGN = new ArrayList<>();
    private static final List<KillCheck> KILL_CHECKS = new ArrayList<>();
    /** Recent expected shots, kept longer so an unmatched shell from our own gun is not recorded as foreign. */
    private static final List<Expect> RECENT_MUZZLES = new ArrayList<>();
    /**
     * Maps a target key to the tick it was credited, so one target yields at most one kill until
     * tick drops the entry after 400 ticks.
     */
    private static final Map<String, Long> CREDITED = new HashMap<>();

    /**
     * Running totals that only grow.
     */
    private static int matched, foreignCount;
    public static String counts() { return matched + " ours (" + IN_FLIGHT.size() + " in flight), " + foreignCount + " others"; }

    private ShellTracker() {}

    public static void expect(ServerLevel level, Vec3 muzzle, double speed, BallisticComputerBlockEntity computer, ShotTarget target, long now) {
        /* The match tolerance widens with the muzzle speed. */
        Expect e = new Expect(level.dimension(), muzzle, 4 + speed * 3, computer.getBlockPos().immutable(), target, now);
        EXPECTED.add(e);
        RECENT_MUZZLES.add(e);
        // Both lists are capped at 256 entries by dropping the oldest.
        if (EXPECTED.size() > 256) EXPECTED.remove(0);
        if (RECENT_MUZZLES.size() > 256) RECENT_MUZZLES.remove(0);
    }

    /** Matches a newly spawned shell to an expected shot, or records it as foreign. */
    public static void onJoin(EntityJoinLevelEvent event) {
        // Shells reloaded with a saved chunk are not new shots, so they neither match nor count as
        // foreign.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof AbstractCannonProjectile shell) || event.loadedFromDisk()) return;
        long now = level.getGameTime();
        Vec3 at = shell.position();
        Expect best = null;
        double bestD = Double.MAX_VALUE;
        for (Expect e : EXPECTED) {
            // Only expectations in the same dimension and within MATCH_TICKS of now can match.
            if (e.dim != level.dimension() || Math.abs(now - e.tick) > MATCH_TICKS) continue;
            double d = e.muzzle.distanceTo(at);
            // The nearest muzzle within its own tolerance wins; with muzzles 3 and 7 blocks away,
            // both within tolerance 10, the one at 3 is chosen.
            if (d <= e.tolerance && d < bestD) { bestD = d; best = e; }
        }
        FireControl.LOGGER.debug("Shell {} at {}: {}", shell.getType(), at,
            best == null ? "not ours" : "fired by the gun at " + best.computer);

        if (best != null) {
            matched++;
            // Removing the match means one announced shot claims at most one shell.
            EXPECTED.remove(best);
            IN_FLIGHT.put(shell.getUUID(), new Shot(level.dimension(), best.computer, best.target, now));
            BallisticComputerBlockEntity computer = computer(level, best.computer);
            if (computer != null) {
                if (best.target.plan()) computer.planShotFired();
                if (best.target.gunner()) computer.gunnerFired();
            }
            /* For a gunner's shot, drop this computer's other expected shots
               from the same or earlier ticks. */
            Expect used = best;
            // The predicate tests used.target.gunner(), so a non-gunner shot removes nothing
            // beyond the matched entry.
            EXPECTED.removeIf(e -> e.computer.equals(used.computer) && e.tick <= used.tick && used.target.gunner());
        } else {
            /* A shell close to one of our recent muzzles is not recorded as foreign. */
            for (Expect e : RECENT_MUZZLES) {
                // RECENT_MUZZLES still holds matched entries and keeps them for 40 ticks, not
                // MATCH_TICKS.
                if (e.dim != level.dimension() || now - e.tick >= 40) continue;
                // The radius widens by 4 blocks; with tolerance 10, a shell within 14 blocks is
                // dropped silently and not counted.
                if (e.muzzle.distanceTo(at) < e.tolerance + 4) return;
            }
            foreignCount++;
            UUID owner = shell.getOwner() == null ? null : shell.getOwner().getUUID();
            // The origin's sub-level is looked up once, at spawn.
            Foreign f = new Foreign(level.dimension(), at, now, owner, shipAt(level, at));
            FOREIGN_IN_FLIGHT.put(shell.getUUID(), f);
            FOREIGN.add(f);
            // Keeps at most 512 foreign records, dropping the oldest.
            if (FOREIGN.size()>512) FOREIGN.remove(0);
        }
    }

    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof AbstractCannonProjectile shell)) return;
        Foreign f = FOREIGN_IN_FLIGHT.remove(shell.getUUID());
        if (f != null) f.impact = shell.position();
        Shot shot = IN_FLIGHT.remove(shell.getUUID());
        // The position at leave time becomes the end point for scoring.
        if (shot != null) landed(level, shot, shell.position());
    }

    /** Scores a shell that has stopped moving or left the level. */
    private static void landed(ServerLevel level, Shot shot, Vec3 end) {
        long now = level.getGameTime();
        /* The closest approach along the flight counts, not only the resting point. */
        double miss = Math.min(shot.closest, missDistance(level, shot.target, end));
        // A fixed point hits within hitRadius + 2.5, so radius 3 makes 5.4 a hit and 5.6 a miss;
        // an entity or ship must come within 1 block of its bounding box.
        boolean hit = shot.target.point() != null ? miss <= shot.target.hitRadius + 2.5 : miss <= 1.0;
        BallisticComputerBlockEntity computer = computer(level, shot.computer);
        // A hit on an entity or ship queues a kill check that tick resolves.
        if (computer != null) computer.recordShot(hit, shot.target.label(), miss, now);
        /* A hit on an entity or ship counts as a kill only if the target is
           gone within the next 100 ticks. */
        if (hit && shot.target.point() == null) KILL_CHECKS.add(new KillCheck(level.dimension(), shot.computer, shot.target, now + 100));
    }

    /**
    * A kill credits the program only if the shell that made it was ours.
    */
    public static void onDeath(LivingDeathEvent event) {
        // Credit needs the killing shell to still be in IN_FLIGHT, that is, before onLeave or
        // landing removes it.
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        String key = "ent:" + event.getEntity().getUUID();
        Entity direct = event.getSource().getDirectEntity();
        Shot shot = direct == null ? null : IN_FLIGHT.get(direct.getUUID());
        // The key uses the same "ent:" form as kill checks, so credit deduplicates a death
        // reported both here and by a kill check; an empty label falls back to the entity's
        // display name.
        if (shot != null) credit(level, shot.computer, key, shot.target.label().isEmpty() ? event.getEntity().getDisplayName().getString() : shot.target.label());
    }

    public static void tick(ServerLevel level) {
        long now = level.getGameTime();
        EXPECTED.removeIf(e -> now - e.tick > MATCH_TICKS);
        RECENT_MUZZLES.removeIf(e -> now - e.tick > 40);
        FOREIGN.removeIf(f -> now - f.tick > FOREIGN_TTL);
        CREDITED.values().removeIf(t -> now - t > 20 * 20);
        // Over 2048 entries the whole map is cleared, abandoning scoring for every tracked shell.
        if (IN_FLIGHT.size()>2048) IN_FLIGHT.clear();
        if (FOREIGN_IN_FLIGHT.size()>2048) FOREIGN_IN_FLIGHT.clear();

        /* Sample each shell and remember how close it came; shells younger
           than three ticks are skipped. A shell that stopped moving has landed. */
        Iterator<Map.Entry<UUID, Shot>> it = IN_FLIGHT.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // tick runs once per level, so each pass handles only this level's shells.
            if (e.getValue().dim != level.dimension()) continue;
            if (now - e.getValue().tick < 3) continue;
            Shot s = e.getValue();
            var sh = level.getEntity(e.getKey());
            // A shell not found in the level stays in the map unsampled.
            if (sh == null) { continue; }
            Vec3 here = sh.position();
            // On the first sample both ends of the segment are the same point.
            s.closest = Math.min(s.closest, passDistance(level, s.target, s.last == null ? here : s.last, here));
            // Moving less than 0.01 blocks between samples (squared distance under 1e-4) counts as
            // landed.
            if (s.last != null && s.last.distanceToSqr(here) < 1e-4) { it.remove(); landed(level, s, here); continue; }
            s.last = here;
        }
        for (var e : FOREIGN_IN_FLIGHT.entrySet()) {
            if (e.getValue().dim != level.dimension() || e.getValue().impact != null) continue;
            var sh = level.getEntity(e.getKey());
            if (sh == null || now - e.getValue().tick <= 2) continue;
            // A foreign shell slower than 0.05 blocks per tick and on the ground is marked as
            // impacted where it rests.
            if (sh.getDeltaMovement().lengthSqr() < 0.05 * 0.05 && sh.onGround()) e.getValue().impact = sh.position();
        }

        Iterator<KillCheck> kc = KILL_CHECKS.iterator();
        while (kc.hasNext()) {
            KillCheck k = kc.next();
            if (k.dim != level.dimension()) continue;
            // A check that expires without destruction is dropped without credit.
            if (destroyed(level, k.target.key())) { credit(level, k.computer, k.target.key(), k.target.label()); kc.remove(); }
            else if (now > k.until) kc.remove();
        }
    }

    private static void credit(ServerLevel level, BlockPos computerPos, String key, String label) {
        long now = level.getGameTime();
        // A target already credited returns before anything is recorded.
        if (CREDITED.containsKey(key)) return;
        CREDITED.put(key, now);
        BallisticComputerBlockEntity computer = computer(level, computerPos);
        if (computer != null) computer.recordKill(label, now);
    }

    public static void forgetForeign() { FOREIGN.clear(); FOREIGN_IN_FLIGHT.clear(); }
    /**
     * Returns a new list, but the Foreign objects are the shared ones whose impact may still be
     * set later.
     */
    public static List<Foreign> foreign(ServerLevel level) {
        List<Foreign> out = new ArrayList<>();
        for (Foreign f : FOREIGN) if (f.dim == level.dimension()) out.add(f);
        return out;
    }

    private static @Nullable BallisticComputerBlockEntity computer(ServerLevel level, BlockPos pos) {
        // Returns null when the chunk is not loaded or the block there is no longer a ballistic
        // computer.
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof BallisticComputerBlockEntity be ? be : null;
    }

    private static boolean destroyed(ServerLevel level, String key) {
        UUID id = idOf(key);
        if (id == null) return false;
        if (key.startsWith("ent:")) {
            var e = level.getEntity(id);
            // An entity that cannot be found counts as destroyed.
            return e == null || !e.isAlive() || e instanceof LivingEntity le && le.isDeadOrDying();
        }
        // Keys without the "ent:" prefix are ships; a ship that is missing or removed counts as
        // destroyed.
        var ship = Ships.byId(level, id);
        return ship == null || ship instanceof SubLevel s && s.isRemoved();
    }

    /**
     * For an entity or ship, the distance is sampled at 9 evenly spaced points from a to b. For a
     * fixed point, the point is projected onto the segment; from a=(0,0,0) to b=(10,0,0) with
     * point (4,3,0), t is 0.4 and the distance is 3.
     */
    private static double passDistance(ServerLevel level, ShotTarget target, Vec3 a, Vec3 b) {
        if (target.point() == null) {
            double best = Double.MAX_VALUE;
            for (int i = 0; i <= 8; i++) best = Math.min(best, missDistance(level, target, a.lerp(b, i / 8.0)));
            return best;
        }
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // t is clamped to [0,1] so the nearest point stays on the segment; a segment of near-zero
        // length measures from a.
        double t = len2<1e-9 ? 0 : Math.max(0, Math.min(1, target.point().subtract(a).dot(ab) / len2));
        return a.add(ab.scale(t)).distanceTo(target.point());
    }

    /** Distance from an impact to what was being fired at. */
    static double missDistance(ServerLevel level, ShotTarget target, Vec3 end) {
        if (target.point() != null) return target.point.distanceTo(end);
        UUID id = idOf(target.key);
        // An unparsable key gives MAX_VALUE, which can never score a hit.
        if (id == null) return Double.MAX_VALUE;
        if (target.key.startsWith("ent:")) {
            var e = level.getEntity(id);
            if (e == null) return Double.MAX_VALUE;
            return Math.sqrt(e.getBoundingBox().distanceToSqr(end));
        }
        var ship = Ships.byId(level, id);
        if (ship == null) return 0;
        var bb = ship.boundingBox();
        // Each axis contributes its gap outside the box and zero inside it, so an end point inside
        // the box gives 0.
        double dx = Math.max(Math.max(bb.minX() - end.x, end.x - bb.maxX()), 0);
        double dy = Math.max(Math.max(bb.minY() - end.y, end.y - bb.maxY()), 0);
        double dz = Math.max(Math.max(bb.minZ() - end.z, end.z - bb.maxZ()), 0);
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    private static @Nullable UUID idOf(String key) {
        // Parses the text after the first colon as a UUID, returning null if there is no colon or
        // the UUID is malformed.
        int i = key.indexOf(':');
        if (i < 0) return null;
        try { return UUID.fromString(key.substring(i + 1)); } catch (IllegalArgumentException e) { return null; }
    }

    public static @Nullable UUID shipAt(ServerLevel level, Vec3 p) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        // Probes a 3-block cube centred on p and returns the first sub-level found that is not
        // removed.
        var bb = new BoundingBox3d(p.x - 1.5, p.y - 1.5, p.z - 1.5, p.x + 1.5, p.y + 1.5, p.z + 1.5);
        for (SubLevel s : container.queryIntersecting(bb)) {
            if (!s.isRemoved()) return s.getUniqueId();
        }
        return null;
    }
}
