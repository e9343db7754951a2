package com.lanvizo.firecontrol.iff;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Friend-or-foe decisions from a computer's configured owner, friend lists and
 * IFF code, plus vanilla scoreboard teams and FTB team/claim standing.
 */
public final class Iff {
    public enum Side { FRIEND, ENEMY, UNKNOWN }

    private Iff() {
    }

    /**
     * A computer's allegiance lists. Friend names are kept lower-cased and also
     * resolved to player UUIDs through the server's profile cache where known.
     */
    public record Allegiance(@Nullable UUID owner, String ownerName,
                             Set<String> friendNames,
                             Set<UUID> friendIds, String code) {
        /**
         * Convenience overload with no IFF code; the empty code disables the beacon-code match in
         * ship().
         */
        public static Allegiance of(ServerLevel level, @Nullable UUID owner,
                                    String ownerName, Collection<String> friends) {
            return of(level, owner, ownerName, friends, "");
        }

        public static Allegiance of(ServerLevel level, @Nullable UUID owner,
                                    String ownerName, Collection<String> friends, String code) {
            Set<String> names = new HashSet<>();
            Set<UUID> ids = new HashSet<>();
            for (String raw : friends) {
                String n = raw.trim();
                // Blank or whitespace-only entries are dropped so they can't match an empty player
                // or ship name.
                if (n.isEmpty()) continue;
                names.add(n.toLowerCase(Locale.ROOT));
                // Names unknown to the profile cache stay only in friendNames and still match by
                // name, but not by UUID.
                var cache = level.getServer().getProfileCache();
                if (cache != null) cache.get(n).ifPresent(p -> ids.add(p.getId()));
            }
            // Normalized the same way as reported codes, so "abc " configured here matches "ABC"
            // marked on a ship.
            return new Allegiance(owner, ownerName, names, ids, ShipBeacons.normalize(code));
        }

        /**
         * Either key matches; names are compared case-insensitively against the lower-cased set.
         */
        boolean listed(UUID id, String name) {
            return friendIds.contains(id) || friendNames.contains(name.toLowerCase(Locale.ROOT));
        }

        /** The configured owner's UUID, if known. */
        @Nullable
        public UUID owner() {
            return owner;
        }
    }

    /** A single live player. */
    public static Side player(ServerLevel level, Allegiance a, Player p) {
        // Checks run from cheapest to costliest: owner, lists, FTB team, then scoreboard team.
        String name = p.getGameProfile().getName();
        if (a.owner() != null && a.owner().equals(p.getUUID())) return Side.FRIEND;
        if (a.listed(p.getUUID(), name)) return Side.FRIEND;
        if (a.owner() != null && FtbCompat.teamFriend(a.owner(), p.getUUID())) return Side.FRIEND;
        // Scoreboard teams are looked up by name, so an owner with no stored name skips this
        // check.
        if (!a.ownerName().isEmpty()) {
            var ownerTeam = level.getScoreboard().getPlayersTeam(a.ownerName());
            // The null check matters: two players both in no team would otherwise compare equal
            // and be treated as friends.
            if (ownerTeam != null && ownerTeam == level.getScoreboard().getPlayersTeam(name)) return Side.FRIEND;
        }
        // With no configured owner there is no side to be hostile to, so non-friends stay unknown.
        return a.owner() == null ? Side.UNKNOWN : Side.ENEMY;
    }

    /** A player known only by UUID: owner / listed-UUID / FTB only. */
    public static Side playerId(ServerLevel level, Allegiance a, UUID id) {
        // equals on a possibly null owner simply returns false, so no separate null check is
        // needed.
        if (id.equals(a.owner()) || a.friendIds().contains(id)) return Side.FRIEND;
        if (a.owner() != null && FtbCompat.teamFriend(a.owner(), id)) return Side.FRIEND;
        return a.owner() == null ? Side.UNKNOWN : Side.ENEMY;
    }

    /**
     * A ship: a matching IFF code beacon on the vessel is friendly, then any
     * friendly crew member, a listed vessel name, or a friendly beacon owner
     * (can be offline); otherwise any hostile crew or owner makes it hostile,
     * else unknown.
     */
    public static Side ship(ServerLevel level, Allegiance a, UUID shipId, String shipName, List<? extends Player> crew) {
        // An empty configured code never matches, since markCode never stores blank codes.
        if (!a.code().isEmpty() && ShipBeacons.codes(shipId).contains(a.code())) return Side.FRIEND;
        boolean enemy = false;
        for (var p : crew) {
            Side s = player(level, a, p);
            if (s == Side.FRIEND) return Side.FRIEND;
            // Any one friendly crew member wins even if others are hostile, so enemy is only a
            // fallback.
            enemy |= s == Side.ENEMY;
        }
        // Vessel names share the friend list with player names, lower-cased the same way.
        if (a.friendNames().contains(shipName.toLowerCase(Locale.ROOT))) return Side.FRIEND;
        // Beacon owners may be offline, so they are judged by UUID only, without scoreboard or
        // name checks.
        for (UUID owner : ShipBeacons.owners(shipId)) {
            var s = playerId(level, a, owner);
            if (s == Side.FRIEND) return Side.FRIEND;
            enemy |= s == Side.ENEMY;
        }
        return enemy ? Side.ENEMY : Side.UNKNOWN;
    }

    /**
     * A chunk by its FTB Chunks claim: friendly when the claiming team includes
     * (or allies) the owner or includes a listed friend, hostile when claimed by
     * anyone else, unknown when FTB Chunks isn't installed or it's unclaimed.
     */
    public static Side claim(ServerLevel level, Allegiance a, ChunkPos chunk) {
        // Listed friends are passed as UUIDs only; friend names don't affect claim standing.
        var friendly = FtbCompat.claimFriendly(level, chunk, a.owner(), a.friendIds());
        return friendly.map(f -> f ? Side.FRIEND : Side.ENEMY).orElse(Side.UNKNOWN);
    }
}
