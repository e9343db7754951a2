// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.SoundType, a block's sound set (the stand-in plays no sounds).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType COPPER = new SoundType();
}
