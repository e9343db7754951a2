/*
 * Builds the contact list a turret's targeting works from, in two passes over a cube of side twice
 * the range around the origin. Living entities come first: players who are not spectators or in
 * creative mode get the side Iff gives them, and every Enemy mob is listed as an enemy flyer or
 * ground mob. Ship sub-levels follow: the scanner's own ship is skipped, missiles become missile
 * contacts, and other hulls are listed as ships. With the radar stealth option on, crouching or
 * invisible players and small or low hulls are seen only at shorter ranges. Whether a contact is
 * airborne comes from its height over the heightmap.
 */
package com.lanvizo.firecontrol.target;

import com.lanvizo.firecontrol.FcConfig;
import com.lanvizo.firecontrol.iff.Iff;
import com.lanvizo.firecontrol.ship.Ships;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Target acquisition. Builds the contact list a gun can engage: other players,
 * hostile mobs, and other ships, within detection range.
 */
public final class Sensor {
    /** Height over the motion-blocking heightmap above which a thing is airborne. */
    private static final double AIR_GAP = 6;

    private Sensor() {
    }

    public static List<Contact> scan(ServerLevel level, Vec3 origin, double range,
                                     Iff.Allegiance allegiance, @Nullable UUID selfShip) {
        return scan(level, origin, range, allegiance, selfShip, false);
    }

    public static List<Contact> scan(ServerLevel level, Vec3 origin, double range,
                                     Iff.Allegiance allegiance, @Nullable UUID selfShip, boolean trackMissiles) {
        // The option is read once, so both passes of one scan use the same setting.
        boolean stealth = FcConfig.RADAR_STEALTH.get();
        List<Contact> out = new ArrayList<>();
        // Distances are compared squared. For stealth, a factor f on r2 means sqrt(f) of the
        // range: at range 64 a crouching player (0.25) is seen within 32 and an invisible one
        // (0.0625) within 16.
        double r2 = range * range;
        // The query box is a cube; the entity filter and the ship distance checks cut it down to a
        // sphere.
        AABB box = AABB.ofSize(origin, range * 2, range * 2, range * 2);

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity.isAlive() && entity.distanceToSqr(origin) <= r2)) {
            if (e instanceof Player p) {
                // Spectators and creative players are never contacts, whatever their side.
                if (p.isSpectator() || p.isCreative()) continue;
                // with radar stealth, crouching or invisible players are only
                // detected within a reduced range
                if (stealth && (p.isCrouching() || p.isInvisible())
                        && p.distanceToSqr(origin) > r2 * (p.isInvisible() ? 0.0625 : 0.25)) continue;
                out.add(new Contact(Contact.Kind.PLAYER, "ent:" + p.getUUID(), p.getUUID(),
                        p.getGameProfile().getName(), Iff.player(level, allegiance, p),
                        p.getBoundingBox().getCenter(), isAirborne(level, p)));
            } else if (e instanceof Enemy) {
                // Every Enemy mob is ENEMY regardless of allegiance. A flyer is always marked
                // airborne, while a ground mob is airborne only when it passes the height test.
                Contact.Kind kind = isFlyer(e) ? Contact.Kind.FLYER : Contact.Kind.MOB;
                out.add(new Contact(kind, "ent:" + e.getUUID(), e.getUUID(),
                        e.getDisplayName().getString(), Iff.Side.ENEMY, e.getBoundingBox().getCenter(),
                        kind == Contact.Kind.FLYER || isAirborne(level, e)));
            }
        }

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            // one crew snapshot for the whole pass
            Map<UUID, List<ServerPlayer>> crews = crews(level);
            // Sable's query uses its own box type, so ships are found by bounding-box overlap
            // before the centre-of-mass distance check below.
            BoundingBox3d bb = new BoundingBox3d(box.minX, box.minY, box.minZ,
                    box.maxX, box.maxY, box.maxZ);
            for (SubLevel ship : container.queryIntersecting(bb)) {
                // When the scanner is on no ship, selfShip is null and equals never matches, so no
                // ship is skipped.
                if (ship.isRemoved() || ship.getUniqueId().equals(selfShip)) continue;
                Vec3 centerOfMass = Ships.centerOfMass(ship);
                if (isMissile(ship)) {
                    // missiles are listed only when tracked, at full range
                    if (!trackMissiles || centerOfMass.distanceToSqr(origin) > r2) continue;
                    // The scan origin serves as the eye for the threat test, so a missile is an
                    // enemy only when its path closes on this scanner or its guidance names
                    // selfShip.
                    out.add(missile(level, ship, centerOfMass, origin, selfShip));
                    continue;
                }
                // radar stealth scales detection range by the hull's signature
                double seen = stealth ? range * signature(level, ship) : range;
                // Example: with stealth on, range 200 and a signature of 0.5, a hull is listed
                // only when its centre of mass is within 100 blocks.
                if (centerOfMass.distanceToSqr(origin) > seen * seen) continue;
                String name = Ships.name(ship);
                List<ServerPlayer> crew = crews.getOrDefault(ship.getUniqueId(), List.of());
                // ship contacts are placed at the center of mass
                out.add(new Contact(Contact.Kind.SHIP, "ship:" + ship.getUniqueId(),
                        ship.getUniqueId(), name,
                        Iff.ship(level, allegiance, ship.getUniqueId(), name, crew),
                        centerOfMass, isAirborne(level, ship)));
            }
        }
        return out;
    }

    /**
     * Detection-range factor of a hull, [0.4, 1.0]: its half-diagonal over 12
     * blocks, cut by a quarter when its bottom sits less than 3 blocks above
     * the ground.
     */
    public static double signature(ServerLevel level, SubLevel ship) {
        // For example, a half-diagonal of 6 gives 0.5, 3 is clamped up to 0.4, and 18 is clamped
        // down to 1.0.
        double size = Mth.clamp(Ships.halfDiagonal(ship) / 12.0, 0.4, 1.0);
        BoundingBox3dc bb = ship.boundingBox();
        Vec3 bottom = new Vec3((bb.minX() + bb.maxX()) / 2, bb.minY(),
                (bb.minZ() + bb.maxZ()) / 2);
        // The bottom centre of the bounding box is measured. An unloaded column reads as 1000 and
        // so never triggers the cut, while a size of 1.0 near the ground becomes 0.75.
        return heightAboveGround(level, bottom) < 3 ? size * 0.75 : size;
    }

    private static Contact missile(ServerLevel level, SubLevel ship, Vec3 centerOfMass,
                                   Vec3 eye, @Nullable UUID selfShip) {
        // a missile threatening us is an enemy; any other stays unknown
        boolean incoming = missileThreat(level, ship, centerOfMass, eye, selfShip);
        return new Contact(Contact.Kind.MISSILE, "missile:" + ship.getUniqueId(), ship.getUniqueId(),
                incoming ? "Incoming missile" : "Missile",
                incoming ? Iff.Side.ENEMY : Iff.Side.UNKNOWN, centerOfMass, true);
    }

    public static boolean missileThreat(ServerLevel level, SubLevel ship, Vec3 eye,
                                        @Nullable UUID selfShip) {
        return missileThreat(level, ship, Ships.centerOfMass(ship), eye, selfShip);
    }

    private static boolean missileThreat(ServerLevel level, SubLevel ship, Vec3 centerOfMass,
                                         Vec3 eye, @Nullable UUID selfShip) {
        Vec3 v = Ships.velocityAt(level, ship, centerOfMass);
        Vec3 r = centerOfMass.subtract(eye);
        double vv = v.lengthSqr();
        // The guard avoids dividing by a near-zero speed; a stationary missile can still be a
        // threat through its guidance tag.
        if (vv > 1.0e-6) {
            // closest approach along the current velocity
            double t = -r.dot(v) / vv;
            // t is the time of closest approach on a straight line. It must lie ahead and under
            // 400, with a miss distance under 32. Example: r=(100,0,0) and v=(-1,0,0) give t=100
            // and a miss of 0, so a threat; reversing v gives t=-100, so no threat.
            if (t > 0 && t < 400 && r.add(v.scale(t)).length() < 32) return true;
        }
        // also a threat when its guidance data targets our own ship
        if (selfShip != null && ship instanceof ServerSubLevel s) {
            // Only server sub-levels carry the user data tag; with no own ship, or any other
            // sub-level type, the result is false.
            CompoundTag data = s.getUserDataTag();
            return data != null && data.hasUUID("GuidanceTargetBody")
                    && selfShip.equals(data.getUUID("GuidanceTargetBody"));
        }
        return false;
    }

    public static boolean isAirborne(ServerLevel level, Entity e) {
        // anything aboard a ship is airborne exactly when the ship is
        if (Sable.HELPER.getTrackingOrVehicleSubLevel(e) instanceof SubLevel aboard) {
            // The ship's height over ground decides, so a player standing on a high deck counts as
            // airborne.
            return isAirborne(level, aboard);
        }
        // A player gliding on an elytra is airborne even close to the ground.
        if (e instanceof LivingEntity le && le.isFallFlying()) return true;
        if (e.onGround()) return false;
        // Otherwise more than 6 blocks over the heightmap is needed; over an unloaded column the
        // height is 1000, so it counts as airborne.
        return heightAboveGround(level, e.position()) > AIR_GAP;
    }

    public static boolean isAirborne(ServerLevel level, SubLevel ship) {
        BoundingBox3dc bb = ship.boundingBox();
        Vec3 bottom = new Vec3((bb.minX() + bb.maxX()) / 2, bb.minY(),
                (bb.minZ() + bb.maxZ()) / 2);
        return heightAboveGround(level, bottom) > AIR_GAP;
    }

    /** Height over the motion-blocking heightmap; unloaded columns count as far above. */
    static double heightAboveGround(ServerLevel level, Vec3 p) {
        int x = Mth.floor(p.x);
        int z = Mth.floor(p.z);
        // getHeight is only asked for loaded columns; the large value makes unknown ground read as
        // far below.
        if (!level.hasChunk(x >> 4, z >> 4)) return 1000;
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // This is negative below the heightmap top, for example under a roof or in a cave.
        return p.y - top;
    }

    public static boolean isFlyer(LivingEntity e) {
        // Any mob with gravity turned off counts as a flyer, whatever its type.
        return e instanceof FlyingMob
                || e instanceof Blaze
                || e instanceof Vex
                || e.isNoGravity();
    }

    /** Players aboard each ship, by ship id. */
    public static Map<UUID, List<ServerPlayer>> crews(ServerLevel level) {
        Map<UUID, List<ServerPlayer>> crews = new HashMap<>();
        for (ServerPlayer p : level.players()) {
            SubLevelAccess s = Sable.HELPER.getTrackingOrVehicleSubLevel(p);
            // Players tracked by or riding no ship are left out, and each list follows the order
            // of level.players().
            if (s != null) crews.computeIfAbsent(s.getUniqueId(), id -> new ArrayList<>()).add(p);
        }
        return crews;
    }

    public static boolean isMissile(SubLevel ship) {
        if (ship instanceof ServerSubLevel s) {
            CompoundTag data = s.getUserDataTag();
            // Any one of these tag entries marks a missile, whatever the ship's name.
            if (data != null && (data.getBoolean("CbcAeronauticsMissilesReleasedMissile")
                    || data.getBoolean("CbcAeronauticsMissilesDetonatedMissile")
                    || data.hasUUID("GuidanceTargetBody")
                    || data.contains("GuidanceTargetKind"))) return true;
        }
        // fall back to the default missile names
        String name = ship.getName();
        // The name match is exact and case-sensitive.
        return "Guided Missile".equals(name) || "Released Missile".equals(name);
    }
}
