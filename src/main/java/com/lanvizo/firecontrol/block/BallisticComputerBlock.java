package com.lanvizo.firecontrol.block;

import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.client.ClientAccess;
import com.lanvizo.firecontrol.item.FireControlCardItem;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The ballistic computer. All the work happens in {@link BallisticComputerBlockEntity}; the block
 * carries the facing and the ACTIVE lamp, sets the owner on placement and opens the screen.
 */
public class BallisticComputerBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone, which fits because this block
     * keeps no other constructor state.
     */
    public static final MapCodec<BallisticComputerBlock> CODEC = simpleCodec(BallisticComputerBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Set by the block entity while it has a target; drives the light level. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public BallisticComputerBlock(Properties props) {
        super(props);
        // A new block faces north and is idle. ACTIVE stays false until the block entity sets it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    /** The front faces the player who places it. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // getOpposite turns the front toward the placer: a player looking north places a computer
        // facing south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    /** BaseEntityBlock defaults to INVISIBLE; the computer is drawn from its block model. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BallisticComputerBlockEntity(pos, state);
    }

    /** Only the server ticks; clients get the state through block entity sync. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A null ticker means clients never tick. createTickerHelper also gives null when the type
        // is not COMPUTER_BE.
        return level.isClientSide ? null
                : createTickerHelper(type, FireControl.COMPUTER_BE.get(), BallisticComputerBlockEntity::serverTick);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is set only on the server and only for a Player placer. Other placers, or a
        // null placer, leave the owner unset.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof BallisticComputerBlockEntity be) {
            be.setOwner(player);
        }
    }

    /** The card does its own copy/paste, so the block steps aside for it. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Skipping the default interaction stops useWithoutItem from opening the screen, so the
        // card's own use runs instead.
        if (stack.getItem() instanceof FireControlCardItem) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /** Opens the settings screen; the server only acknowledges the click. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Screens exist only on the client; ClientAccess is never loaded on a dedicated server.
        if (level.isClientSide) ClientAccess.openComputer(pos);
        // Gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
