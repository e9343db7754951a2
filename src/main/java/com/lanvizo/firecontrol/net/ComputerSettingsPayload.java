/*
 * Carries the full settings form for the ballistic computer at pos from client to server, where
 * Network.settings checks reach and edit rights before applying it. Enum choices travel as int
 * indices that the server wraps into range. Strings are length-limited, friends to 512 and iffCode
 * to 16. When resetStats is true, the server resets the computer's stats and ignores every other
 * field.
 */
package com.lanvizo.firecontrol.net;

import com.lanvizo.firecontrol.FireControl;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client -> server: the player's settings for one ballistic computer. */
public record ComputerSettingsPayload(
        BlockPos pos,
        int arc,
        int aim,
        int fire,
        int spread,
        boolean manual,
        BlockPos target,
        int autoFlags,
        String friends,
        int role, int distribution,
        boolean salvo,
        String iffCode,
        // When set, the computer's combat stats are reset instead of applying settings.
        boolean resetStats)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ComputerSettingsPayload> TYPE =
            new CustomPacketPayload.Type<>(FireControl.id("computer_settings"));

    public static final StreamCodec<FriendlyByteBuf, ComputerSettingsPayload> CODEC =
            StreamCodec.ofMember(ComputerSettingsPayload::write, ComputerSettingsPayload::read);

    /**
     * The write order here is the exact argument order read passes to the constructor; both must
     * change together.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(arc);
        buf.writeVarInt(aim);
        buf.writeVarInt(fire);
        buf.writeVarInt(spread);
        buf.writeBoolean(manual);
        buf.writeBlockPos(target);
        buf.writeVarInt(autoFlags);
        // friends travels as a single string capped at 512 characters, and a longer one fails to
        // encode.
        buf.writeUtf(friends, 512);
        buf.writeVarInt(role);
        buf.writeVarInt(distribution);
        buf.writeBoolean(salvo);
        buf.writeUtf(iffCode, 16);
        buf.writeBoolean(resetStats);
    }

    private static ComputerSettingsPayload read(FriendlyByteBuf buf) {
        return new ComputerSettingsPayload(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readBlockPos(),
                buf.readVarInt(), buf.readUtf(512), buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readUtf(16), buf.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
