// Stand-in for Minecraft 1.21.1: net.minecraft.network.protocol.game.ClientGamePacketListener, the client side of game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
