/*
 * Builds the Ponder tutorial scenes for the addon's blocks and items and registers each one under
 * the component id it explains. register links each scene method to a component and to the shared
 * TARGETING tag. Each scene method follows the same pattern: it places every block up front with
 * setBlock, reveals groups of blocks with showSection, shows overlay text and controls, and pauses
 * with idle so the text finishes before the next step. The private helpers at the bottom build the
 * shared pieces: a plank deck, a cannon, a drawn shell arc, and block states looked up by id
 * string with optional property overrides.
 */
package com.lanvizo.bettertargeting.client.ponder;

import com.lanvizo.bettertargeting.BetterTargeting;
import com.lanvizo.bettertargeting.block.BallisticComputerBlock;
import com.lanvizo.bettertargeting.chair.CommandChairBlock;
import com.lanvizo.bettertargeting.practice.PracticeDrone;

import java.util.Optional;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/** Scenes for the Better Targeting addon. */
public final class FcPonderScenes {

    /**
     * Component ids that the scenes attach to; FcPonderTags also adds these same ids to its tag,
     * so the two classes must stay in step.
     */
    static final ResourceLocation COMPUTER = BetterTargeting.id("ballistic_computer");
    static final ResourceLocation OPTIC = BetterTargeting.id("camera_optic");
    static final ResourceLocation CHAIR = BetterTargeting.id("command_chair");
    static final ResourceLocation CARD = BetterTargeting.id("targeting_card");
    static final ResourceLocation DRONE = BetterTargeting.id("practice_drone");

    private FcPonderScenes() {
    }

    /**
     * Storyboards that share a component are listed together, so the computer shows two or three
     * scenes in the order they are added here.
     */
    public static void register(PonderSceneRegistrationHelper<ResourceLocation> helper) {

        // "plate_9" and "plate_7" name the structure templates the storyboards load; each scene's
        // configureBasePlate size (9 or 7) matches its template.
        helper.forComponents(COMPUTER)
                .addStoryBoard("plate_9", FcPonderScenes::cannon, FcPonderTags.TARGETING)
                .addStoryBoard("plate_9", FcPonderScenes::friendOrFoe, FcPonderTags.TARGETING);
        // The missile scene builds its blocks from cbcaeronauticsmissiles ids through state(), so
        // it is registered only when that mod is loaded.
        if (ModList.get().isLoaded("cbcaeronauticsmissiles")) {
            helper.forComponents(COMPUTER)
                    .addStoryBoard("plate_9", FcPonderScenes::missiles, FcPonderTags.TARGETING);
        }

        helper.forComponents(OPTIC)
                .addStoryBoard("plate_7", FcPonderScenes::optic, FcPonderTags.TARGETING);

        helper.forComponents(CHAIR)
                .addStoryBoard("plate_7", FcPonderScenes::chair, FcPonderTags.TARGETING);

        helper.forComponents(CARD)
                .addStoryBoard("plate_7", FcPonderScenes::card, FcPonderTags.TARGETING);

        helper.forComponents(DRONE)
                .addStoryBoard("plate_7", FcPonderScenes::drone, FcPonderTags.TARGETING);
    }

    // ===================================================================
    //  Ballistic Computer
    // ===================================================================
    static void cannon(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("computer_cannon", "Aiming Cannons with the Ballistic Computer");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(.8f);

        // The computer at z=3 sits just north of the mount at z=4, so it touches the mount as the
        // later text requires; the three controllers sit around the mount at z=5 and z=6.
        BlockPos mount = util.grid().at(2, 1, 4);
        BlockPos yaw = util.grid().at(1, 1, 5);
        BlockPos pitch = util.grid().at(2, 1, 6);
        BlockPos fire = util.grid().at(3, 1, 6);
        BlockPos computer = util.grid().at(2, 1, 3);

        // placeCannon puts the barrel at y=3 along x from 1 to 7 on row z=4.
        placeCannon(scene, util, mount);
        scene.world().setBlock(yaw, state("create_radar:auto_yaw_controller"), false);
        scene.world().setBlock(pitch, state("create_radar:auto_pitch_controller"), false);
        scene.world().setBlock(fire, state("create_radar:fire_controller"), false);
        scene.world().setBlock(computer, computerFacing(Direction.SOUTH), false);

        // The box from (1,1,4) to (7,3,4) covers the mount and the whole barrel built by
        // placeCannon: breech at x=1, chambers at x=2 and 3, barrels at x=4 to 7.
        Selection gun = util.select().fromTo(1, 1, 4, 7, 3, 4);
        Selection controllers = util.select().position(yaw)
                .add(util.select().position(pitch))
                .add(util.select().position(fire));

        scene.showBasePlate();
        scene.idle(10);

        scene.world().showSection(gun, Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(controllers, Direction.DOWN);
        scene.idle(15);
        // Each text stays up for 80 ticks and the idle that follows is 90, so the text fades out
        // before the next step begins.
        scene.overlay().showOutlineWithText(gun.add(controllers), 80)
                .colored(PonderPalette.BLUE)
                .text("Build a Create Radars weapon group as usual: a cannon mount with yaw, pitch and fire controllers.")
                .placeNearTarget();
        scene.idle(90);

        scene.world().showSection(util.select().position(computer), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showOutlineWithText(util.select().position(computer), 80)
                .colored(PonderPalette.GREEN)
                .text("Place a Ballistic Computer touching the cannon mount or any of its controllers.")
                .attachKeyFrame()
                .placeNearTarget();
        scene.idle(90);

        // The muzzle is the last barrel block at x=7. The arc drops to y=1.2 past the plate edge
        // and peaks 2.25 blocks above the straight line, which is half of the 4.5 height.
        Vec3 muzzle = util.vector().centerOf(7, 3, 4);
        arc(scene, muzzle, new Vec3(9.5, 1.2, 4.5), 4.5, 90);
        scene.overlay().showText(90)
                .text("From then on the computer aims: exact shell physics, where the target will be, and your own vehicle's movement.")
                .pointAt(muzzle)
                .placeNearTarget();
        scene.idle(100);

        // The click icon and the text run together; the idle after the text covers both.
        scene.overlay().showControls(util.vector().topOf(computer), Pointing.DOWN, 60).rightClick();
        scene.overlay().showText(80)
                .text("Right-click it to choose the arc, the fire mode, its role and what it may attack on its own.")
                .attachKeyFrame()
                .pointAt(util.vector().blockSurface(computer, Direction.UP))
                .placeNearTarget();
        scene.idle(90);

        // x=4 on the barrel row is the first barrel block, just past the chambers.
        scene.overlay().showText(90)
                .colored(PonderPalette.RED)
                .text("Load the cannon. With no target given, it picks enemies by itself and fires only when the shot will hit.")
                .pointAt(util.vector().centerOf(4, 3, 4))
                .placeNearTarget();
        scene.idle(100);
        scene.markAsFinished();
    }

    static void friendOrFoe(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("computer_targets", "Friend or Foe");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(.8f);

        // Only the computer is placed here; the blaze is spawned later as an entity, so no block
        // setup is needed for it.
        BlockPos computer = util.grid().at(4, 1, 2);
        scene.world().setBlock(computer, computerFacing(Direction.SOUTH), false);
        scene.showBasePlate();
        scene.idle(10);

        scene.world().showSection(util.select().position(computer), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(80)
                .text("A Ballistic Computer belongs to the player who placed it, and works for that player's side.")
                .pointAt(util.vector().topOf(computer))
                .placeNearTarget();
        scene.idle(90);

        // A hostile blaze appears
        scene.world().createEntity(level -> {
            Blaze blaze = EntityType.BLAZE.create(level);
            blaze.setPos(6.5, 2, 6.5);
            return blaze;
        });
        scene.idle(10);
        // The line ends at y=2.8, a little above the blaze's feet at y=2, so it meets the body and
        // not the ground.
        scene.overlay().showLine(PonderPalette.RED, util.vector().topOf(computer), new Vec3(6.5, 2.8, 6.5), 80);
        scene.overlay().showText(80)
                .colored(PonderPalette.RED)
                .text("Its sensors sort everything nearby: hostile flyers and mobs, enemy players, ships and planes, even enemy bases.")
                .attachKeyFrame()
                .pointAt(new Vec3(6.5, 2.8, 6.5))
                .placeNearTarget();
        scene.idle(90);

        scene.overlay().showText(100)
                .colored(PonderPalette.GREEN)
                .text("Friends are never targets: you, your FTB team and allies, your scoreboard team, names on its friend list, and ships with your squad code.")
                .pointAt(util.vector().topOf(computer))
                .placeNearTarget();
        scene.idle(110);
        scene.overlay().showText(90)
                .text("On a ship, the computer is also its IFF transponder: other computers know whose ship it is.")
                .pointAt(util.vector().topOf(computer))
                .placeNearTarget();
        scene.idle(100);
        scene.markAsFinished();
    }

    static void missiles(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("computer_missiles", "Launching and Guiding Missiles");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(.8f);

        // The launcher computer at z=6 sits directly south of the mount at z=5, so it touches the
        // mount.
        BlockPos rail = util.grid().at(4, 1, 5);
        BlockPos launcher = util.grid().at(4, 1, 6);
        scene.world().setBlock(rail, state("cbcaeronauticsmissiles:missile_mount",
                "facing", "east", "axis", "y", "connected", "true", "negative_connected", "true"), false);
        // The parts stack upward from the block north of the mount in array order: motor at y=1,
        // guidance computer at y=2, fins at y=3, fuze at y=4.
        String[] parts = {"rocket_motor", "guidance_computer", "actuator_fins", "aircraft_proximity_fuze"};
        for (int i = 0; i < parts.length; i++) {
            scene.world().setBlock(rail.north().above(i),
                    state("cbcaeronauticsmissiles:" + parts[i], "facing", "up"), false);
        }
        // One up from the mount's north neighbour and one east gives (5,2,4), which is beside the
        // guidance computer at (4,2,4). That placement is what the later text means by "against
        // its Guidance Computer".
        BlockPos aboard = rail.north().above().east();
        scene.world().setBlock(aboard, computerFacing(Direction.EAST), false);
        scene.world().setBlock(launcher, computerFacing(Direction.SOUTH), false);

        // The missile selection is the four-block column from y=1 to y=4 and does not include the
        // mount, which is added to it when shown.
        Selection missile = util.select().fromTo(rail.north(), rail.north().above(3));
        scene.showBasePlate();
        scene.idle(10);

        scene.world().showSection(util.select().position(rail).add(missile), Direction.DOWN);
        scene.idle(15);
        scene.world().showSection(util.select().position(launcher), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showOutlineWithText(util.select().position(launcher), 90)
                .colored(PonderPalette.GREEN)
                .text("A Ballistic Computer touching an armed Missile Mount launches by itself: "
                        + "at enemy aircraft and ships first, then bases.")
                .placeNearTarget();
        scene.idle(100);

        // Coming in from the west, the onboard computer looks as if it is pushed onto the
        // missile's side.
        scene.world().showSection(util.select().position(aboard), Direction.WEST);
        scene.idle(10);
        scene.overlay().showOutlineWithText(util.select().position(aboard), 90)
                .colored(PonderPalette.BLUE)
                .text("Glue another computer onto the missile, against its Guidance Computer. "
                        + "It flies with the missile and steers it.")
                .attachKeyFrame()
                .placeNearTarget();
        scene.idle(100);

        // rail.north().above(3) is the fuze at the top of the column.
        scene.overlay().showText(90)
                .text("Instead of chasing the target, the missile flies to where it will meet it.")
                .pointAt(util.vector().topOf(rail.north().above(3)))
                .placeNearTarget();
        scene.idle(100);
        scene.markAsFinished();
    }

    // ===================================================================
    //  Camera Optic
    // ===================================================================

    static void optic(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("camera_optic", "Looking Through a Camera Optic");
        scene.configureBasePlate(0, 0, 7);
        // The deck stands in for a vehicle hull at y=1 under x and z from 1 to 5.
        deck(scene, util);

        // The optic sits on the north edge two blocks above the deck, with a plank at y=2 under it
        // to hold it up.
        BlockPos optic = util.grid().at(3, 3, 1);
        scene.world().setBlock(optic.below(), Blocks.SPRUCE_PLANKS.defaultBlockState(), false);
        scene.world().setBlock(optic, BetterTargeting.CAMERA.get().defaultBlockState()
                .setValue(DirectionalBlock.FACING, Direction.NORTH), false);

        scene.showBasePlate();
        scene.idle(10);

        // Revealing up to y=2 brings in both the deck and the supporting plank, but not the optic
        // at y=3, which is shown on its own next.
        scene.world().showSection(util.select().fromTo(1, 1, 1, 5, 2, 5), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().position(optic), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showOutlineWithText(util.select().position(optic), 80)
                .colored(PonderPalette.BLUE)
                .text("Fix a Camera Optic to a vehicle. Its lens points away from the face it is placed on.")
                .placeNearTarget();
        scene.idle(90);

        scene.overlay().showText(80)
                .colored(PonderPalette.RED)
                .text("It only works on an assembled vehicle: an airship, plane or tank.")
                .pointAt(util.vector().centerOf(3, 1, 3))
                .placeNearTarget();
        scene.idle(90);

        scene.overlay().showControls(util.vector().topOf(optic), Pointing.DOWN, 60).rightClick();
        scene.overlay().showText(90)
                .text("Right-click to look through it. The view rides the vehicle; a seated driver can keep driving.")
                .attachKeyFrame()
                .pointAt(util.vector().topOf(optic))
                .placeNearTarget();
        scene.idle(100);

        scene.overlay().showText(110)
                .text("Scroll to zoom, right-click for the next optic, G for gunner mode (click to fire), "
                        + "N for night vision and thermal, sneak to leave.")
                .pointAt(util.vector().blockSurface(optic, Direction.NORTH))
                .placeNearTarget();
        scene.idle(120);
        scene.markAsFinished();
    }

    // ===================================================================
    //  Command Chair
    // ===================================================================

    static void chair(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("command_chair", "Commanding from the Command Chair");
        scene.configureBasePlate(0, 0, 7);
        deck(scene, util);

        // The chair is in the middle of the deck with the computer two blocks east, facing west
        // toward it, and the optic at the north edge; all three sit at y=2 on the deck.
        BlockPos chair = util.grid().at(3, 2, 3);
        BlockPos computer = util.grid().at(5, 2, 3);
        BlockPos optic = util.grid().at(3, 2, 1);

        scene.world().setBlock(chair, BetterTargeting.CHAIR.get().defaultBlockState()
                .setValue(CommandChairBlock.FACING, Direction.NORTH), false);
        scene.world().setBlock(computer, computerFacing(Direction.WEST), false);
        scene.world().setBlock(optic, BetterTargeting.CAMERA.get().defaultBlockState()
                .setValue(DirectionalBlock.FACING, Direction.NORTH), false);

        scene.showBasePlate();
        scene.idle(10);
        // Only the deck layer at y=1 is revealed, so the chair, optic and computer can each be
        // shown at their own moment.
        scene.world().showSection(util.select().fromTo(1, 1, 1, 5, 1, 5), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().position(chair), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showOutlineWithText(util.select().position(chair), 80)
                .colored(PonderPalette.BLUE)
                .text("Put a Command Chair on your vehicle and sit in it.")
                .placeNearTarget();
        scene.idle(90);

        // The optic and the computer appear together because the following texts cover the optic
        // view and the battle map one after another.
        scene.world().showSection(util.select().position(optic).add(util.select().position(computer)), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showText(80)
                .text("Press O to look through the vehicle's Camera Optics.")
                .attachKeyFrame()
                .pointAt(util.vector().topOf(optic))
                .placeNearTarget();
        scene.idle(90);
        scene.overlay().showText(100)
                .text("Press B for the battle map: everything the vehicle's computers see, friends in green and enemies in red.")
                .attachKeyFrame()
                .pointAt(util.vector().topOf(computer))
                .placeNearTarget();
        scene.idle(110);
        scene.overlay().showText(120)
                .text("On the map, left-click a contact to make it the priority target, right-click to shell a spot, "
                        + "shift-right-click to add a fire plan, middle-click to ping your team.")
                .pointAt(util.vector().topOf(chair))
                .placeNearTarget();
        scene.idle(130);
        scene.overlay().showText(90)
                .colored(PonderPalette.RED)
                .text("While seated you also get a mini-radar, warnings when missiles or enemy guns are on you, "
                        + "and each gun's shell path.")
                .pointAt(util.vector().topOf(chair))
                .placeNearTarget();
        scene.idle(100);
        scene.markAsFinished();
    }

    // ===================================================================
    //  Targeting Card
    // ===================================================================

    static void card(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("targeting_card", "Copying Settings with a Targeting Card");
        scene.configureBasePlate(0, 0, 7);

        // Two computers two blocks apart stand for the copy source and the paste target.
        BlockPos source = util.grid().at(2, 1, 3);
        BlockPos dest = util.grid().at(4, 1, 3);
        scene.world().setBlock(source, computerFacing(Direction.SOUTH), false);
        scene.world().setBlock(dest, computerFacing(Direction.SOUTH), false);
        // The card stack is used only as the item icon on the click controls.
        ItemStack card = new ItemStack(BetterTargeting.CARD.get());

        scene.showBasePlate();
        scene.idle(10);
        scene.world().showSection(util.select().position(source).add(util.select().position(dest)), Direction.DOWN);
        scene.idle(15);

        // The source click is drawn with sneaking and the destination click without it, which is
        // the whole difference between copying and pasting.
        scene.overlay().showControls(util.vector().topOf(source), Pointing.DOWN, 60)
                .rightClick().whileSneaking().withItem(card);
        scene.overlay().showText(80)
                .text("Sneak and right-click a set-up computer with a Targeting Card to copy its settings.")
                .pointAt(util.vector().topOf(source))
                .placeNearTarget();
        scene.idle(90);

        scene.overlay().showControls(util.vector().topOf(dest), Pointing.DOWN, 60)
                .rightClick().withItem(card);
        scene.overlay().showText(80)
                .colored(PonderPalette.GREEN)
                .text("Right-click another computer to paste them: targets, role, fire mode, arc, salvo, IFF code, "
                        + "friends and no-fire zones.")
                .attachKeyFrame()
                .pointAt(util.vector().topOf(dest))
                .placeNearTarget();
        scene.idle(90);
        scene.markAsFinished();
    }

    // ===================================================================
    //  Practice Drone
    // ===================================================================

    static void drone(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("practice_drone", "Training with the Practice Drone");
        scene.configureBasePlate(0, 0, 7);

        BlockPos target = util.grid().at(3, 1, 3);
        // A vanilla target block stands for whatever block the drone item is used on.
        scene.world().setBlock(target, Blocks.TARGET.defaultBlockState(), false);

        scene.showBasePlate();
        scene.idle(10);
        scene.world().showSection(util.select().position(target), Direction.DOWN);
        scene.idle(10);

        // The icon shows for 50 ticks, but the drone spawns after only 20, so the click and the
        // drone overlap on screen.
        scene.overlay().showControls(util.vector().topOf(target), Pointing.DOWN, 50)
                .rightClick().withItem(new ItemStack(BetterTargeting.PRACTICE_DRONE_ITEM.get()));
        scene.idle(20);

        // The drone entity comes from the addon's own registered type, placed 3.5 blocks above the
        // target block's top face and yawed 30 degrees.
        scene.world().createEntity(level -> {
            PracticeDrone drone = BetterTargeting.PRACTICE_DRONE.get().create(level);
            drone.setPos(3.5, 4.5, 3.5);
            drone.setYRot(30);
            return drone;
        });
        scene.idle(10);
        // Both texts point at y=4.8, slightly above the drone's spawn height of 4.5.
        scene.overlay().showText(90)
                .text("Use a Practice Drone on a block: a target drone circles 20 blocks around a point 14 blocks above it. "
                        + "Sneak for figure eights.")
                .pointAt(new Vec3(3.5, 4.8, 3.5))
                .placeNearTarget();
        scene.idle(100);
        scene.overlay().showText(90)
                .colored(PonderPalette.RED)
                .text("Every computer sees it as a hostile flyer. It counts your hits and comes down after five, "
                        + "dropping itself to fly again.")
                .attachKeyFrame()
                .pointAt(new Vec3(3.5, 4.8, 3.5))
                .placeNearTarget();
        scene.idle(100);
        scene.markAsFinished();
    }

    // ===================================================================
    //  Stage building blocks
    // ===================================================================

    /** A 5x5 spruce deck under the build area. */
    private static void deck(SceneBuilder scene, SceneBuildingUtil util) {
        // Lays 25 planks at y=1 over x and z from 1 to 5, one block in from each edge of a 7-wide
        // plate; it places the blocks but does not reveal them.
        for (int x = 1; x <= 5; x++)
            for (int z = 1; z <= 5; z++)
                scene.world().setBlock(util.grid().at(x, 1, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), false);
    }

    /**
     * Builds the cannon two blocks above the mount, all facing east: the breech is one block west
     * of the pivot, chambers fill offsets 0 and 1, and barrels fill offsets 2 to 5. For a mount at
     * (2,1,4) this gives x=1 to 7 at y=3.
     */
    private static void placeCannon(SceneBuilder scene, SceneBuildingUtil util, BlockPos mount) {
        scene.world().setBlock(mount, state("createbigcannons:cannon_mount",
                "facing", "east", "vertical_direction", "down"), false);

        BlockPos pivot = mount.above(2);
        scene.world().setBlock(pivot.west(), state("createbigcannons:cast_iron_sliding_breech",
                "facing", "east", "axis_along_first", "false"), false);
        for (int i = 0; i < 2; i++)
            scene.world().setBlock(pivot.east(i), state("createbigcannons:cast_iron_cannon_chamber",
                    "facing", "east"), false);
        for (int i = 2; i < 6; i++)
            scene.world().setBlock(pivot.east(i), state("createbigcannons:cast_iron_cannon_barrel",
                    "facing", "east"), false);
    }

    /**
     * Draws the arc as 10 straight red segments, each starting where the last one ended. At step
     * i, t=i/10; the point is the straight-line lerp plus a sine bump of height*0.5. The bump is 0
     * at both ends and reaches the full half-height at t=0.5, so height 4.5 gives a 2.25 rise at
     * the middle.
     */
    private static void arc(SceneBuilder scene, Vec3 from, Vec3 to, double height, int ticks) {
        Vec3 last = from;
        for (int i = 1; i <= 10; i++) {
            double t = i / 10.0;
            Vec3 p = from.lerp(to, t).add(0, Math.sin(t * Math.PI) * height * .5, 0);
            scene.overlay().showLine(PonderPalette.RED, last, p, ticks);
            last = p;
        }
    }

    /**
     * Every computer in the scenes goes through this helper, so each is built with ACTIVE set to
     * true along with its horizontal facing.
     */
    private static BlockState computerFacing(Direction facing) {
        return BetterTargeting.COMPUTER.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing)
                .setValue(BallisticComputerBlock.ACTIVE, true);
    }

    /**
     * props are read as name/value pairs. A name the block doesn't have, or a value its property
     * can't parse, is skipped and the default stays. A trailing unpaired name is ignored because
     * the loop needs i+1 within bounds; for example, 8 strings give pairs at 0, 2, 4 and 6.
     */
    private static BlockState state(String id, String... props) {
        BlockState s = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)).defaultBlockState();
        for (int i = 0; i + 1 < props.length; i += 2) {
            Property<?> p = s.getBlock().getStateDefinition().getProperty(props[i]);
            if (p != null)
                s = with(s, p, props[i + 1]);
        }
        return s;
    }

    /**
     * The type parameter ties the parsed value to its property's own type, so setValue type-checks
     * for any property reached through the wildcard in state().
     */
    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String value) {
        Optional<T> v = p.getValue(value);
        return v.isPresent() ? s.setValue(p, v.get()) : s;
    }
}
