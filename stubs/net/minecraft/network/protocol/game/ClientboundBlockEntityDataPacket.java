// Stand-in for Minecraft 1.21.1: net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket, a block entity's update tag sent to clients.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet<ClientGamePacketListener> {
    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        // Uses a fixed lookup, where Minecraft passes the level's registryAccess() and also keeps
        // the block entity type.
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getUpdateTag(HolderLookup.Provider.BUILT_IN));
    }
}
