/*
 * Sends one tactical-display command from a chair player to the server, where Network passes it to
 * CommandChairs.handle. The action code selects the command, key carries a string argument, and
 * point and point2 carry coordinates. All four fields travel in a fixed order, with key limited to
 * 64 characters on both sides.
 */
package com.lanvizo.firecontrol.net;

import com.lanvizo.firecontrol.FireControl;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Client -> server: a chair player's tactical-display action. */
public record ChairActionPayload(int action, String key, Vec3 point, Vec3 point2)
        implements CustomPacketPayload {

    /**
     * Action codes travel as a VarInt; the values 0 to 8 are distinct and must mean the same on
     * client and server.
     */
    public static final int OPTIC = 0;
    public static final int MAP = 1;
    public static final int MARK_CONTACT = 2;
    public static final int MARK_POINT = 3;
    public static final int CLEAR = 4;
    public static final int PLAN_ADD = 5;
    public static final int ZONE_ADD = 6;
    public static final int ZONE_REMOVE = 7;
    public static final int PING = 8;

    /** Single-point convenience constructor. */
    public ChairActionPayload(int action, String key, Vec3 point) {
        this(action, key, point, Vec3.ZERO);
    }

    /** Action-only convenience. */
    public static ChairActionPayload of(int action) {
        // Sends an empty key and two zero vectors, for actions that need only the code.
        return new ChairActionPayload(action, "", Vec3.ZERO, Vec3.ZERO);
    }

    public static final CustomPacketPayload.Type<ChairActionPayload> TYPE =
            new CustomPacketPayload.Type<>(FireControl.id("chair_action"));

    public static final StreamCodec<FriendlyByteBuf, ChairActionPayload> CODEC =
            StreamCodec.ofMember(ChairActionPayload::write, ChairActionPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(action);
        buf.writeUtf(key, 64);
        buf.writeVec3(point);
        buf.writeVec3(point2);
    }

    private static ChairActionPayload read(FriendlyByteBuf buf) {
        return new ChairActionPayload(buf.readVarInt(), buf.readUtf(64),
                buf.readVec3(), buf.readVec3());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
