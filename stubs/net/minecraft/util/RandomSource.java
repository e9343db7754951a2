// Stand-in for Minecraft 1.21.1: net.minecraft.util.RandomSource, a random number source (the code only passes it on; it draws nothing).
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() { return new RandomSource() {}; }
}
