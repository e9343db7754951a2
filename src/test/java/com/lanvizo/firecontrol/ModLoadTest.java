/*
 * Boots the dedicated-server side with a temporary config directory, then checks several things in
 * one test. The blocks, items, entity type and block-entity type must resolve under their ids.
 * Each payload direction must hold exactly the expected ids. A value written in the config file
 * must override its default while an unwritten one keeps its default. Two creative tabs must list
 * the same items in order. Finally, a seated player must receive the battle map once over nineteen
 * server ticks.
 */
package com.lanvizo.firecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** J1: the host loads the mod as the program starts: registries, payloads, config file, creative tabs, game-bus listeners. */
class ModLoadTest {
    @Test
    void modLoads() throws Exception {
        Path dir = Files.createTempDirectory("fc-config");
        // Only sensorRange is written, so MIN_ENGAGE_RANGE has to come from its default of 12. The
        // file and the system property are set before booting because the assertion below expects
        // the 300 from this file.
        Files.writeString(dir.resolve("firecontrol-server.toml"), "[autoTargeting]\nsensorRange = 300\n");
        System.setProperty("fml.configDir", dir.toString());
        Launcher.boot(Dist.DEDICATED_SERVER);

        assertSame(FireControl.COMPUTER.get(), BuiltInRegistries.BLOCK.get(FireControl.id("ballistic_computer")));
        assertSame(FireControl.CAMERA.get(), BuiltInRegistries.BLOCK.get(FireControl.id("camera_optic")));
        assertSame(FireControl.CHAIR.get(), BuiltInRegistries.BLOCK.get(FireControl.id("command_chair")));
        for (String item : List.of("ballistic_computer", "targeting_processor", "incomplete_targeting_processor",
                "camera_optic", "command_chair", "fire_control_card", "practice_drone")) {
            // Looking up an item by id and mapping it back to its key only yields the same id if
            // an item is registered under it.
            assertEquals(FireControl.id(item), BuiltInRegistries.ITEM.getKey(BuiltInRegistries.ITEM.get(FireControl.id(item))));
        }
        assertSame(FireControl.PRACTICE_DRONE.get(), BuiltInRegistries.ENTITY_TYPE.get(FireControl.id("practice_drone")));
        assertSame(FireControl.COMPUTER_BE.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(FireControl.id("ballistic_computer")));

        // These are set equalities, so an extra payload id fails the test just as a missing one
        // does.
        assertEquals(Set.of(FireControl.id("gunner"), FireControl.id("computer_settings"), FireControl.id("chair_action")),
                PayloadRegistrar.TO_SERVER.keySet());
        assertEquals(Set.of(FireControl.id("open_camera"), FireControl.id("battle_map")), PayloadRegistrar.TO_CLIENT.keySet());

        assertEquals(300, FcConfig.SENSOR_RANGE.get());
        assertEquals(12, FcConfig.MIN_ENGAGE_RANGE.get());

        List<Item> blocks = List.of(FireControl.COMPUTER_ITEM.get(), FireControl.CAMERA_ITEM.get(), FireControl.CHAIR_ITEM.get(),
                FireControl.CARD.get(), FireControl.PRACTICE_DRONE_ITEM.get());
        // Both tabs must hold the same five items in this exact order, while the processor appears
        // only in INGREDIENTS.
        assertEquals(blocks, ModLoader.TAB_CONTENTS.get(CreativeModeTabs.FUNCTIONAL_BLOCKS).stream().map(ItemStack::getItem).toList());
        assertEquals(blocks, ModLoader.TAB_CONTENTS.get(CreativeModeTabs.REDSTONE_BLOCKS).stream().map(ItemStack::getItem).toList());
        assertEquals(List.of(FireControl.PROCESSOR.get()),
                ModLoader.TAB_CONTENTS.get(CreativeModeTabs.INGREDIENTS).stream().map(ItemStack::getItem).toList());

        // Server tick listener: a player seated in a command chair gets the battle map every 10 ticks.
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Alice"));
        player.moveTo(0.5, 65, 3.5, 180, 0);
        server.getPlayerList().placeNewPlayer(player);
        BlockPos chair = new BlockPos(0, 64, 0);
        level.setBlockAndUpdate(chair, FireControl.CHAIR.get().defaultBlockState());
        // The chair's useItemOn seats the player whatever is in hand, so an empty-handed use on
        // its centre is enough to sit down.
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(chair), Direction.UP, chair, false));
        AtomicInteger maps = new AtomicInteger();
        // Points the distributor at this player and replaces the client-thread executor with a
        // counter, so maps counts each payload handed to the client thread.
        PacketDistributor.connectedPlayer = player;
        PacketDistributor.clientPlayer = () -> player;
        PacketDistributor.clientThread = r -> maps.incrementAndGet();
        // Over ticks 1 to 19 only tick 10 is a multiple of ten, so exactly one battle map is
        // expected.
        for (int t = 1; t <= 19; t++) server.tickServer(() -> true);
        assertEquals(1, maps.get());
    }
}
