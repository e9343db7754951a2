package com.lanvizo.firecontrol.target;

import com.lanvizo.firecontrol.FcConfig;
import com.lanvizo.firecontrol.control.ShellTracker;
import com.lanvizo.firecontrol.iff.Iff;
import com.lanvizo.firecontrol.ship.Ships;

import dev.ryanhcode.sable.companion.SubLevelAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Traces foreign shells back to their launch points: shore guns become gun
 * contacts, and unknown ships that fired at us are marked as enemies.
 */
public final class CounterBattery {
    private CounterBattery() {
    }

    /** A shell landing this close counts as fired on us. */
    private static final double SHELLED_US = 48;

    /**
     * Appends one gun contact per shelling position and flags ships that
     * fired hostile shells.
     */
    public static List<Contact> apply(ServerLevel level, List<Contact> contacts, Vec3 eye,
                                      double range, Iff.Allegiance allegiance, @Nullable UUID ownShip) {
        List<ShellTracker.Foreign> shells = ShellTracker.foreign(level);
        // With no shells the same list instance is returned unchanged.
        if (shells.isEmpty()) return contacts;
        double cap = FcConfig.COUNTER_BATTERY_RANGE.get();
        Set<UUID> hostileShips = new HashSet<>();
        List<Contact> guns = new ArrayList<>();
        for (ShellTracker.Foreign f : shells) {
            // The config cap bounds tracing by launch point, independent of sensor range.
            if (f.origin.distanceTo(eye) > cap) continue;
            // shells from our own ship are never a contact
            if (f.originShip != null && f.originShip.equals(ownShip)) continue;
            // Without a recorded impact a shell never counts as landing near.
            boolean landedNear = f.impact != null && f.impact.distanceTo(eye) <= SHELLED_US;
            boolean seen = f.origin.distanceTo(eye) <= range
                    || (f.impact != null && f.impact.distanceTo(eye) <= range);
            // only launches or impacts within sensor range are known
            if (!seen) continue;
            Iff.Side side = classify(level, allegiance, f);
            if (side == Iff.Side.FRIEND) continue;
            // an unknown launcher whose shell landed near us is hostile
            if (side == Iff.Side.UNKNOWN && landedNear) side = Iff.Side.ENEMY;
            if (f.originShip != null) {
                // a shipborne launcher marks the ship, not a gun position
                if (side == Iff.Side.ENEMY) hostileShips.add(f.originShip);
                continue;
            }
            // Launch points are grouped into 4-block cells, so a gun firing from a slightly moved
            // spot keeps one key.
            BlockPos cell = BlockPos.containing(f.origin.x / 4, f.origin.y / 4, f.origin.z / 4);
            String key = "gun:" + cell.asLong();
            // Linear search; gun lists are expected to stay small.
            Contact existing = guns.stream().filter(g -> g.key().equals(key)).findFirst().orElse(null);
            if (existing != null) {
                // one contact per cell; an enemy one replaces an unknown one
                if (existing.side() == Iff.Side.ENEMY || side != Iff.Side.ENEMY) continue;
                guns.remove(existing);
            }
            guns.add(new Contact(Contact.Kind.GUN, key, null,
                    side == Iff.Side.ENEMY ? "Enemy gun" : "Unknown gun", side,
                    f.origin, false));
        }
        // Nothing to add or mark: the input list is returned as it is.
        if (guns.isEmpty() && hostileShips.isEmpty()) return contacts;
        List<Contact> out = new ArrayList<>(contacts.size() + guns.size());
        for (Contact c : contacts) {
            // Only unknown ships are upgraded; friends and known enemies keep their side.
            if (c.kind() == Contact.Kind.SHIP && c.side() == Iff.Side.UNKNOWN
                    && c.id() != null && hostileShips.contains(c.id())) {
                // A new record is made since the side is part of the contact.
                out.add(new Contact(c.kind(), c.key(), c.id(), c.label() + " (fired on us)",
                        Iff.Side.ENEMY, c.pos(), c.airborne()));
            } else {
                out.add(c);
            }
        }
        out.addAll(guns);
        return out;
    }

    /** Side of a shell's launcher: its owning player, else its ship, else the
     *  chunk claim at the launch point, else the nearest player there. */
    static Iff.Side classify(ServerLevel level, Iff.Allegiance allegiance, ShellTracker.Foreign f) {
        if (f.owner != null) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(f.owner);
            // Offline owners are judged by their id.
            return p != null ? Iff.player(level, allegiance, p) : Iff.playerId(level, allegiance, f.owner);
        }
        if (f.originShip != null) {
            SubLevelAccess ship = Ships.byId(level, f.originShip);
            // Crew is read fresh each call here, unlike the one snapshot per pass in Sensor.scan.
            List<ServerPlayer> crew = Sensor.crews(level).getOrDefault(f.originShip, List.of());
            return Iff.ship(level, allegiance, f.originShip,
                    ship == null ? "Ship" : Ships.name(ship), crew);
        }
        // Claim first; the nearest-player fallback only applies on unclaimed or unknown ground.
        Iff.Side claim = Iff.claim(level, allegiance, new ChunkPos(BlockPos.containing(f.origin)));
        if (claim != Iff.Side.UNKNOWN) return claim;
        Player nearest =
                level.getNearestPlayer(f.origin.x, f.origin.y, f.origin.z, 16, player -> !player.isSpectator());
        return nearest != null ? Iff.player(level, allegiance, nearest) : Iff.Side.UNKNOWN;
    }
}
