/*
 * A six-way directional block with no block entity, whose state holds only the direction its lens
 * points. Placement copies the clicked face into FACING, and a use on the server passes the player
 * and the block position to CameraOptics.open, while the client only reports success.
 */
package com.lanvizo.firecontrol.optic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A camera optic: looks out along FACING. Using it aboard a vehicle opens the sight
 * ({@link CameraOptics#open}); it has no block entity.
 */
public class CameraOpticBlock extends Block {
    /**
     * DirectionalBlock's property has all six directions, so unlike the horizontal computer and
     * chair, the lens can point straight up or down.
     */
    public static final DirectionProperty FACING = DirectionalBlock.FACING;

    public CameraOpticBlock(Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** The lens points away from the face it is placed on. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Clicking the top of a block gives FACING UP, so the lens then looks straight up.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server opens the sight. sidedSuccess returns SUCCESS on the client, which
        // swings the hand, and CONSUME on the server.
        if (!level.isClientSide && player instanceof ServerPlayer sp) CameraOptics.open(sp, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
