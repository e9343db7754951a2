// Stand-in for CBC Aeronautics Missiles: registers its blocks and block entities (called by the host's loader).
package com.squishy.cbcaeronauticsmissiles;

import com.happysg.radar.block.controller.ControllerBlock;
import com.squishy.cbcaeronauticsmissiles.content.guidance.GuidanceComputerBlockEntity;
import com.squishy.cbcaeronauticsmissiles.content.mount.MissileMountBlockEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class StandInRegistry {
    public static final String MODID = "cbcaeronauticsmissiles";
    public static BlockEntityType<MissileMountBlockEntity> MOUNT_BE;
    public static BlockEntityType<GuidanceComputerBlockEntity> GUIDANCE_BE;

    public static void init() {
        for (String n : new String[] {"rocket_motor", "actuator_fins", "aircraft_proximity_fuze"}) {
            block(n, new Block(BlockBehaviour.Properties.of()));
        }
        Block mount = block("missile_mount", new ControllerBlock(BlockBehaviour.Properties.of(), MissileMountBlockEntity::new));
        Block guidance = block("guidance_computer", new ControllerBlock(BlockBehaviour.Properties.of(), GuidanceComputerBlockEntity::new) {
            @Override
            public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
                return level.isClientSide ? null : (l, p, s, be) -> ((GuidanceComputerBlockEntity) be).serverTick();
            }
        });
        MOUNT_BE = BlockEntityType.Builder.of(MissileMountBlockEntity::new, mount).build(null);
        GUIDANCE_BE = BlockEntityType.Builder.of(GuidanceComputerBlockEntity::new, guidance).build(null);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("missile_mount"), MOUNT_BE);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("guidance_computer"), GUIDANCE_BE);
    }

    public static boolean isMissilePart(BlockState s) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(s.getBlock());
        return key != null && key.getNamespace().equals(MODID) && !key.getPath().equals("missile_mount");
    }

    private static ResourceLocation id(String n) {
        return ResourceLocation.fromNamespaceAndPath(MODID, n);
    }

    private static Block block(String n, Block b) {
        BuiltInRegistries.BLOCK.register(id(n), b);
        return b;
    }
}
