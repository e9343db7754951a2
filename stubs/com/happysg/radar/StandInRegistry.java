// Stand-in for Create Radar: registers the weapon-group controller blocks the firecontrol mod meets under "create_radar".
package com.happysg.radar;

import com.happysg.radar.block.controller.ControllerBlock;
import com.happysg.radar.block.controller.firing.FireControllerBlockEntity;
import com.happysg.radar.block.controller.pitch.AutoPitchControllerBlockEntity;
import com.happysg.radar.block.controller.yaw.AutoYawControllerBlockEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class StandInRegistry {
    public static final ControllerBlock PITCH =
            new ControllerBlock(BlockBehaviour.Properties.of(), AutoPitchControllerBlockEntity::new);
    public static final ControllerBlock YAW =
            new ControllerBlock(BlockBehaviour.Properties.of(), AutoYawControllerBlockEntity::new);
    public static final ControllerBlock FIRE =
            new ControllerBlock(BlockBehaviour.Properties.of(), FireControllerBlockEntity::new);
    public static final BlockEntityType<AutoPitchControllerBlockEntity> PITCH_BE =
            BlockEntityType.Builder.of(AutoPitchControllerBlockEntity::new, PITCH).build(null);
    public static final BlockEntityType<AutoYawControllerBlockEntity> YAW_BE =
            BlockEntityType.Builder.of(AutoYawControllerBlockEntity::new, YAW).build(null);
    public static final BlockEntityType<FireControllerBlockEntity> FIRE_BE =
            BlockEntityType.Builder.of(FireControllerBlockEntity::new, FIRE).build(null);
    private static boolean done;

    public static void init() {
        if (done) return;
        done = true;
        register("auto_pitch_controller", PITCH, PITCH_BE);
        register("auto_yaw_controller", YAW, YAW_BE);
        register("fire_controller", FIRE, FIRE_BE);
    }

    private static void register(String name, Block block, BlockEntityType<?> type) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create_radar", name);
        BuiltInRegistries.BLOCK.register(id, block);
        BuiltInRegistries.ITEM.register(id, new BlockItem(block, new Item.Properties()));
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id, type);
    }
}
