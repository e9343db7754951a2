/*
 * Runs a scripted demonstration in a singleplayer world, driven by a tick counter advanced once
 * per client tick. The onTick handler either acts on the client directly (screens, camera, optic
 * controls, screenshots) or hands a task to the integrated server's thread with server.execute.
 * Static fields carry state between the two threads and between ticks. setUp fills origin,
 * computerPlot, shipId and blazeKey at tick 40, and the later scripted ticks read them, so the
 * tick numbers fix the order in which everything runs. Showcase mode follows its own script, which
 * hangs off base.
 */
package com.lanvizo.firecontrol.client;

import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.chair.CommandChairs;
import com.lanvizo.firecontrol.control.BatteryBoard;
import com.lanvizo.firecontrol.net.ChairActionPayload;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.companion.SubLevelAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Scripted client-side run in a singleplayer world: assembles a small vehicle,
 * seats the player in its chair, and captures screenshots of the client screens.
 * Enabled with -Dfirecontrol.visualtest=true, or -Dfirecontrol.showcase=true for
 * the screenshot showcase.
 */
@EventBusSubscriber(modid = "firecontrol", value = Dist.CLIENT)
public final class VisualSelfTest {
    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case.
     */
    private static final boolean SHOWCASE = Boolean.getBoolean("firecontrol.showcase");
    /**
     * Showcase mode also switches the test on, so either property alone enables the tick handler.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("firecontrol.visualtest") || SHOWCASE;

    private VisualSelfTest() {
    }

    /**
     * Starts at -1 so the first tick that passes onTick's guard becomes 0. Ticks before a world
     * and integrated server exist are never counted.
     */
    private static int t = -1;
    /**
     * Written on the server thread by setUp and read on the client thread by around() when
     * building packets, hence volatile. It stays at ZERO until setUp runs.
     */
    private static volatile BlockPos origin = BlockPos.ZERO;

    /**
     * Position of the computer after assembly has moved it into the vehicle's plot, which the
     * computer screens at ticks 300 and 318 open. It stays ZERO if the scan in setUp finds no
     * computer.
     */
    private static volatile BlockPos computerPlot = BlockPos.ZERO;
    /**
     * Null until setUp assembles the vehicle; refresh and damage do nothing while it is null.
     */
    private static volatile java.util.UUID shipId;
    /**
     * Contact key of the spawned blaze, in the form "ent:" plus its UUID. It is sent with
     * MARK_CONTACT and printed by report for comparison.
     */
    private static volatile String blazeKey = "";
    // A foreign battery that claims the test vehicle on every refresh.
    private static final String STRANGER = BatteryBoard.battery(
            java.util.UUID.randomUUID(), "visual", "enemy-gun");

    /** A point at the test origin's height, offset horizontally from it. */
    private static Vec3 around(double dx, double dz) {
        // Example: with origin at (100, 64, 200), around(8.5, 40.5) gives (108.5, 64, 240.5).
        return new Vec3(origin.getX() + dx, origin.getY(), origin.getZ() + dz);
    }

    /** Gives every computer linked to the chair a sample arcing path toward the
     *  blaze, and has the foreign battery claim the vehicle. Server-side. */
    private static void refresh(MinecraftServer server) {
        // Runs on the server thread every ten ticks from tick 70 and is harmless until the player
        // is seated and the vehicle exists.
        ServerPlayer p = player(server);
        BlockPos chair = CommandChairs.chairOf(p);
        if (chair == null || shipId == null) return;
        // One game time stamps both the paths and the claim of this refresh.
        long now = p.serverLevel().getGameTime();
        for (BallisticComputerBlockEntity c : CommandChairs.computers(p.serverLevel(), chair)) {
            // Each path starts one block above the computer's centre.
            Vec3 from = c.worldCenter().add(0, 1, 0);
            // Ends at the blaze's spawn point: setUp places it 10 above origin, at the same 8.5
            // and 40.5 offsets.
            Vec3 to = around(8.5, 40.5).add(0, 10, 0);
            List<Vec3> path = new ArrayList<>();
            // Produces 25 points for f from 0 to 1. Each point lies on the straight line from
            // start to end and is raised by 12·sin(πf), so the rise is 0 at both ends and 12
            // blocks at i = 12.
            for (int i = 0; i <= 24; i++) {
                double f = i / 24.0;
                path.add(from.lerp(to, f).add(0, Math.sin(f * Math.PI) * 12, 0));
            }
            c.setPath(path, now);
        }
        // Claims the vehicle under the key "ship:" plus its UUID.
        BatteryBoard.claim(STRANGER, "enemy-gun", "ship:" + shipId, now);
    }

    /** Removes the barrel from the vehicle and records sample shots and a kill
     *  on its computer. */
    private static void damage(MinecraftServer server) {
        ServerPlayer p = player(server);
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        // Looks the vehicle up again by id each time rather than holding a reference to it.
        SubLevelAccess ship =
                shipId == null ? null : com.lanvizo.firecontrol.ship.Ships.byId(level, shipId);
        // Stops if setUp failed or the lookup gives anything other than a server-side sub-level.
        if (!(ship instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel s)) return;
        dev.ryanhcode.sable.companion.math.BoundingBox3ic bb = s.getPlot().getBoundingBox();
        // Walks every position of the plot's bounding box. Any barrel in it is removed, and any
        // ballistic computer found gets the sample records.
        for (BlockPos q : BlockPos.betweenClosed(
                bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ())) {
            if (level.getBlockState(q).is(net.minecraft.world.level.block.Blocks.BARREL)) {
                level.removeBlock(q, false);
            } else if (level.getBlockEntity(q) instanceof BallisticComputerBlockEntity c) {
                // The three shots and the kill all carry the same game time.
                long now = level.getGameTime();
                c.recordShot(true, "Blaze", 1.2, now);
                c.recordShot(false, "Blaze", 6.5, now);
                c.recordShot(true, "Practice drone", 0.4, now);
                c.recordKill("Practice drone", now);
            }
        }
    }

    /** Screenshot mode: places a sample station in a cleared field and moves the
     *  player around it, taking a screenshot from each side and up close. */
    private static void showcase(Minecraft mc, MinecraftServer server) {
        // Each camera move is followed 14 or 15 ticks later by its screenshot, which leaves the
        // teleport time to show on screen before capture.
        switch (t) {
            case 20 -> server.execute(() -> {
                ServerPlayer p = player(server);
                // The station is built 70 blocks toward -z from the player. Yaw 180 faces -z,
                // toward the station site.
                base = p.blockPosition().offset(0, 0, -70);
                p.teleportTo(p.serverLevel(), base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 180f, 20f);
            });
            // Reads base, which the task queued at tick 20 has already set.
            case 50 -> server.execute(() -> {
                net.minecraft.server.level.ServerLevel level = player(server).serverLevel();
                // Noon, for even lighting in every shot.
                level.setDayTime(6000);
                BlockPos o = base;
                // Clears a box 17 wide (x -8..8), 6 high and 15 deep (z -12..2) around the build
                // site, leaving room for the station and the camera positions.
                for (BlockPos q : BlockPos.betweenClosed(o.offset(-8, 0, -12), o.offset(8, 5, 2)))
                    level.setBlockAndUpdate(q, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                net.minecraft.world.level.block.state.properties.DirectionProperty facing =
                        net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING;
                // Two computers side by side, identical except that the second has ACTIVE set, so
                // both appearances show in one shot.
                level.setBlockAndUpdate(o.offset(-4, 0, -5), com.lanvizo.firecontrol.FireControl.COMPUTER.get()
                        .defaultBlockState().setValue(facing, Direction.SOUTH));
                level.setBlockAndUpdate(o.offset(-2, 0, -5), com.lanvizo.firecontrol.FireControl.COMPUTER.get()
                        .defaultBlockState().setValue(facing, Direction.SOUTH)
                        .setValue(com.lanvizo.firecontrol.block.BallisticComputerBlock.ACTIVE, true));
                // The chair faces +z, toward the front camera position at z + 1.5.
                level.setBlockAndUpdate(o.offset(0, 0, -5), com.lanvizo.firecontrol.FireControl.CHAIR.get()
                        .defaultBlockState().setValue(com.lanvizo.firecontrol.chair.CommandChairBlock.FACING, Direction.SOUTH));
                // Camera optics in three orientations, each mounted on stone bricks.
                level.setBlockAndUpdate(o.offset(2, 0, -6), net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState());
                // This brick sits directly behind the south-facing camera at (2, 1, -5), with a
                // second brick under it.
                level.setBlockAndUpdate(o.offset(2, 1, -6), net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState());
                level.setBlockAndUpdate(o.offset(2, 1, -5), com.lanvizo.firecontrol.FireControl.CAMERA.get()
                        .defaultBlockState().setValue(net.minecraft.world.level.block.DirectionalBlock.FACING,
                                Direction.SOUTH));
                level.setBlockAndUpdate(o.offset(4, 0, -5), net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState());
                // This camera points up from the top of the brick below it.
                level.setBlockAndUpdate(o.offset(4, 1, -5), com.lanvizo.firecontrol.FireControl.CAMERA.get()
                        .defaultBlockState().setValue(net.minecraft.world.level.block.DirectionalBlock.FACING,
                                Direction.UP));
                level.setBlockAndUpdate(o.offset(5, 0, -5), net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState());
                // This camera points east, with its back against the brick at (5, 0, -5).
                level.setBlockAndUpdate(o.offset(6, 0, -5), com.lanvizo.firecontrol.FireControl.CAMERA.get()
                        .defaultBlockState().setValue(net.minecraft.world.level.block.DirectionalBlock.FACING,
                                Direction.EAST));
            });
            // The front view stands 1.5 blocks on the +z side of base and looks toward -z across
            // the station.
            case 70 -> view(server, 0.5, 1.6, 1.5, 180f, 22f);
            case 85 -> shot(mc, "show_front");
            // From the -x side looking toward +x, then from the +x side looking toward -x.
            case 86 -> view(server, -7.5, 2.5, -1.0, 232f, 28f);
            case 100 -> shot(mc, "show_left");
            case 101 -> view(server, 8.5, 2.5, -1.0, 128f, 28f);
            case 115 -> shot(mc, "show_right");
            // The back view stands beyond the station's -z side, with yaw 0 looking toward +z.
            case 116 -> view(server, -1.0, 3.0, -10.5, 0f, 30f);
            case 130 -> shot(mc, "show_back");
            case 131 -> view(server, -2.5, 1.3, -2.6, 180f, 25f);
            case 145 -> shot(mc, "show_close_computer");
            case 146 -> view(server, 0.5, 1.6, -2.4, 180f, 30f);
            case 160 -> shot(mc, "show_close_chair");
            case 161 -> view(server, 3.5, 1.8, -2.6, 180f, 20f);
            case 175 -> shot(mc, "show_close_optics");
            // Closes the client after the last screenshot.
            case 185 -> mc.stop();
        }
    }

    /**
     * Positions are offsets from base, so base must already be set when the task runs; the first
     * call is at tick 70, well after tick 20.
     */
    private static void view(MinecraftServer server, double dx, double dy, double dz, float yaw, float pitch) {
        server.execute(() -> {
            ServerPlayer p = player(server);
            p.teleportTo(p.serverLevel(), base.getX() + dx, base.getY() + dy, base.getZ() + dz, yaw, pitch);
        });
    }

    /**
     * Null until showcase tick 20; written on the server thread and read there again by later
     * tasks.
     */
    private static volatile BlockPos base;

    /**
     * Takes the first entry of the player list, which is the local player in singleplayer. The
     * call fails if the list is empty.
     */
    private static ServerPlayer player(MinecraftServer server) {
        return server.getPlayerList().getPlayers().get(0);
    }

    private static void setUp(MinecraftServer server) {
        ServerPlayer p = player(server);
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        // Survival mode, so the screenshots show the normal survival HUD.
        p.setGameMode(GameType.SURVIVAL);
        level.setDayTime(6000);
        // The local variable shadows the field, and the next line publishes it for the client
        // thread.
        BlockPos origin = p.blockPosition();
        VisualSelfTest.origin = origin;
        // A small deck: chair on it, an optic behind it, a computer beside it.
        BlockPos deck = origin.offset(0, 1, 4);
        // Collects every block the vehicle should contain: the 25 deck planks, then the chair, the
        // optic with its support, the computer and the barrel, 30 positions in all.
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) {
                level.setBlockAndUpdate(deck.offset(x, 0, z),
                        net.minecraft.world.level.block.Blocks.SPRUCE_PLANKS.defaultBlockState());
                blocks.add(deck.offset(x, 0, z));
            }
        BlockPos chair = deck.above();
        // The optic stands on a plank above the deck's +z edge, two blocks above the deck.
        BlockPos optic = deck.offset(0, 2, 2);
        BlockPos computer = deck.offset(2, 1, 0);
        level.setBlockAndUpdate(chair, com.lanvizo.firecontrol.FireControl.CHAIR.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, Direction.NORTH));
        level.setBlockAndUpdate(optic.below(), net.minecraft.world.level.block.Blocks.SPRUCE_PLANKS.defaultBlockState());
        level.setBlockAndUpdate(optic, com.lanvizo.firecontrol.FireControl.CAMERA.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.DirectionalBlock.FACING, Direction.SOUTH));
        level.setBlockAndUpdate(computer, com.lanvizo.firecontrol.FireControl.COMPUTER.get().defaultBlockState());
        // A barrel on the deck; damage() removes it later.
        BlockPos barrel = deck.offset(-2, 1, 0);
        level.setBlockAndUpdate(barrel, net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState());
        blocks.addAll(List.of(chair, optic.below(), optic, computer, barrel));
        // The owner is set before assembly moves the computer into the plot.
        if (level.getBlockEntity(computer) instanceof BallisticComputerBlockEntity be) be.setOwner(p);
        // The bounding box runs from -3 to +3 on x and z and from -1 to +3 on y around the deck.
        // That covers the 5×5 deck and the optic at deck height + 2.
        dev.ryanhcode.sable.sublevel.ServerSubLevel ship =
                dev.ryanhcode.sable.api.SubLevelAssemblyHelper.assembleBlocks(
                        level, deck, blocks,
                        new dev.ryanhcode.sable.companion.math.BoundingBox3i(
                                deck.getX() - 3, deck.getY() - 1, deck.getZ() - 3,
                                deck.getX() + 3, deck.getY() + 3, deck.getZ() + 3));
        // On failure shipId stays null, so refresh and damage skip every later call.
        if (ship == null) {
            log("FAIL: vehicle did not assemble");
            return;
        }
        // Find the chair and the computer in the assembled vehicle's plot.
        BlockPos chairPlot = null;
        dev.ryanhcode.sable.companion.math.BoundingBox3ic bb = ship.getPlot().getBoundingBox();
        for (BlockPos pp : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(),
                bb.maxX(), bb.maxY(), bb.maxZ())) {
            if (level.getBlockState(pp).is(com.lanvizo.firecontrol.FireControl.CHAIR.get())) chairPlot = pp.immutable();
            if (level.getBlockState(pp).is(com.lanvizo.firecontrol.FireControl.COMPUTER.get())) computerPlot = pp.immutable();
        }
        // Targets: a hovering blaze, a husk on the ground and a practice drone.
        net.minecraft.world.entity.monster.Blaze blaze =
                net.minecraft.world.entity.EntityType.BLAZE.create(level);
        // This is the point refresh's paths end at.
        blaze.moveTo(origin.getX() + 8.5, origin.getY() + 10, origin.getZ() + 40.5, 0, 0);
        // No AI, no gravity and persistence keep the blaze hovering in place for the whole run.
        blaze.setNoAi(true);
        blaze.setNoGravity(true);
        blaze.setPersistenceRequired();
        level.addFreshEntity(blaze);
        // Set here, on the server thread, before tick 162 reads it on the client.
        blazeKey = "ent:" + blaze.getUUID();
        net.minecraft.world.entity.monster.Husk husk =
                net.minecraft.world.entity.EntityType.HUSK.create(level);
        husk.moveTo(origin.getX() - 12.5, origin.getY(), origin.getZ() + 28.5, 0, 0);
        husk.setNoAi(true);
        husk.setPersistenceRequired();
        level.addFreshEntity(husk);
        com.lanvizo.firecontrol.practice.PracticeDrone drone =
                com.lanvizo.firecontrol.FireControl.PRACTICE_DRONE.get().create(level);
        // The drone is launched 30 blocks toward +z and 2 above origin.
        drone.launch(Vec3.atCenterOf(origin.offset(0, 2, 30)), false, p);
        level.addFreshEntity(drone);
        // Recorded only after assembly has succeeded and the targets are placed.
        shipId = ship.getUniqueId();
        // A small block of furnaces further out.
        for (int i = 0; i < 16; i++)
            level.setBlockAndUpdate(origin.offset(20 + i % 4, i / 8, 70 + i / 4 % 2),
                    net.minecraft.world.level.block.Blocks.FURNACE.defaultBlockState());
        // Sit in the chair, as a player does.
        if (chairPlot != null) SeatBlock.sitDown(level, chairPlot, p);
        // Logs what the player is riding, so a failed seating shows up in the log.
        log("vehicle " + ship.getUniqueId() + " built, chair " + chairPlot
                + ", player riding " + p.getVehicle());
    }

    /**
     * Called once at tick 350 on the server thread.
     */
    private static void report(MinecraftServer server) {
        ServerPlayer p = player(server);
        BlockPos chair = CommandChairs.chairOf(p);
        // Logs a failure when the chair lookup finds no chair for the player.
        if (chair == null) {
            log("FAIL: player no longer in the chair");
            return;
        }
        // Prints each linked computer's designated key beside blazeKey, which shows whether the
        // MARK_CONTACT sent at tick 162 took effect.
        for (BallisticComputerBlockEntity c : CommandChairs.computers(p.serverLevel(), chair))
            log("computer: designated " + c.designatedKey() + " (blaze " + blazeKey + ")"
                    + ", contacts " + c.allContacts().size());
    }

    /**
     * Every message gets the same prefix, so one log search finds the whole run.
     */
    static void log(String msg) {
        com.lanvizo.firecontrol.FireControl.LOGGER.info("[FireControl/visual] {}", msg);
    }

    private static void shot(Minecraft mc, String name) {
        // Saves under the game directory with a "firecontrol_" prefix and logs the message the
        // capture reports.
        Screenshot.grab(mc.gameDirectory, "firecontrol_" + name + ".png", mc.getMainRenderTarget(),
                msg -> log(msg.getString()));
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // All five conditions must hold for the tick to count, so t stays put while loading or
        // outside singleplayer.
        if (!ENABLED || mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        t++;
        MinecraftServer server = mc.getSingleplayerServer();

        // Showcase mode replaces the whole test script.
        if (SHOWCASE) { showcase(mc, server); return; }
        // Every ten ticks after setup, refresh the computers' path and the foreign claim.
        if (t > 60 && t % 10 == 0) server.execute(() -> refresh(server));

        switch (t) {
            case 40 -> server.execute(() -> setUp(server));
            // Checked sixty ticks after setup, leaving time for sitDown to take effect on the
            // client.
            case 100 -> log("seated in chair: " + ChairControls.seated());
            case 102 -> shot(mc, "01_seated_hint");
            case 103 -> mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            case 110 -> shot(mc, "01b_chair_third_person");
            case 112 -> mc.options.setCameraType(CameraType.FIRST_PERSON);
            // The map is opened before damage at 150, so the capture at 160 shows the vehicle
            // after its barrel is removed.
            case 115 -> mc.setScreen(new BattleMapScreen());
            // Damage the vehicle, then capture the battle map.
            case 150 -> server.execute(() -> damage(server));
            case 160 -> shot(mc, "02_battle_map");
            case 162 -> PacketDistributor.sendToServer(
                    new ChairActionPayload(ChairActionPayload.MARK_CONTACT, blazeKey, Vec3.ZERO));
            // Plan points and the zone corners are offsets from origin, read on this client
            // thread.
            case 166 -> PacketDistributor.sendToServer(new ChairActionPayload(ChairActionPayload.PLAN_ADD, "", around(-30, 60)));
            case 168 -> PacketDistributor.sendToServer(new ChairActionPayload(ChairActionPayload.PLAN_ADD, "", around(-10, 75)));
            // Tab 2 is captured first, then tab 1.
            case 170 -> PacketDistributor.sendToServer(
                    new ChairActionPayload(ChairActionPayload.ZONE_ADD, "", around(10, 55), around(40, 85)));
            case 172 -> PacketDistributor.sendToServer(new ChairActionPayload(ChairActionPayload.PING, "", around(-40, 20)));
            case 185 -> shot(mc, "03_map_marked_plan_zone_ping");
            case 186 -> { log("map data: " + BattleMapScreen.summary()
                    + " | hud " + ChairHud.summary()); }
            // Close the map and capture the HUD.
            case 190 -> mc.setScreen(null);
            case 205 -> shot(mc, "06_hud_radar_arcs");
            // The optic is requested from the server. The client state is logged 25 ticks later,
            // before the first optic screenshot.
            case 210 -> PacketDistributor.sendToServer(ChairActionPayload.of(ChairActionPayload.OPTIC));
            case 235 -> {
                CameraView.View v = CameraView.view(1f);
                log("optic active: " + CameraView.active() + ", view "
                        + (v == null ? "none" : v.pos() + " yaw " + v.angles().yaw()
                        + " pitch " + v.angles().pitch() + " roll " + v.angles().roll()));
            }
            case 236 -> shot(mc, "04_optic");
            case 240 -> {
                // One zoom step and a turn, then a screenshot 18 ticks later.
                CameraView.scroll(1);
                CameraView.turn(-60, -30);
            }
            case 258 -> shot(mc, "05_optic_zoomed");
            // Gunner view and the next vision mode.
            case 260 -> {
                CameraView.toggleGunner();
                CameraView.cycleVision();
            }
            case 275 -> shot(mc, "07_optic_gunner_night");
            case 276 -> CameraView.cycleVision();
            case 290 -> {
                log("thermal " + CameraView.thermal() + ", gunner " + CameraView.gunner()
                        + ", night vision effect " + mc.player.hasEffect(MobEffects.NIGHT_VISION));
                shot(mc, "08_optic_thermal");
            }
            // Closing the optic is followed four ticks later by a second night-vision check, which
            // can be compared with the one at 290.
            case 292 -> CameraView.close();
            case 296 -> log("after optic: night vision effect " + mc.player.hasEffect(MobEffects.NIGHT_VISION));
            // The computer's own screens: stats first, then the targets.
            case 300 -> mc.setScreen(new BallisticComputerScreen(computerPlot, 2));
            case 315 -> shot(mc, "09_computer_stats");
            case 318 -> mc.setScreen(new BallisticComputerScreen(computerPlot, 1));
            case 330 -> shot(mc, "09b_computer_targets");
            case 332 -> mc.setScreen(null);
            // With every screen closed, this shot shows the HUD after the damage from tick 150.
            case 345 -> shot(mc, "10_hud_damage");
            case 346 -> log("hud: " + ChairHud.summary());
            case 350 -> server.execute(() -> report(server));
            // Closes the client twenty ticks after the final report is queued.
            case 370 -> mc.stop();
        }
    }
}
