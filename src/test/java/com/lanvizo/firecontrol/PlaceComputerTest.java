/*
 * Places a ballistic computer the way a player does, by using its item on the top face of a stone
 * block. The test then checks that placement recorded the player as owner and that the light level
 * starts idle. After a fresh firing report, the server ticker must switch ACTIVE on and raise the
 * light. Once that report has aged, the ticker must switch ACTIVE off again.
 */
package com.lanvizo.firecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.lanvizo.firecontrol.block.BallisticComputerBlock;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.control.FireReport;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

/** J4: a player places a computer with its item; the placer owns it and its server ticker drives the ACTIVE lamp. */
class PlaceComputerTest {
    @Test
    void placedComputerIsOwnedAndTicks() {
        Launcher.boot(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Alice"));
        player.moveTo(0.5, 65, 3.5, 180, 0);
        server.getPlayerList().placeNewPlayer(player);
        // The placed block lands next to the clicked face, so clicking UP on floor puts the
        // computer at pos, one block higher.
        BlockPos floor = new BlockPos(0, 63, 0), pos = floor.above();
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        ItemStack stack = new ItemStack(FireControl.COMPUTER_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));

        BallisticComputerBlockEntity be = (BallisticComputerBlockEntity) level.getBlockEntity(pos);
        assertEquals(player.getUUID(), be.owner());
        // An idle computer emits light level 4, and after the report it must emit 9.
        assertEquals(4, level.getBlockState(pos).getLightEmission());
        // The report is stamped with the current game time, which later ticks compare against when
        // the report ages.
        be.report(FireReport.simple(FireReport.Status.FIRING, level.getGameTime()));
        for (int t = 0; t < 10; t++) server.tickServer(() -> true);
        BlockState lit = level.getBlockState(pos);
        assertTrue(lit.getValue(BallisticComputerBlock.ACTIVE));
        assertEquals(9, lit.getLightEmission());
        // After sixty ticks in total since the report, the lamp must be off again.
        for (int t = 0; t < 50; t++) server.tickServer(() -> true);
        assertFalse(level.getBlockState(pos).getValue(BallisticComputerBlock.ACTIVE), "a stale report fades to idle");
    }
}
