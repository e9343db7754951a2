/*
 * Sends a list of camera positions and a selected index to the client, where Network hands it to
 * ClientAccess.openCamera. The count comes before the positions and the index comes last, so read
 * must finish the list before it reads the index.
 */
package com.lanvizo.firecontrol.net;

import com.lanvizo.firecontrol.FireControl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client: the camera positions and selected index for the camera menu. */
public record OpenCameraPayload(List<BlockPos> cameras, int index) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenCameraPayload> TYPE =
            new CustomPacketPayload.Type<>(FireControl.id("open_camera"));

    public static final StreamCodec<FriendlyByteBuf, OpenCameraPayload> CODEC =
            StreamCodec.ofMember(OpenCameraPayload::write, OpenCameraPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(cameras.size());
        cameras.forEach(buf::writeBlockPos);
        buf.writeVarInt(index);
    }

    private static OpenCameraPayload read(FriendlyByteBuf buf) {
        // A declared count above 64 is clamped to 64; index is read as sent and is not checked
        // against the list size here.
        int n = Math.min(buf.readVarInt(), 64);
        List<BlockPos> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(buf.readBlockPos());
        return new OpenCameraPayload(list, buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
