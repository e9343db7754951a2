package com.lanvizo.firecontrol.iff;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Sole reference point for FTBTeams/FTBChunks API classes. When the FTB mods
 * are absent the guards return empty/false before {@link Inner} ever loads, so
 * no FTB class is touched.
 */
public final class FtbCompat {
    private FtbCompat() {}

    /**
     * A plain mod-list lookup, so it can run before or without any FTB class being loaded.
     */
    public static boolean hasTeams() {
        return ModList.get().isLoaded("ftbteams");
    }

    public static boolean hasChunks() {
        // FTB Chunks claims belong to FTB teams, so claims are only consulted when Teams is loaded
        // too.
        return ModList.get().isLoaded("ftbchunks") && hasTeams();
    }

    /**
     * {@code true} when both are in one FTB team, or the owner's team lists the
     * other player as an FTB Chunks ally. Never touches FTB when absent.
     */
    public static boolean teamFriend(UUID owner, UUID friend) {
        // This guard must stay ahead of the Inner call; calling Inner first would make the JVM try
        // to load FTB classes that aren't there.
        if (!hasTeams()) return false;
        return Inner.teamFriend(owner, friend);
    }

    /**
     * FTB Chunks claim standing. Empty unless FTB Chunks (and so Teams) is present
     * and the chunk is actually claimed; then {@code true} when the owner is a
     * member or ally of the claiming team, or any of {@code friends} is a member,
     * {@code false} otherwise.
     */
    public static Optional<Boolean> claimFriendly(ServerLevel level, ChunkPos chunk, @Nullable UUID owner, Collection<UUID> friends) {
        // Empty rather than false means "no opinion", which callers map to unknown instead of
        // hostile.
        if (!hasChunks()) return Optional.empty();
        return Inner.claimFriendly(level, chunk, owner, friends);
    }

    /** Owning team's name for a claimed chunk, or {@code null} (no FTB, or unclaimed). */
    @Nullable
    public static String claimName(ServerLevel level, ChunkPos chunk) {
        if (!hasChunks()) return null;
        return Inner.claimName(level, chunk);
    }

    /** Only touched once a guard above has confirmed FTB is loaded. */
    private static final class Inner {
        static boolean teamFriend(UUID owner, UUID friend) {
            // Before the teams manager is up (early server start) nobody counts as a team friend.
            if (!FTBTeamsAPI.api().isManagerLoaded()) return false;
            if (FTBTeamsAPI.api().getManager().arePlayersInSameTeam(owner, friend)) return true;
            // Not in the same team: the owner's team's FTB Chunks allies list
            // decides whether the friend counts.
            if (!FTBChunksAPI.api().isManagerLoaded()) return false;
            // A player with no team yields empty here, and then no ally list applies.
            Optional<Team> team = FTBTeamsAPI.api().getManager().getTeamForPlayerID(owner);
            if (team.isEmpty()) return false;
            ChunkTeamData data = FTBChunksAPI.api().getManager().getOrCreateData(team.get());
            return data.isAlly(friend);
        }

        @Nullable
        static ClaimedChunk claim(ServerLevel level, ChunkPos chunk) {
            if (!FTBChunksAPI.api().isManagerLoaded()) return null;
            // Claims are keyed by dimension plus chunk, so the same chunk position in another
            // dimension is a separate lookup.
            return FTBChunksAPI.api().getManager().getChunk(new ChunkDimPos(level.dimension(), chunk));
        }

        static Optional<Boolean> claimFriendly(ServerLevel level, ChunkPos chunk, @Nullable UUID owner, Collection<UUID> friends) {
            ClaimedChunk c = claim(level, chunk);
            if (c == null) return Optional.empty();
            var data = c.getTeamData();
            // Allies count only for the owner; for listed friends only real team membership
            // counts.
            if (owner != null && (data.isTeamMember(owner) || data.isAlly(owner))) return Optional.of(true);
            // Only UUID-resolved friends are checked here, so a friend name the profile cache
            // couldn't resolve never counts for claims.
            for (UUID f : friends) if (data.isTeamMember(f)) return Optional.of(true);
            return Optional.of(false);
        }

        @Nullable
        static String claimName(ServerLevel level, ChunkPos chunk) {
            ClaimedChunk c = claim(level, chunk);
            return c == null ? null : c.getTeamData().getTeam().getName().getString();
        }
    }
}
