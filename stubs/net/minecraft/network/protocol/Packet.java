// Stand-in for Minecraft 1.21.1: net.minecraft.network.protocol.Packet, a game packet handled by a listener.
package net.minecraft.network.protocol;

public interface Packet<T> {
    void handle(T listener);
}
