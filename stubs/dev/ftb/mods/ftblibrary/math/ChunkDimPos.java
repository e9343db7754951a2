// Stand-in for FTB Library: dev.ftb.mods.ftblibrary.math.ChunkDimPos, a chunk in a dimension.
package dev.ftb.mods.ftblibrary.math;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record ChunkDimPos(ResourceKey<Level> dimension, int x, int z) {
    public ChunkDimPos(ResourceKey<Level> dimension, ChunkPos pos) {
        this(dimension, pos.x, pos.z);
    }
}
