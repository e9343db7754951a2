// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.SoundType, a block's sound set (volume and pitch; the stand-in plays no sounds).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType COPPER = new SoundType(1.0F, 1.0F);

    public final float pitch;

    public SoundType(float volume, float pitch) {
        this.pitch = pitch;
    }
}
