/*
 * Sends client-to-server payloads through their registered handlers on one server shared by all
 * tests, then checks the effects on placed computers and the chat messages players receive. `join`
 * places a player and also makes them `PacketDistributor.connectedPlayer`, so each `sendToServer`
 * is handled as coming from the most recently joined player. `computer` gives each new block one
 * plan point and one designated point, so that clearing or sparing them can be seen. The tests
 * cover the chair's clear, zone and ping actions, and the settings payload's reach and reset.
 */
package com.lanvizo.firecontrol.net;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity.ArcMode;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity.Zone;
import com.mojang.authlib.GameProfile;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-to-server payloads through their registered handlers: battle-map actions (J14) and computer settings (J9). */
class ServerPayloadsTest {
    static MinecraftServer server;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        Launcher.boot(Dist.DEDICATED_SERVER);
        server = new MinecraftServer();
        level = server.overworld();
    }

    static ServerPlayer join(String name, double x, double z) {
        ServerPlayer p = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name));
        p.moveTo(x, 64, z, 0, 0);
        server.getPlayerList().placeNewPlayer(p);
        // Each join replaces the sender, so the order of joins decides who sends the following
        // payloads.
        PacketDistributor.connectedPlayer = p;
        return p;
    }

    static BallisticComputerBlockEntity computer(BlockPos pos, ServerPlayer owner) {
        level.setBlockAndUpdate(pos, FireControl.COMPUTER.get().defaultBlockState());
        BallisticComputerBlockEntity be = (BallisticComputerBlockEntity) level.getBlockEntity(pos);
        if (owner != null) be.setOwner(owner);
        be.addPlanPoint(new Vec3(50, 64, 50));
        be.designate(null, new Vec3(60, 64, 60));
        return be;
    }

    static String last(ServerPlayer p) {
        // Returns the newest chat line the player received; it needs at least one message.
        return p.messages.get(p.messages.size() - 1).getString();
    }

    @Test
    void chairClearAndZonesEditOnlyEditableComputers() {
        // Bob is created without `join`, so Alice stays the sender of every payload in this test.
        ServerPlayer alice = join("Alice", 0.5, 3.5), bob = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Bob"));
        BlockPos chair = new BlockPos(0, 64, 0);
        level.setBlockAndUpdate(chair, FireControl.CHAIR.get().defaultBlockState());
        // Alice sits in the chair, so the chair actions below come from its position.
        sit(alice, chair);
        // Alice's computer is 2 blocks east of the chair, the unowned one 4 east, and Bob's 2
        // west, all within the chair's reach.
        BallisticComputerBlockEntity mine = computer(chair.east(2), alice), open = computer(chair.east(4), null),
                bobs = computer(chair.west(2), bob);
        Zone bobZone = Zone.of(new Vec3(0, 0, 0), new Vec3(40, 0, 40));
        bobs.addZone(bobZone);

        PacketDistributor.sendToServer(ChairActionPayload.of(ChairActionPayload.CLEAR));
        for (BallisticComputerBlockEntity c : List.of(mine, open)) {
            assertTrue(c.plan().isEmpty());
            assertNull(c.designatedPoint());
        }
        // Two computers are cleared, Alice's and the unowned one; Bob's is skipped.
        assertEquals("Cleared on 2 computers", last(alice));

        // The corners (20, 20) and (10, 30) are normalised into a zone covering x 10 to 20 and z
        // 20 to 30, with y dropped.
        PacketDistributor.sendToServer(new ChairActionPayload(ChairActionPayload.ZONE_ADD, "", new Vec3(20, 64, 20), new Vec3(10, 64, 30)));
        assertEquals(List.of(new Zone(10, 20, 20, 30)), mine.zones());
        assertEquals(mine.zones(), open.zones());
        assertEquals("No-fire zone added", last(alice));
        int said = alice.messages.size();
        // Outside the zone (though inside Bob's): nothing goes and nothing is said.
        PacketDistributor.sendToServer(new ChairActionPayload(ChairActionPayload.ZONE_REMOVE, "", new Vec3(5, 64, 25)));
        assertEquals(1, open.zones().size());
        assertEquals(said, alice.messages.size());
        // Point (15, 25) lies inside the added zone, so each editable computer drops it.
        PacketDistributor.sendToServer(new ChairActionPayload(ChairActionPayload.ZONE_REMOVE, "", new Vec3(15, 64, 25)));
        assertTrue(mine.zones().isEmpty() && open.zones().isEmpty(), "every editable computer drops the zone");
        assertEquals("No-fire zone removed", last(alice));

        // Bob's computer within reach of the chair is left as it was.
        assertEquals(List.of(new Vec3(50, 64, 50)), bobs.plan());
        assertEquals(new Vec3(60, 64, 60), bobs.designatedPoint());
        assertEquals(List.of(bobZone), bobs.zones());
    }

    @Test
    void pingTellsAFriendSeatedOnAShipTheDistanceInTheWorld() {
        // Ben joins first, so Ana, joining later, becomes the sender of the ping.
        ServerPlayer ben = join("Ben", 40.5, -59.5);
        BlockPos deck = new BlockPos(40, 64, -60);
        level.setBlockAndUpdate(deck, Blocks.SPRUCE_PLANKS.defaultBlockState());
        level.setBlockAndUpdate(deck.above(), FireControl.CHAIR.get().defaultBlockState());
        // The deck and chair are assembled into a sub-level. The chair then sits at plot
        // coordinates, so the loop scans the plot's box to find it and seat Ben there.
        var bb = SubLevelAssemblyHelper.assembleBlocks(level, deck, List.of(deck, deck.above()),
                new BoundingBox3i(39, 63, -61, 41, 66, -59)).getPlot().getBoundingBox();
        for (BlockPos p : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ()))
            if (level.getBlockState(p).is(FireControl.CHAIR.get())) sit(ben, p.immutable());
        ServerPlayer ana = join("Ana", 0.5, -39.5);
        level.setBlockAndUpdate(new BlockPos(0, 64, -40), FireControl.CHAIR.get().defaultBlockState());
        sit(ana, new BlockPos(0, 64, -40));
        FTBTeamsAPI.api().getManager().createTeam("Crew", ana.getUUID(), ben.getUUID());
        server.tickServer(() -> true);
        // The ping at (40.5, -20.5) is about 39 blocks along z from Ben's place in the world. That
        // only holds if his distance is measured from where the ship sits in the world, not from
        // its plot coordinates.
        PacketDistributor.sendToServer(new ChairActionPayload(ChairActionPayload.PING, "", new Vec3(40.5, 64, -20.5)));
        String said = last(ben);
        assertTrue(said.startsWith("Ana pinged 40, -20 ("), said);
        // The regex keeps the number before " m)", and the assertion allows a difference of 1.
        assertEquals(39, Integer.parseInt(said.replaceAll(".*\\((\\d+) m\\)", "$1")), 1, said);
    }

    static void sit(ServerPlayer p, BlockPos chair) {
        // Sitting means right-clicking the chair's top face with an empty main hand.
        p.gameMode.useItemOn(p, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(chair), Direction.UP, chair, false));
    }

    @Test
    void settingsIgnoreFarPlayersAndResetOnlyResetsStats() {
        BlockPos pos = new BlockPos(0, 64, 100);
        // Carol stands at z 112.5, 12 blocks from the computer's centre at z 100.5.
        ServerPlayer carol = join("Carol", 0.5, 112.5);
        BallisticComputerBlockEntity be = computer(pos, carol);
        be.recordShot(true, "a", 1, 0);
        // The two payloads differ only in their last flag. With it false and Carol too far away,
        // nothing may change.
        PacketDistributor.sendToServer(new ComputerSettingsPayload(pos, 2, 1, 2, 5, true, BlockPos.ZERO, 0, "Bob", 1, 1, true, "X", false));
        assertEquals(ArcMode.AUTO, be.arcMode(), "12 blocks away is out of reach");

        // At z 108.5, Carol is 8 blocks away and within reach.
        carol.moveTo(0.5, 64, 108.5, 0, 0);
        PacketDistributor.sendToServer(new ComputerSettingsPayload(pos, 2, 1, 2, 5, true, BlockPos.ZERO, 0, "Bob", 1, 1, true, "X", true));
        // With the last flag true, the earlier recorded shot and the log are cleared, but arc,
        // spread and friends stay at their defaults even though the payload carries other values.
        assertEquals(0, be.shots() + be.hits());
        assertTrue(be.log().isEmpty());
        assertEquals(ArcMode.AUTO, be.arcMode());
        assertEquals(0, be.spread());
        assertTrue(be.friends().isEmpty());
    }
}
