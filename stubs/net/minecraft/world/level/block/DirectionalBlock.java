// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.DirectionalBlock, a block facing any of six directions (here only its FACING property).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Unlike the real class, this does not extend Block.
 */
public abstract class DirectionalBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
}
