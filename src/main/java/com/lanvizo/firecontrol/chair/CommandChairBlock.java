package com.lanvizo.firecontrol.chair;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The command chair: a Create seat with a facing. A seated player gets the battle-map HUD
 * ({@link CommandChairs}).
 */
public class CommandChairBlock extends SeatBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public CommandChairBlock(Properties props) {
        // Every command chair uses the red seat color.
        super(props, DyeColor.RED);
        // Starts from the seat's default state and adds FACING. FACING exists here because the
        // super constructor already ran createBlockStateDefinition.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super first keeps the seat's own properties; dropping it would remove them from
        // every state.
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }

    /** The chair faces away from the player who places it, so they sit looking the same way. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Builds on the seat's placement state rather than defaultBlockState, so whatever the seat
        // sets on placement is kept.
        return super.getStateForPlacement(ctx).setValue(FACING, ctx.getHorizontalDirection());
    }

    /** Right-click sits the player down, whatever is in hand. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Runs on both sides, so the player sits at once whatever is held. The seat block's own
        // item handling never runs.
        sitDown(level, pos, player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
