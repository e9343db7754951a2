// Stand-in for Minecraft 1.21.1: net.minecraft.network.codec.StreamMemberEncoder, a value that writes itself to a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
