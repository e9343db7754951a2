// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate; only its block-info record is used.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}
}
