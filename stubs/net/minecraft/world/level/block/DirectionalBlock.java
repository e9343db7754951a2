// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.DirectionalBlock, a block facing any of six directions.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class DirectionalBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    protected DirectionalBlock(Properties properties) { super(properties); }

    @Override
    protected abstract MapCodec<? extends DirectionalBlock> codec();
}
