// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.state.BlockState, one canonical state (block + property values) that forwards to its block.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
        this.definition = definition;
    }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean isAir() { return block.properties.isAir; }
    public boolean canBeReplaced() { return block.properties.replaceable; }
    public boolean hasBlockEntity() { return block instanceof EntityBlock; }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + this);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + this);
        if (values.get(p).equals(value)) return this;
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, value);
        BlockState s = definition.byValues.get(m);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + block);
        return s;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return block.getShape(this, level, pos, ctx); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return block.getCollisionShape(this, level, pos, ctx);
    }
    public boolean blocksMotion() { return !isAir() && block.properties.hasCollision; }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.properties.mapColor.apply(this); }
    public int getLightEmission() { return block.properties.lightEmission.applyAsInt(this); }

    public boolean isSignalSource() { return block.isSignalSource(this); }
    public int getSignal(BlockGetter level, BlockPos pos, Direction dir) { return block.getSignal(this, level, pos, dir); }
    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction dir) { return block.getDirectSignal(this, level, pos, dir); }
    /**
     * Minecraft decides this through a predicate in the block's properties, which by default asks
     * only whether the collision shape is a full block. This stub also rules out every signal
     * source.
     */
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        VoxelShape s = getCollisionShape(level, pos);
        return !isSignalSource() && (s == Shapes.block() || s.toAabbs().equals(Shapes.block().toAabbs()));
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { block.tick(this, level, pos, random); }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { block.onPlace(this, level, pos, old, moved); }
    public void onRemove(Level level, BlockPos pos, BlockState now, boolean moved) { block.onRemove(this, level, pos, now, moved); }
    public void handleNeighborChanged(Level level, BlockPos pos, Block from, BlockPos fromPos, boolean moved) {
        block.neighborChanged(this, level, pos, from, fromPos, moved);
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
        return block instanceof EntityBlock eb ? eb.getTicker(level, this, type) : null;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(block.toString());
        if (!values.isEmpty()) {
            b.append('[');
            values.forEach((p, v) -> b.append(p.getName()).append('=').append(v).append(','));
            b.setCharAt(b.length() - 1, ']');
        }
        return b.toString();
    }
}
