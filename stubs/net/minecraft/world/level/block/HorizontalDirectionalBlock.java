// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.HorizontalDirectionalBlock, a block facing one of four horizontal directions (here only its FACING property).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Unlike the real class, this does not extend Block.
 */
public abstract class HorizontalDirectionalBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
}
