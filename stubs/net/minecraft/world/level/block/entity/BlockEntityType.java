// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.entity.BlockEntityType, a block entity type tied to its valid blocks.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<BlockEntity> FURNACE = vanilla("furnace", Blocks.FURNACE);
    public static final BlockEntityType<BlockEntity> BARREL = vanilla("barrel", Blocks.BARREL);

    private final Set<Block> validBlocks;

    /** No factory is kept: a block entity is made by its block's newBlockEntity. */
    private BlockEntityType(Set<Block> validBlocks) { this.validBlocks = validBlocks; }

    private static BlockEntityType<BlockEntity> vanilla(String name, Block block) {
        BlockEntityType<BlockEntity> type = new BlockEntityType<>(Set.of(block));
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
    }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final Set<Block> validBlocks;

        private Builder(Set<Block> validBlocks) { this.validBlocks = validBlocks; }

        /**
         * This stub drops factory, while Minecraft's builder keeps it so the type can create its
         * own block entities. Set.of also throws on a repeated block here, where Minecraft's set
         * copy just drops the repeat.
         */
        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(Set.of(blocks));
        }

        /** The data-fixer type argument of the real builder is unused here. */
        public BlockEntityType<T> build(Object dataType) { return new BlockEntityType<>(validBlocks); }
    }
}
