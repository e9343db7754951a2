/*
 * Reports the gunner's aim to the server: the optic block position, the ray's origin and
 * direction, and the trigger state. Network forwards it to CommandChairs.gunner only when the
 * sender is a ServerPlayer.
 */
package com.lanvizo.firecontrol.net;

import com.lanvizo.firecontrol.FireControl;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Client -> server: the gunner's current crosshair ray plus whether they are
 *  pulling the trigger. */
public record GunnerPayload(BlockPos optic, Vec3 origin, Vec3 dir, boolean fire)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GunnerPayload> TYPE =
            new CustomPacketPayload.Type<>(FireControl.id("gunner"));

    public static final StreamCodec<FriendlyByteBuf, GunnerPayload> CODEC =
            StreamCodec.ofMember(GunnerPayload::write, GunnerPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(optic);
        buf.writeVec3(origin);
        // dir is sent as given, with no normalization here.
        buf.writeVec3(dir);
        buf.writeBoolean(fire);
    }

    private static GunnerPayload read(FriendlyByteBuf buf) {
        return new GunnerPayload(buf.readBlockPos(), buf.readVec3(), buf.readVec3(), buf.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
