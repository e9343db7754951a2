// Stand-in for Minecraft 1.21.1: net.minecraft.network.codec.StreamEncoder, writes a value to a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
