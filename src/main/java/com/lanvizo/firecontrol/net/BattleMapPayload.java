/*
 * Carries one snapshot of the tactical display from server to client and serializes it by hand.
 * write emits fields in a fixed order and read consumes them in exactly that order, so any field
 * added, removed or reordered must change both methods together. Each list goes out as a VarInt
 * count followed by its elements. On read, most counts are clamped to a cap and point lists over
 * their cap throw, which bounds what one packet can allocate. The short constructor fills every
 * battle field with empty lists and zeros, and sets integrity to -1.
 */
package com.lanvizo.firecontrol.net;

import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Server -> client: the battle map contents for the tactical display. */
public record BattleMapPayload(
        Vec3 center,
        boolean onVehicle,
        int computers,
        List<Blip> blips,
        String designatedKey,
        @Nullable Vec3 designatedPoint,
        List<String> guns,
        List<Vec3> plan,
        int planIndex,
        List<BallisticComputerBlockEntity.Zone> zones,
        List<Ping> pings,
        List<List<Vec3>> paths,
        int warnings, int shots, int hits, int kills, int integrity,
        // Lost contacts with their last position.
        List<Lost> lost)
        implements CustomPacketPayload {

    /**
     * The id registered in Network through playToClient; server and client must agree on it.
     */
    public static final CustomPacketPayload.Type<BattleMapPayload> TYPE =
            new CustomPacketPayload.Type<>(FireControl.id("battle_map"));

    /**
     * ofMember takes the instance write method as the encoder and the static read method as the
     * decoder.
     */
    public static final StreamCodec<FriendlyByteBuf, BattleMapPayload> CODEC =
            StreamCodec.ofMember(BattleMapPayload::write, BattleMapPayload::read);

    public record Blip(String key, String kind, String side, String label,
                       Vec3 pos, boolean airborne, boolean engaged) {}

    /** A shared map ping with its age in seconds. */
    public record Ping(String name, Vec3 pos, int ageSeconds) {}

    /** A lost contact with where it was last seen. */
    public record Lost(String name, Vec3 pos) {}

    /**
     * Read-side caps: MAX_BLIPS bounds the blip count, MAX_GUNS * 2 (16) bounds both the gun
     * strings and the path lists, and MAX_PATH bounds the points in each path.
     */
    public static final int MAX_BLIPS = 96;
    public static final int MAX_GUNS = 8;
    public static final int MAX_PATH = 40;

    /** Constructor without battle data. */
    public BattleMapPayload(Vec3 center, boolean onVehicle, int computers, List<Blip> blips,
                            String designatedKey, @Nullable Vec3 designatedPoint, List<String> guns) {
        this(center, onVehicle, computers, blips, designatedKey, designatedPoint, guns,
                List.of(), 0, List.of(), List.of(), List.of(), 0, 0, 0, 0, -1, List.of());
    }

    /** Threat warning bitmask bits. */
    public static final int WARN_MISSILE = 1;
    /**
     * Bits combine by OR, so warnings = 5 means WARN_MISSILE (1) and WARN_LOW_AMMO (4) are set
     * while WARN_LOCKED (2) is clear.
     */
    public static final int WARN_LOCKED = 2;
    public static final int WARN_LOW_AMMO = 4;

    private void write(FriendlyByteBuf buf) {
        buf.writeVec3(center);
        buf.writeBoolean(onVehicle);
        buf.writeVarInt(computers);
        buf.writeVarInt(blips.size());
        for (Blip b : blips) {
            // The length limits given to writeUtf match the ones read passes to readUtf; a string
            // longer than its limit makes encoding fail.
            buf.writeUtf(b.key, 64);
            buf.writeUtf(b.kind, 16);
            buf.writeUtf(b.side, 16);
            buf.writeUtf(b.label, 96);
            buf.writeVec3(b.pos);
            buf.writeBoolean(b.airborne);
            buf.writeBoolean(b.engaged);
        }
        buf.writeUtf(designatedKey, 64);
        // A presence flag comes before the optional point, so read knows whether a Vec3 follows.
        buf.writeBoolean(designatedPoint != null);
        if (designatedPoint != null) buf.writeVec3(designatedPoint);
        buf.writeVarInt(guns.size());
        guns.forEach(g -> buf.writeUtf(g, 200));

        // plan goes out as a count plus points and comes back through readVecs capped at 64;
        // planIndex follows as its own field.
        writeVecs(buf, plan);
        buf.writeVarInt(planIndex);
        buf.writeVarInt(zones.size());
        for (var z : zones) {
            // Each zone is four raw doubles, x0, z0, x1, z1, in the same order read passes them to
            // the Zone constructor.
            buf.writeDouble(z.x0());
            buf.writeDouble(z.z0());
            buf.writeDouble(z.x1());
            buf.writeDouble(z.z1());
        }
        buf.writeVarInt(pings.size());
        for (Ping p : pings) {
            buf.writeUtf(p.name, 32);
            buf.writeVec3(p.pos);
            buf.writeVarInt(p.ageSeconds);
        }
        buf.writeVarInt(paths.size());
        // Each path is a nested count-plus-points list; read calls readVecs once per path with
        // MAX_PATH as the cap.
        paths.forEach(p -> writeVecs(buf, p));
        buf.writeVarInt(warnings);
        buf.writeVarInt(shots);
        buf.writeVarInt(hits);
        buf.writeVarInt(kills);
        // integrity is a fixed four-byte int rather than a VarInt, which matches readInt in read
        // and carries the -1 set by the short constructor.
        buf.writeInt(integrity);
        buf.writeVarInt(lost.size());
        for (Lost l : lost) {
            buf.writeUtf(l.name, 64);
            buf.writeVec3(l.pos);
        }
    }

    private static void writeVecs(FriendlyByteBuf buf, List<Vec3> list) {
        buf.writeVarInt(list.size());
        list.forEach(buf::writeVec3);
    }

    /**
     * Unlike the clamped counts in read, a point count above max throws, so the whole packet fails
     * to decode.
     */
    private static List<Vec3> readVecs(FriendlyByteBuf buf, int max) {
        int n = buf.readVarInt();
        if (n > max) throw new IllegalArgumentException("too many points: " + n);
        List<Vec3> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.readVec3());
        return out;
    }

    private static BattleMapPayload read(FriendlyByteBuf buf) {
        Vec3 center = buf.readVec3();
        boolean onVehicle = buf.readBoolean();
        int computers = buf.readVarInt();
        // Clamped with Math.min: a declared count of 200 builds at most 96 blips.
        int n = Math.min(buf.readVarInt(), MAX_BLIPS);
        List<Blip> blips = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            blips.add(new Blip(buf.readUtf(64), buf.readUtf(16), buf.readUtf(16), buf.readUtf(96),
                    buf.readVec3(), buf.readBoolean(), buf.readBoolean()));
        }
        String key = buf.readUtf(64);
        // Mirrors the presence flag: false yields a null designatedPoint.
        Vec3 point = buf.readBoolean() ? buf.readVec3() : null;
        int g = Math.min(buf.readVarInt(), MAX_GUNS * 2);
        List<String> guns = new ArrayList<>(g);
        for (int i = 0; i < g; i++) guns.add(buf.readUtf(200));
        List<Vec3> plan = readVecs(buf, 64);
        int planIndex = buf.readVarInt();
        int zn = Math.min(buf.readVarInt(), 64);
        List<BallisticComputerBlockEntity.Zone> zones = new ArrayList<>(zn);
        for (int i = 0; i < zn; i++) {
            zones.add(new BallisticComputerBlockEntity.Zone(
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }
        int pn = Math.min(buf.readVarInt(), 64);
        List<Ping> pings = new ArrayList<>(pn);
        for (int i = 0; i < pn; i++) {
            pings.add(new Ping(buf.readUtf(32), buf.readVec3(), buf.readVarInt()));
        }
        int an = Math.min(buf.readVarInt(), MAX_GUNS * 2);
        List<List<Vec3>> paths = new ArrayList<>(an);
        for (int i = 0; i < an; i++) paths.add(readVecs(buf, MAX_PATH));
        int warnings = buf.readVarInt();
        int shots = buf.readVarInt(), hits = buf.readVarInt(), kills = buf.readVarInt();
        int integrity = buf.readInt();
        int ln = Math.min(buf.readVarInt(), 32);
        List<Lost> lost = new ArrayList<>(ln);
        for (int i = 0; i < ln; i++) lost.add(new Lost(buf.readUtf(64), buf.readVec3()));
        return new BattleMapPayload(center, onVehicle, computers, blips, key, point, guns,
                plan, planIndex, zones, pings, paths, warnings, shots, hits, kills, integrity, lost);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @Override @Nullable
    public Vec3 designatedPoint() {
        return designatedPoint;
    }
}
