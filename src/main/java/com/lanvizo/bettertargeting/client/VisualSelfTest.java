/*
 * Drives a scripted client run, keyed to a tick counter, that builds a scene on the integrated
 * server, steps the client through screens and camera states, saves screenshots and then stops the
 * game. On each client tick, onTick advances t and hands off to one of three schedules: the
 * showcase set, the Ponder walkthrough or the main vehicle run. Work that touches the world is
 * queued onto the server thread with server.execute, while screens, camera views and screenshots
 * run on the client thread. The volatile fields carry positions, the vehicle id and the blaze key
 * from the server-side setup to later client steps. Later steps depend on earlier ones; refresh
 * and damage, for example, need the shipId set by setUp.
 */
package com.lanvizo.bettertargeting.client;

import com.lanvizo.bettertargeting.BetterTargeting;
import com.lanvizo.bettertargeting.block.BallisticComputerBlockEntity;
import com.lanvizo.bettertargeting.net.ChairActionPayload;

import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Dev-only client driver: run with -Dcreatebettertargeting.visualtest=true to sit the
 * player in a real sable vehicle and walk through every targeting screen and the optic
 * view, taking screenshots along the way. Inert otherwise.
 */
@EventBusSubscriber(modid = "createbettertargeting", value = Dist.CLIENT)
public final class VisualSelfTest {
    private static final boolean SHOWCASE = Boolean.getBoolean("createbettertargeting.showcase");
    private static final boolean PONDER = Boolean.getBoolean("createbettertargeting.ponder");
    /**
     * The run is on when any of the three properties is set; the two extra ones only choose which
     * schedule onTick follows.
     */
    private static final boolean ENABLED = Boolean.getBoolean("createbettertargeting.visualtest")
            || SHOWCASE || PONDER;
    /**
     * Starts at -1 so the first counted tick is 0, and every schedule below keys on its value.
     */
    private static int t = -1;

    private VisualSelfTest() {}

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Ticks without a player, a level or an integrated server are not counted, so the schedule
        // starts only once a singleplayer world is loaded.
        if (!ENABLED || mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) {
            return;
        }
        t++;
        MinecraftServer server = mc.getSingleplayerServer();

        // SHOWCASE is checked first, so it wins when both it and PONDER are set, and either one
        // replaces the main run below.
        if (SHOWCASE) {
            showcase(mc, server);
            return;
        }
        if (PONDER) {
            ponder(mc);
            return;
        }

        // Re-apply the computer flight paths and the foreign battery claim every half-second
        if (t > 60 && t % 10 == 0) {
            // Ten client ticks is half a second at 20 ticks per second, so the first refresh comes
            // at t = 70. refresh itself returns until setUp has built the vehicle and seated the
            // player.
            server.execute(() -> refresh(server));
        }
        // Each case fires once, on the tick equal to its label. The gap of a dozen or so ticks
        // between a change and its shot lets the client render the new state before the
        // screenshot.
        switch (t) {
            // Server: assemble a real vehicle around the player and sit them in it
            case 40 -> server.execute(() -> setUp(server));
            // Nothing here asserts; log lines like this one are how a run reports its state.
            case 100 -> log("seated in chair: " + ChairControls.seated());
            case 102 -> shot(mc, "01_seated_hint");
            // Look at the chair while seated (third person)
            case 103 -> mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            case 110 -> shot(mc, "01b_chair_third_person");
            case 112 -> mc.options.setCameraType(CameraType.FIRST_PERSON);
            case 115 -> mc.setScreen(new BattleMapScreen());
            // Remove the deck barrel and record sample shots on the computer
            case 150 -> server.execute(() -> damage(server));
            case 160 -> shot(mc, "02_battle_map");
            // Map actions: mark the blaze, two plan points, a zone, then a ping
            case 162 -> PacketDistributor.sendToServer(new ChairActionPayload(2, blazeKey, Vec3.ZERO));
            // around measures from the origin saved by setUp. For example, around(-30, 60) is 30
            // blocks toward -X and 60 toward +Z of the player's starting block, at the same
            // height.
            case 166 -> PacketDistributor.sendToServer(new ChairActionPayload(5, "", around(-30, 60)));
            case 168 -> PacketDistributor.sendToServer(new ChairActionPayload(5, "", around(-10, 75)));
            case 170 -> PacketDistributor.sendToServer(new ChairActionPayload(6, "", around(10, 55), around(40, 85)));
            case 172 -> PacketDistributor.sendToServer(new ChairActionPayload(8, "", around(-40, 20)));
            case 185 -> shot(mc, "03_map_marked_plan_zone_ping");
            case 186 -> log("map data: " + BattleMapScreen.summary() + " | hud " + ChairHud.summary());
            case 190 -> mc.setScreen(null);
            // HUD with the radar and the computers' arcs
            case 205 -> shot(mc, "06_hud_radar_arcs");
            // Open the optic through the chair payload
            case 210 -> PacketDistributor.sendToServer(ChairActionPayload.of(0));
            // The null check covers the case where the optic request sent at 210 has not produced
            // a view by now.
            case 235 -> {
                var v = CameraView.view(1.0f);
                log("optic active: " + CameraView.active() + ", view " + (v == null
                        ? "none" : v.pos() + " yaw " + v.angles().yaw() + " pitch " + v.angles().pitch()
                        + " roll " + v.angles().roll()));
            }
            case 236 -> shot(mc, "04_optic");
            // Zoom in and turn the view with scroll + mouse
            case 240 -> {
                CameraView.scroll(1.0);
                CameraView.turn(-60, -30);
            }
            case 258 -> shot(mc, "05_optic_zoomed");
            // Gunner view plus night vision
            case 260 -> {
                CameraView.toggleGunner();
                CameraView.cycleVision();
            }
            case 275 -> shot(mc, "07_optic_gunner_night");
            // A second cycle moves the vision mode on from the one set at 260. The log at 290 then
            // records the thermal and gunner flags and whether the player has the night vision
            // effect.
            case 276 -> CameraView.cycleVision();
            case 290 -> {
                log("thermal " + CameraView.thermal() + ", gunner " + CameraView.gunner()
                        + ", night vision effect " + mc.player.hasEffect(MobEffects.NIGHT_VISION));
                shot(mc, "08_optic_thermal");
            }
            // Closing the optic before 296 lets that log show the night vision state once the
            // optic is gone.
            case 292 -> CameraView.close();
            case 296 -> log("after optic: night vision effect "
                    + mc.player.hasEffect(MobEffects.NIGHT_VISION));
            // Computer stats tab
            case 300 -> mc.setScreen(new BallisticComputerScreen(computerPlot, 2));
            case 315 -> shot(mc, "09_computer_stats");
            // Computer targets tab
            case 318 -> mc.setScreen(new BallisticComputerScreen(computerPlot, 1));
            case 330 -> shot(mc, "09b_computer_targets");
            case 332 -> mc.setScreen(null);
            // HUD after the barrel was removed from the vehicle
            case 345 -> shot(mc, "10_hud_damage");
            case 346 -> log("hud: " + ChairHud.summary());
            // Queued on the server thread because it reads the player's seat and the computers'
            // block entities.
            case 350 -> server.execute(() -> report(server));
            case 370 -> mc.stop();
            default -> {}
        }
    }

    /**
     * Player's block position when setUp ran; around and refresh measure from it.
     */
    private static volatile BlockPos origin = BlockPos.ZERO;
    // Plot position of the ballistic computer
    private static volatile BlockPos computerPlot = BlockPos.ZERO;
    /**
     * Id of the assembled vehicle, null until setUp succeeds; refresh and damage return early
     * while it is null.
     */
    private static volatile java.util.UUID shipId = null;
    /**
     * Built once per run from a random UUID, so each run claims under a fresh battery id.
     */
    private static final String STRANGER = com.lanvizo.bettertargeting.control.BatteryBoard.battery(
            java.util.UUID.randomUUID(), "visual", "enemy-gun");
    /**
     * Key of the spawned blaze in the form ent:<uuid>. It is sent in the mark action and compared
     * with each computer's designated key in report.
     */
    private static volatile String blazeKey = "";
    /**
     * Showcase anchor, set on the server thread at t = 20 and read by the build at 50 and by view;
     * it is null until then.
     */
    private static volatile BlockPos base;

    /**
     * Offsets are horizontal only; the height stays at origin's Y.
     */
    private static Vec3 around(double dx, double dz) {
        return new Vec3(origin.getX() + dx, origin.getY(), origin.getZ() + dz);
    }

    /**
     * Runs on the server thread. It returns until the player sits in a chair and the vehicle
     * exists. Then it gives every computer linked to that chair a path and renews the battery
     * claim, both stamped with the current game time.
     */
    private static void refresh(MinecraftServer server) {
        var p = player(server);
        BlockPos chair = com.lanvizo.bettertargeting.chair.CommandChairs.chairOf(p);
        if (chair == null || shipId == null) {
            return;
        }
        long now = p.serverLevel().getGameTime();
        // Give each linked computer an arced path from itself to the blaze
        for (BallisticComputerBlockEntity c : com.lanvizo.bettertargeting.chair.CommandChairs.computers(
                p.serverLevel(), chair)) {
            Vec3 from = c.worldCenter().add(0, 1, 0);
            // The end point is the blaze's spawn point from setUp, origin plus (8.5, 10, 40.5), so
            // each arc ends on the blaze.
            Vec3 to = around(8.5, 40.5).add(0, 10, 0);
            java.util.List<Vec3> path = new java.util.ArrayList<>();
            // Makes 25 points, with f going from 0 to 1 in steps of 1/24. Adding sin(f·π)·12 lifts
            // the straight line into an arch that is 0 at both ends and peaks 12 blocks up at i =
            // 12, where f = 0.5.
            for (int i = 0; i <= 24; i++) {
                double f = i / 24.0;
                path.add(from.lerp(to, f).add(0, Math.sin(f * Math.PI) * 12.0, 0));
            }
            c.setPath(path, now);
        }
        com.lanvizo.bettertargeting.control.BatteryBoard.claim(STRANGER, "enemy-gun",
                "ship:" + shipId, now);
    }

    /** Removes the barrel from the vehicle and records sample shots and a kill on its computer. */
    private static void damage(MinecraftServer server) {
        var p = player(server);
        var level = p.serverLevel();
        var ship = shipId == null ? null
                : com.lanvizo.bettertargeting.ship.Ships.byId(level, shipId);
        // Returns when no vehicle id is set or the lookup gives no server sub-level, so a failed
        // setUp leaves the computer's stats empty.
        if (!(ship instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel s)) {
            return;
        }
        // Scans every position in the vehicle's plot bounding box, which is where the assembled
        // blocks are found, as setUp's own search also shows.
        dev.ryanhcode.sable.companion.math.BoundingBox3ic bb = s.getPlot().getBoundingBox();
        for (BlockPos q : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(),
                bb.maxX(), bb.maxY(), bb.maxZ())) {
            if (level.getBlockState(q).is(net.minecraft.world.level.block.Blocks.BARREL)) {
                // Pretend the barrel was destroyed
                level.removeBlock(q, false);
                // A removed barrel has no block entity left to check, so the loop moves on.
                continue;
            }
            if (level.getBlockEntity(q) instanceof com.lanvizo.bettertargeting.block
                    .BallisticComputerBlockEntity c) {
                long now = level.getGameTime();
                // Sample engagements for the stats tab
                c.recordShot(true, "Blaze", 1.2, now);
                c.recordShot(false, "Blaze", 6.5, now);
                // A drone hit and kill
                c.recordShot(true, "Practice drone", 0.4, now);
                c.recordKill("Practice drone", now);
            }
        }
    }

    /** Opens each Ponder scene in turn, seeks to a set time and takes a screenshot. */
    private static void ponder(Minecraft mc) {
        // Each row holds the item id whose Ponder scenes open, how many times to scroll to the
        // next scene, the scene time to seek to and the screenshot suffix.
        String[][] steps = {
                {"ballistic_computer", "0", "220", "computer_cannon"},
                {"ballistic_computer", "1", "130", "computer_targets"},
                {"ballistic_computer", "2", "140", "computer_missiles"},
                {"camera_optic", "0", "300", "camera_optic"},
                {"command_chair", "0", "45", "command_chair"},
                {"targeting_card", "0", "120", "targeting_card"},
                {"practice_drone", "0", "60", "practice_drone"},
        };
        int start = 40;
        int each = 50; // ticks per scene
        // Scenes start at t = 40 and each gets a 50-tick slot. For example, t = 140 gives i = 2
        // and phase 0, which opens the third row.
        if (t < start) return;
        int i = (t - start) / each;
        int phase = (t - start) % each;
        // After the seven rows, at t = 40 + 7·50 + 5 = 395, the screen closes and the client
        // stops.
        if (i >= steps.length) {
            if (phase == 5) {
                mc.setScreen(null);
                mc.stop();
            }
            return;
        }
        String[] s = steps[i];
        if (phase == 0) {
            mc.setScreen(PonderUI.of(new net.minecraft.world.item.ItemStack(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.get(BetterTargeting.id(s[0])))));
        } else if (phase >= 10 && phase < 10 + 6 * Integer.parseInt(s[1]) && (phase - 10) % 6 == 0) {
            // Scrolls once every 6 ticks from phase 10, as many times as s[1] says; with s[1] = 2
            // that is phases 10 and 16, and 0 skips scrolling. scroll is called by reflection on
            // the open screen, and a failure only logs.
            try {
                java.lang.reflect.Method m = PonderUI.class.getDeclaredMethod("scroll", boolean.class);
                m.setAccessible(true);
                m.invoke(mc.screen, true);
            } catch (ReflectiveOperationException e) {
                log("could not switch scene: " + e);
            }
        } else if (phase == 25 && mc.screen instanceof PonderUI ui) {
            // Seeking at phase 25 comes after the scrolls, which end by phase 16 for the counts in
            // the table.
            ui.seekToTime(Integer.parseInt(s[2]));
        } else if (phase == 40) {
            log("ponder " + s[3] + ": screen "
                    + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()));
            // The shot follows the seek by 15 ticks so that the scene has rendered.
            shot(mc, "ponder_" + s[3]);
        }
    }

    /** Builds the static look-at set once, then snaps the camera around it per scheduled shot. */
    private static void showcase(Minecraft mc, MinecraftServer server) {
        // Teleports at 20 and builds at 50, then pairs each view with a shot 14 or 15 ticks later
        // so the client has moved and rendered first.
        switch (t) {
            // Move 70 blocks north to open ground
            case 20 -> server.execute(() -> {
                var p = player(server);
                // Tasks queued with execute run in order on the server thread, so the build at 50
                // and each view read the anchor written here.
                base = p.blockPosition().offset(0, 0, -70);
                p.teleportTo(p.serverLevel(), base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 180f, 20f);
            });
            case 50 -> server.execute(() -> {
                var level = player(server).serverLevel();
                level.setDayTime(6000);
                BlockPos o = base;
                // Clears a 17 by 6 by 15 box from base (x −8..8, y 0..5, z −12..2) to air, so the
                // set stands on open ground.
                for (BlockPos q : BlockPos.betweenClosed(o.offset(-8, 0, -12), o.offset(8, 5, 2))) {
                    level.setBlockAndUpdate(q, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                }
                var f = net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING;
                // Two computers (idle and active), the chair and three optics facing different ways
                level.setBlockAndUpdate(o.offset(-4, 0, -5), com.lanvizo.bettertargeting.BetterTargeting.COMPUTER.get()
                        .defaultBlockState().setValue(f, net.minecraft.core.Direction.SOUTH));
                level.setBlockAndUpdate(o.offset(-2, 0, -5), com.lanvizo.bettertargeting.BetterTargeting.COMPUTER.get()
                        .defaultBlockState().setValue(f, net.minecraft.core.Direction.SOUTH)
                        .setValue(com.lanvizo.bettertargeting.block.BallisticComputerBlock.ACTIVE, true));
                level.setBlockAndUpdate(o.offset(0, 0, -5), com.lanvizo.bettertargeting.BetterTargeting.CHAIR.get()
                        .defaultBlockState().setValue(com.lanvizo.bettertargeting.chair.CommandChairBlock.FACING,
                                net.minecraft.core.Direction.SOUTH));
                level.setBlockAndUpdate(o.offset(2, 0, -6), net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState());
                level.setBlockAndUpdate(o.offset(2, 1, -6), net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState());
                level.setBlockAndUpdate(o.offset(2, 1, -5), com.lanvizo.bettertargeting.BetterTargeting.CAMERA.get()
                        .defaultBlockState().setValue(net.minecraft.world.level.block.DirectionalBlock.FACING,
                                net.minecraft.core.Direction.SOUTH));
                level.setBlockAndUpdate(o.offset(4, 0, -5), net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState());
                level.setBlockAndUpdate(o.offset(4, 1, -5), com.lanvizo.bettertargeting.BetterTargeting.CAMERA.get()
                        .defaultBlockState().setValue(net.minecraft.world.level.block.DirectionalBlock.FACING,
                                net.minecraft.core.Direction.UP));
                level.setBlockAndUpdate(o.offset(5, 0, -5), net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState());
                level.setBlockAndUpdate(o.offset(6, 0, -5), com.lanvizo.bettertargeting.BetterTargeting.CAMERA.get()
                        .defaultBlockState().setValue(net.minecraft.world.level.block.DirectionalBlock.FACING,
                                net.minecraft.core.Direction.EAST));
            });
            case 70 -> view(server, 0.5, 1.6, 1.5, 180f, 22f);    // front
            case 85 -> shot(mc, "show_front");
            case 86 -> view(server, -7.5, 2.5, -1.0, 232f, 28f);  // left
            case 100 -> shot(mc, "show_left");
            case 101 -> view(server, 8.5, 2.5, -1.0, 128f, 28f);  // right
            case 115 -> shot(mc, "show_right");
            case 116 -> view(server, -1.0, 3.0, -10.5, 0f, 30f);  // back
            case 130 -> shot(mc, "show_back");
            case 131 -> view(server, -2.5, 1.3, -2.6, 180f, 25f); // computer
            case 145 -> shot(mc, "show_close_computer");
            case 146 -> view(server, 0.5, 1.6, -2.4, 180f, 30f);  // chair
            case 160 -> shot(mc, "show_close_chair");
            case 161 -> view(server, 3.5, 1.8, -2.6, 180f, 20f);  // optics
            case 175 -> shot(mc, "show_close_optics");
            case 185 -> mc.stop();
            default -> {
            }
        }
    }

    /** Snaps the player to a relative offset from {@link #base} with the given view. */
    private static void view(MinecraftServer server, double dx, double dy, double dz,
                             float yaw, float pitch) {
        // Reads base when the task runs on the server thread, so it relies on the teleport task at
        // t = 20 having already set it.
        server.execute(() -> {
            var p = player(server);
            p.teleportTo(p.serverLevel(), base.getX() + dx, base.getY() + dy, base.getZ() + dz,
                    yaw, pitch);
        });
    }

    /**
     * Takes the first player on the server; callers rely on the list being non-empty.
     */
    private static net.minecraft.server.level.ServerPlayer player(MinecraftServer server) {
        return server.getPlayerList().getPlayers().get(0);
    }

    /**
     * Runs once on the server thread at t = 40. It builds a plank deck holding a chair, optic,
     * computer and barrel, and assembles those positions into a vehicle. It then records the chair
     * and computer plot positions, spawns targets and a drone, and seats the player.
     */
    private static void setUp(MinecraftServer server) {
        var p = player(server);
        var level = p.serverLevel();
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // Midday light for the screenshots
        level.setDayTime(6000);
        BlockPos origin = p.blockPosition();
        // Published here so that around, on the client thread, measures from the same block.
        VisualSelfTest.origin = origin;
        // The deck is one block up and four blocks along +Z from the player; a player at (0, 64,
        // 0) gets a deck centred at (0, 65, 4).
        BlockPos deck = origin.offset(0, 1, 4);
        java.util.List<BlockPos> blocks = new java.util.ArrayList<>();

        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                level.setBlockAndUpdate(deck.offset(x, 0, z), net.minecraft.world.level.block.Blocks.SPRUCE_PLANKS.defaultBlockState());
                blocks.add(deck.offset(x, 0, z));
            }
        }
        BlockPos chair = deck.above();
        // Optic and computer sit off the deck, away from the chair
        BlockPos optic = deck.offset(0, 2, 2);
        BlockPos computer = deck.offset(2, 1, 0);
        level.setBlockAndUpdate(chair, BetterTargeting.CHAIR.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING,
                        net.minecraft.core.Direction.NORTH));
        // The optic mounts on its own plank
        level.setBlockAndUpdate(optic.below(), net.minecraft.world.level.block.Blocks.SPRUCE_PLANKS.defaultBlockState());
        level.setBlockAndUpdate(optic, BetterTargeting.CAMERA.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.DirectionalBlock.FACING,
                        net.minecraft.core.Direction.SOUTH));
        level.setBlockAndUpdate(computer, BetterTargeting.COMPUTER.get().defaultBlockState());
        // A barrel on the deck, removed later to simulate damage
        BlockPos barrel = deck.offset(-2, 1, 0);
        level.setBlockAndUpdate(barrel, net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState());
        // Only positions in this list are handed to assembly: 25 planks plus the chair, the
        // optic's plank, the optic, the computer and the barrel, 30 in all.
        blocks.addAll(java.util.List.of(chair, optic.below(), optic, computer, barrel));
        // Make the player the computer's owner
        if (level.getBlockEntity(computer) instanceof BallisticComputerBlockEntity be) {
            be.setOwner(p);
        }

        // The bounds span the deck ±3 on X and Z and run from one below it to three above, which
        // covers the optic two blocks up.
        dev.ryanhcode.sable.sublevel.ServerSubLevel ship = dev.ryanhcode.sable.api.SubLevelAssemblyHelper
                .assembleBlocks(level, deck, blocks, new dev.ryanhcode.sable.companion.math.BoundingBox3i(
                        deck.getX() - 3, deck.getY() - 1, deck.getZ() - 3,
                        deck.getX() + 3, deck.getY() + 3, deck.getZ() + 3));
        // On failure the rest is skipped and shipId stays null, so refresh and damage do nothing.
        if (ship == null) {
            log("FAIL: vehicle did not assemble");
            return;
        }
        // Find the chair's and the computer's plot positions, then mount the player
        BlockPos chairPlot = null;
        var bb = ship.getPlot().getBoundingBox();
        for (BlockPos pp : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(),
                bb.maxX(), bb.maxY(), bb.maxZ())) {
            if (level.getBlockState(pp).is(BetterTargeting.CHAIR.get())) {
                // betweenClosed reuses one mutable position, so the match is copied with immutable
                // before the loop moves it.
                chairPlot = pp.immutable();
            }
            if (level.getBlockState(pp).is(BetterTargeting.COMPUTER.get())) {
                computerPlot = pp.immutable();
            }
        }
        // A hovering blaze and a husk as targets, both without AI
        net.minecraft.world.entity.monster.Blaze blaze = net.minecraft.world.entity.EntityType.BLAZE.create(level);
        // This position is the end point of the arcs that refresh draws.
        blaze.moveTo(origin.getX() + 8.5, origin.getY() + 10, origin.getZ() + 40.5, 0, 0);
        blaze.setNoAi(true);
        blaze.setNoGravity(true);
        blaze.setPersistenceRequired();
        level.addFreshEntity(blaze);
        // Key in the ent:<uuid> form used by the mark action at t = 162 and checked in report.
        blazeKey = "ent:" + blaze.getUUID();

        net.minecraft.world.entity.monster.Husk husk = net.minecraft.world.entity.EntityType.HUSK.create(level);
        husk.moveTo(origin.getX() - 12.5, origin.getY(), origin.getZ() + 28.5, 0, 0);
        husk.setNoAi(true);
        husk.setPersistenceRequired();
        level.addFreshEntity(husk);

        // A practice drone launched 30 blocks ahead
        com.lanvizo.bettertargeting.practice.PracticeDrone drone =
                com.lanvizo.bettertargeting.BetterTargeting.PRACTICE_DRONE.get().create(level);
        drone.launch(net.minecraft.world.phys.Vec3.atCenterOf(origin.offset(0, 2, 30)), false, p);
        level.addFreshEntity(drone);

        // Set only after the entities are spawned, since refresh and damage start acting once this
        // id is non-null.
        shipId = ship.getUniqueId();

        // A block of furnaces out in the field
        for (int i = 0; i < 16; i++) {
            // Places 16 furnaces in a block 4 wide, 2 high and 2 deep: x = 20 + i%4, y = i/8, z =
            // 70 + (i/4)%2. For example, i = 13 lands at (21, 1, 71) from origin.
            level.setBlockAndUpdate(origin.offset(20 + i % 4, i / 8, 70 + i / 4 % 2),
                    net.minecraft.world.level.block.Blocks.FURNACE.defaultBlockState());
        }

        // Seating comes last; if no chair was found in the plot, the player stays unseated and the
        // check at t = 100 reports it.
        if (chairPlot != null) {
            com.simibubi.create.content.contraptions.actors.seat.SeatBlock.sitDown(level, chairPlot, p);
        }
        log("vehicle " + ship.getUniqueId() + " built, chair " + chairPlot
                + ", player riding " + p.getVehicle());
    }

    /**
     * Runs at t = 350 on the server thread. For each linked computer it logs the designated key
     * beside blazeKey, so matching values show that the mark sent at 162 reached it, along with
     * its contact count.
     */
    private static void report(MinecraftServer server) {
        var p = player(server);
        BlockPos chair = com.lanvizo.bettertargeting.chair.CommandChairs.chairOf(p);
        if (chair == null) {
            log("FAIL: player no longer in the chair");
            return;
        }
        for (BallisticComputerBlockEntity c : com.lanvizo.bettertargeting.chair.CommandChairs.computers(
                p.serverLevel(), chair)) {
            log("computer: designated " + c.designatedKey() + " (blaze " + blazeKey
                    + "), contacts " + c.allContacts().size());
        }
    }

    /**
     * Every message goes to the mod logger with a fixed prefix, so a run's results can be filtered
     * out of the log.
     */
    static void log(String msg) {
        BetterTargeting.LOGGER.info("[BetterTargeting/visual] {}", msg);
    }

    /**
     * Saves the main render target as createbettertargeting_<name>.png under the game directory
     * and passes the result message Minecraft returns to log.
     */
    private static void shot(Minecraft mc, String name) {
        com.mojang.blaze3d.pipeline.RenderTarget target = mc.getMainRenderTarget();
        net.minecraft.client.Screenshot.grab(mc.gameDirectory,
                "createbettertargeting_" + name + ".png",
                target, msg -> log(msg.getString()));
    }
}
