// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.Blocks, the vanilla blocks this mod names, registered as minecraft:<name>.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().noCollission().air()));
    /**
     * Unlike Minecraft, none of these blocks requires the correct tool for drops; there stone,
     * stone bricks, the iron and redstone blocks and the furnace do.
     */
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F, 3600000.8F).noOcclusion()));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(Properties.of().mapColor(MapColor.PODZOL).strength(2.0F, 3.0F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().mapColor(MapColor.METAL).strength(5.0F, 6.0F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Properties.of().mapColor(MapColor.FIRE).strength(5.0F, 6.0F)) {
        @Override protected boolean isSignalSource(BlockState state) { return true; }
        @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return 15; }
    });
    public static final Block FURNACE = register("furnace", withEntity(Properties.of().mapColor(MapColor.STONE).strength(3.5F), () -> BlockEntityType.FURNACE));
    public static final Block BARREL = register("barrel", withEntity(Properties.of().mapColor(MapColor.WOOD).strength(2.5F), () -> BlockEntityType.BARREL));

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }

    /** A vanilla container block reduced to what the mod sees: a block entity of the given type. */
    private static Block withEntity(Properties props, Supplier<BlockEntityType<?>> type) {
        return new BaseEntityBlock(props) {
            @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BlockEntity(type.get(), pos, state) {}; }
        };
    }
}
