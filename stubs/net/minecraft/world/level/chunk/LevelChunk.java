// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.chunk.LevelChunk, one column's block states, block entities (+ tickers) and heightmaps.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final Map<Long, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();
    private final Map<Heightmap.Types, int[]> heightmaps = new EnumMap<>(Heightmap.Types.class);

    /**
     * pos is ignored in this stub, while Minecraft keeps it as the chunk's position.
     */
    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        for (Heightmap.Types t : Heightmap.Types.values()) {
            int[] h = new int[256];
            Arrays.fill(h, level.getMinBuildHeight());
            heightmaps.put(t, h);
        }
    }

    public BlockState getBlockState(BlockPos p) { return states.getOrDefault(p.asLong(), Blocks.AIR.defaultBlockState()); }

    /** Stores the state and handles removal/placement hooks and block entities; returns the old state, or null if unchanged. */
    public BlockState setBlockState(BlockPos p, BlockState state, boolean moved) {
        BlockPos at = p.immutable();
        BlockState old = state.isAir() ? states.remove(at.asLong()) : states.put(at.asLong(), state);
        if (old == null) old = Blocks.AIR.defaultBlockState();
        if (old == state) return null;
        for (Heightmap.Types t : Heightmap.Types.values()) updateHeight(t, at, state);
        boolean sameBlock = old.is(state.getBlock());
        if (!level.isClientSide) old.onRemove(level, at, state, moved);
        else if (!sameBlock && old.hasBlockEntity()) removeBlockEntity(at);
        if (!getBlockState(at).is(state.getBlock())) return null;
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(at);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(at, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
                updateTicker(be);
            }
        }
        if (!level.isClientSide) state.onPlace(level, at, old, moved);
        return old;
    }

    private void updateHeight(Heightmap.Types t, BlockPos p, BlockState state) {
        int[] h = heightmaps.get(t);
        int i = (p.getX() & 15) | (p.getZ() & 15) << 4;
        if (t.isOpaque().test(state)) {
            if (p.getY() >= h[i]) h[i] = p.getY() + 1;
        } else if (p.getY() == h[i] - 1) {
            int y = p.getY() - 1;
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(p.getX(), y, p.getZ());
            while (y >= level.getMinBuildHeight() && !t.isOpaque().test(getBlockState(m.setY(y)))) y--;
            h[i] = y + 1;
        }
    }

    /** The first free y above the column's top block of that kind (local x, z). */
    public int getHeight(Heightmap.Types type, int x, int z) { return heightmaps.get(type)[(x & 15) | (z & 15) << 4]; }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    public BlockEntity getBlockEntity(BlockPos p) { return blockEntities.get(p); }

    public void setBlockEntity(BlockEntity be) {
        BlockPos at = be.getBlockPos();
        if (!getBlockState(at).hasBlockEntity()) return;
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(at, be);
        if (old != null && old != be) old.setRemoved();
        updateTicker(be);
    }

    public void removeBlockEntity(BlockPos p) {
        BlockEntity be = blockEntities.remove(p);
        tickers.remove(p);
        if (be != null) be.setRemoved();
    }

    @SuppressWarnings("unchecked")
    private void updateTicker(BlockEntity be) {
        BlockEntityTicker<BlockEntity> t = (BlockEntityTicker<BlockEntity>) be.getBlockState().getTicker(level, be.getType());
        if (t == null) tickers.remove(be.getBlockPos());
        else tickers.put(be.getBlockPos(), t);
    }

    /** Runs the tickers of this chunk's live block entities whose block still matches their type. */
    public void tickBlockEntities() {
        for (Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> e : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(e.getKey());
            BlockState state = getBlockState(e.getKey());
            if (be == null || be.isRemoved() || !be.getType().isValid(state)) continue;
            e.getValue().tick(level, e.getKey(), state, be);
        }
    }
}
