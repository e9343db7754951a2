package com.lanvizo.firecontrol.chair;

import com.lanvizo.firecontrol.iff.Iff;

import dev.ryanhcode.sable.Sable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Waypoint pings a player can drop. Per-player timed buffer: each caller keeps their last three;
 *  the oldest recycles out. */
public final class Pings {

    public record Ping(UUID by, String name, ResourceKey<Level> dim, Vec3 pos, long tick) {}

    /**
     * TTL in game ticks, at 20 ticks per second.
     */
    public static final int TTL_TICKS = 20 * 60; // gone after 1 min
    private static final int PER_PLAYER = 3;
    private static final List<Ping> PINGS = new ArrayList<>();

    private Pings() {}

    public static void add(ServerPlayer player, Vec3 pos) {
        add(player.serverLevel(), player.getUUID(), player.getGameProfile().getName(), pos);
        player.displayClientMessage(Component.translatable("message.firecontrol.pinged",
                (int) pos.x, (int) pos.z).withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /** Core of {@link #add} without a player - adds the ping then tells friendly players in the level. */
    public static void add(ServerLevel level, UUID by, String name, Vec3 pos) {
        long now = level.getGameTime();
        // Pruning first means expired pings don't count toward the caller's limit of three.
        prune(now);
        // recycle out oldest if the caller is at limit
        List<Ping> mine = PINGS.stream().filter(p -> p.by.equals(by)).toList();
        // The list keeps insertion order, so the first of the caller's pings is their oldest.
        // Removing it keeps at most three per caller, whatever level or dimension they were added
        // in.
        if (mine.size() >= PER_PLAYER) PINGS.remove(mine.get(0));
        PINGS.add(new Ping(by, name, level.dimension(), pos, now));

        // tell friendly players in this level that someone marked a spot
        for (ServerPlayer other : level.players()) {
            if (other.getUUID().equals(by)) continue; // caller already knows
            if (!friendly(level, other, by)) continue;
            int dist = (int) Math.sqrt(Sable.HELPER.distanceSquaredWithSubLevels(level, other.position(), pos));
            other.displayClientMessage(Component.translatable("message.firecontrol.ping",
                    name, (int) pos.x, (int) pos.z, dist).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            // soft chime
            other.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.8F, 1.4F);
        }
    }

    /** Live pings in this level the viewer should see; each caller also sees their own. */
    public static List<Ping> visibleTo(ServerLevel level, UUID viewer, String viewerName) {
        long now = level.getGameTime();
        prune(now);
        // Allegiance is built once per call and reused for every ping.
        Iff.Allegiance ally = Iff.Allegiance.of(level, viewer, viewerName, List.of());
        List<Ping> out = new ArrayList<>();
        for (Ping p : PINGS) {
            // Levels are compared by key identity; this relies on dimension keys being interned
            // instances.
            if (p.dim != level.dimension()) continue;
            if (p.by.equals(viewer) || side(level, ally, p.by) == Iff.Side.FRIEND) out.add(p);
        }
        return out;
    }

    private static boolean friendly(ServerLevel level, ServerPlayer viewer, UUID by) {
        Iff.Allegiance ally = Iff.Allegiance.of(level, viewer.getUUID(),
                viewer.getGameProfile().getName(), List.of());
        return side(level, ally, by) == Iff.Side.FRIEND;
    }

    private static Iff.Side side(ServerLevel level, Iff.Allegiance ally, UUID by) {
        // An online player is judged through their entity; an offline or other-dimension caller
        // falls back to a check on the UUID alone.
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(by);
        return online != null ? Iff.player(level, ally, online) : Iff.playerId(level, ally, by);
    }

    private static void prune(long now) {
        // Drops pings older than TTL_TICKS, e.g. a ping at tick 1000 survives until now reaches
        // 2201. It also drops any ping stamped after now, which happens when the caller's level
        // clock runs behind the level that stamped it, since the buffer is shared across levels.
        PINGS.removeIf(p -> now - p.tick > TTL_TICKS || now < p.tick);
    }
}
