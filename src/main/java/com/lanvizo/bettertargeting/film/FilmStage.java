/*
 * Builds and runs a scripted airship battle. build resets the shared state, changes two cannon
 * settings in the server config and calls ship once per vessel. ship places a hull, a balloon and,
 * per gun, a loaded cannon, a ballistic computer and three controllers; it then assembles the
 * blocks into a physics sub-level, finds where they landed in its plot and records a FilmShip with
 * one Gun per mount. On each server tick, tick steers every live ship along its Course and, from
 * age six ticks, runs each gun: periodic repair, controller binding, capped-rate aiming, firing
 * while the firing flag is set, and a delayed reload. Rebuilding a cannon and seating a shell on
 * reload both read SHELL_CACHE, which prepareShell fills.
 */
package com.lanvizo.bettertargeting.film;

import com.happysg.radar.block.behavior.networks.WeaponFiringControl;
import com.happysg.radar.block.controller.firing.FireControllerBlockEntity;
import com.happysg.radar.block.controller.pitch.AutoPitchControllerBlockEntity;
import com.happysg.radar.block.controller.yaw.AutoYawControllerBlockEntity;
import com.mojang.authlib.GameProfile;
import com.lanvizo.bettertargeting.BetterTargeting;
import com.lanvizo.bettertargeting.block.BallisticComputerBlockEntity;
import com.lanvizo.bettertargeting.chair.CommandChairBlock;
import com.lanvizo.bettertargeting.control.FireReport;
import com.lanvizo.bettertargeting.ship.Ships;
import com.lanvizo.bettertargeting.target.AutoTargeting;
import com.lanvizo.bettertargeting.target.Contact;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.config.CBCCfgMunitions;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;

/**
 * A scripted airship battle for filming. Ships sail circular courses and their ballistic computers
 * aim and fire the guns. Enabled by the system property {@code createbettertargeting.film}.
 */
@EventBusSubscriber(modid = "createbettertargeting")
public final class FilmStage {

    private FilmStage() {}

    /**
     * Any non-empty value turns the stage on; tick does nothing while ENABLED is false.
     */
    public static final String SCENE = System.getProperty("createbettertargeting.film", "");
    public static final boolean ENABLED = !SCENE.isEmpty();

    public enum Side { RED, BLUE }

    /** A scripted course: position, heading and bank as functions of time. */
    public interface Course {
        Vec3 pos(double t);
        /**
         * Heading comes from a central difference 0.05 s either side, so any course gets one
         * without a closed form. rotateY by this angle turns local +x, where the prow is built,
         * onto the direction of travel. Example: circle with a0 = 0 starts moving toward +z,
         * giving atan2(-1, 0) = -π/2.
         */
        default double heading(double t) {
            Vec3 before = pos(t - 0.05), after = pos(t + 0.05);
            Vec3 v = after.subtract(before);                    // direction of travel
            return Math.atan2(-v.z, v.x);
        }
        /**
         * Default courses stay level; circle overrides this with a fixed roll.
         */
        default double bank(double t) {
            return 0;
        }
    }

    /**
     * A circle of radius r around centre, starting at angle a0 and run at speed blocks per second,
     * with a vertical bob of amplitude bob and a constant bank in radians.
     */
    public static Course circle(Vec3 centre, double r, double a0, double speed, double bob, double bank) {
        // Example: speed 5.5 on radius 70 gives w ≈ 0.079 rad/s, about 80 s per lap; on radius 85,
        // w ≈ 0.065 rad/s and about 97 s per lap.
        double w = speed / r; // angular speed in radians per second
        return new Course() {
            @Override
            public Vec3 pos(double t) {
                double a = a0 + w * t;
                // The bob has its own period, 2π / 0.35 ≈ 18 s, and the a0 * 3 term puts ships
                // that start at different angles out of phase, so a fleet does not rise and fall
                // in step.
                return centre.add(Math.cos(a) * r, Math.sin(t * 0.35 + a0 * 3) * bob, Math.sin(a) * r);
            }

            @Override
            public double bank(double t) {
                // desired applies this as a roll about the ship's local x axis, the line the hull
                // is built along.
                return bank;
            }
        };
    }

    /** One gun on a ship, with its mount, computer and controller positions in the ship's plot. */
    public static final class Gun {
        /**
         * Plot coordinates, already shifted from the world position where ship built the mount;
         * the power block goes at its west neighbour and the cannon lies two above.
         */
        public final BlockPos mountPlot;
        /**
         * Pitch, yaw and fire controller positions in that order; runGun reads them by index 0, 1
         * and 2.
         */
        final BlockPos[] controllers;
        final BlockPos computerPlot;
        /**
         * Built on demand by runGun and dropped whenever the mount or a controller changes, so a
         * rebuilt cannon gets a fresh one.
         */
        @Nullable WeaponFiringControl wfc;
        /**
         * Angles in degrees last sent to the mount; runGun moves them toward the controller
         * targets by a capped step each tick.
         */
        float yaw, pitch;
        /**
         * aimed false makes runGun restart the angles from zero; loaded starts true because
         * placeCannon already filled the bore.
         */
        boolean aimed, loaded = true;
        /**
         * Tick at or after which the gun is reloaded, -1 when none is pending; set when a shot is
         * fired.
         */
        long reloadAt = -1;
        /**
         * Tick at which a rebuilt cannon's mount is powered, -1 otherwise; repair sets it three
         * ticks ahead.
         */
        long rebuildAt = -1;
        /** Block states around the mount that the repair crew restores. */
        final Map<BlockPos, BlockState> station = new HashMap<>();
        /**
         * Volatile, so a read from another thread sees the latest shot tick and count.
         */
        public volatile long lastShot = -1;
        public volatile int shots;

        Gun(BlockPos mountPlot, BlockPos computerPlot, BlockPos[] controllers) {
            this.mountPlot = mountPlot;
            this.computerPlot = computerPlot;
            this.controllers = controllers;
        }

        /** Pivot plot position: the cannon sits two above the mount. */
        public Vec3 pivotPlot() {
            // Same cell as the pivot in placeCannon, taken at the block centre.
            return Vec3.atCenterOf(mountPlot.above(2));
        }
    }

    /**
     * One built ship: its sub-level id for lookups in tick, plot positions for deck, guns and
     * optional bridge, its course and the tick it was built.
     */
    public static final class FilmShip {
        public final String name;
        public final Side side;
        public final UUID id;
        /**
         * Centre of the block the ship was built around, moved into plot coordinates by the same
         * shift as the guns.
         */
        public final Vec3 deckPlot;
        public final List<Gun> guns;
        /** The command chair, if the ship has a bridge. */
        @Nullable public final BlockPos chairPlot;
        /** The camera optic facing forward, if the ship has a bridge. */
        @Nullable public final BlockPos opticPlot;
        final Course course;
        /**
         * Game time at build; tick measures each ship's age from it to time the first powering of
         * the mounts.
         */
        final long born;

        FilmShip(String name, Side side, UUID id, Vec3 deckPlot, List<Gun> guns, @Nullable BlockPos chairPlot,
                  @Nullable BlockPos opticPlot, Course course, long born) {
            this.name = name;
            this.side = side;
            this.id = id;
            this.deckPlot = deckPlot;
            this.guns = guns;
            this.chairPlot = chairPlot;
            this.opticPlot = opticPlot;
            this.course = course;
            this.born = born;
        }
    }

    /**
     * Copy-on-write, so the loop in tick walks a snapshot and a clear or add from build during it
     * does not disturb the iteration.
     */
    public static final List<FilmShip> SHIPS = new CopyOnWriteArrayList<>();
    /**
     * Guns aim continuously but fire only while this is true; build resets it to false.
     */
    public static volatile boolean firing;
    /**
     * Game time of the last build, from which tick counts course time; -1 before any build.
     */
    public static volatile long startTick = -1;
    public static volatile Vec3 centre = Vec3.ZERO;
    /** Called with the ship name and gun index after each shot. */
    public static volatile BiConsumer<String, Integer> onShot = (n, g) -> {};

    /**
     * Powder charges per shot; placeCannon builds one chamber per charge, and reload needs a bore
     * of at least this many cells plus one for the shell.
     */
    private static final int CHARGES = 2;
    /**
     * 70 ticks is 3.5 s; runGun adds 0 to 24 random ticks so guns drift out of step.
     */
    private static final int RELOAD_TICKS = 70;

    /**
     * Scene "fleet" gives three ships a side, anything else a one-on-one duel. startTick is taken
     * here, so the course clock restarts at zero with every build, and the config changes are made
     * before any ship is placed.
     */
    public static void build(ServerLevel level, Vec3 c, String scene, @Nullable ServerPlayer admiral) {
        SHIPS.clear();
        centre = c;
        firing = false;
        // Cannons never fail, and shells do no explosive block damage.
        CBCConfigs.server().failure.disableAllFailure.set(true);
        CBCConfigs.server().munitions.damageRestriction
                .set(CBCCfgMunitions.GriefState.NO_EXPLOSIVE_DAMAGE);
        startTick = level.getGameTime();

        // The red fleet belongs to the given player if there is one; otherwise both owners are simulated.
        Player red = admiral != null ? admiral : owner(level, "Red_Admiral");
        Player blue = owner(level, "Blue_Admiral");

        // Blocks per second, shared by every ship so all keep their spacing on the common circle.
        double speed = 5.5;
        if (scene.equals("fleet")) {
            // Three ships a side, on opposite sides of one circle.
            String[] rn = {"Red Lancer", "Red Corsair", "Red Hammer"};
            String[] bn = {"Blue Valiant", "Blue Warden", "Blue Talon"};
            // Ship i of each side sits 3i blocks higher and 0.38i rad further back; blue starts π
            // away and 5 blocks higher, so each blue ship is directly across from its red
            // counterpart. Example: i = 2 puts red at angle -0.76, height +6 and blue at π - 0.76,
            // height +11. Only the first red ship gets a bridge, and only red ships fire salvos.
            for (int i = 0; i < 3; i++) {
                ship(level, rn[i], Side.RED, red,
                        circle(c.add(0, i * 3, 0), 85, -i * 0.38, speed, 1.5, -0.06), i == 0, true);
                ship(level, bn[i], Side.BLUE, blue,
                        circle(c.add(0, 5 + i * 3, 0), 85, Math.PI - i * 0.38, speed, 1.5, -0.06), false, false);
            }
        } else {
            // Duel on a 70-block circle: blue starts half a lap ahead and 5 blocks higher; only
            // red has a bridge.
            ship(level, "Red Corsair", Side.RED, red,
                    circle(c, 70, 0, speed, 1.5, -0.07), true, false);
            ship(level, "Blue Valiant", Side.BLUE, blue,
                    circle(c.add(0, 5, 0), 70, Math.PI, speed, 1.5, -0.07), false, false);
        }
    }

    /** A simulated player to own a fleet. */
    private static Player owner(ServerLevel level, String name) {
        // nameUUIDFromBytes makes the id a fixed function of the name, so each build gives a side
        // the same owner id.
        return new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.nameUUIDFromBytes(("film-" + name).getBytes()),
                        name), ClientInformation.createDefault());
    }

    /**
     * Builds one ship around course.pos(0), assembles it and adds it to SHIPS; if assembly or the
     * computer search fails it logs and adds nothing. The hull runs along x with the prow at +x.
     */
    private static void ship(ServerLevel level, String name, Side side, Player owner, Course course, boolean bridge,
                              boolean salvo) {
        Vec3 start = course.pos(0);
        BlockPos b = BlockPos.containing(start);
        // Every position collected here is handed to the assembler; put records each one once.
        List<BlockPos> blocks = new ArrayList<>();
        BlockState hull = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        BlockState deck = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState wool = (side == Side.RED ? Blocks.RED_WOOL : Blocks.BLUE_WOOL).defaultBlockState();
        BlockState trim = (side == Side.RED ? Blocks.WHITE_WOOL : Blocks.LIGHT_GRAY_WOOL).defaultBlockState();

        // Hull: a 23 x 7 deck with fence rails, keel tapering below.
        for (int x = -11; x <= 11; x++) {
            // Deck level: the full 23 x 7 deck with fence rails on the outer rows z = ±3.
            for (int z = -3; z <= 3; z++) {
                put(level, blocks, b.offset(x, 0, z), deck);
                if (Math.abs(z) == 3) {
                    put(level, blocks, b.offset(x, 1, z), Blocks.DARK_OAK_FENCE.defaultBlockState());
                }
            }
            // Below the deck the hull narrows: 21 x 5 at y - 1, 17 x 3 at y - 2 and a 13-block
            // keel at y - 3.
            for (int z = -2; z <= 2; z++) {
                if (Math.abs(x) <= 10) {
                    put(level, blocks, b.offset(x, -1, z), hull);
                }
            }
            for (int z = -1; z <= 1; z++) {
                if (Math.abs(x) <= 8) {
                    put(level, blocks, b.offset(x, -2, z), hull);
                }
            }
            if (Math.abs(x) <= 6) {
                put(level, blocks, b.offset(x, -3, 0), hull);
            }
        }
        // Prow, narrowing past the bow.
        for (int z = -2; z <= 2; z++) {
            // The bow continues past x = 11: a five-wide row at x = 12, then single blocks at 13
            // and 14.
            put(level, blocks, b.offset(12, 0, z), deck);
        }
        put(level, blocks, b.offset(13, 0, 0), deck);
        put(level, blocks, b.offset(14, 0, 0), hull);

        // Stern cabin with a slab roof, and four corner posts holding up the balloon.
        for (int x = -11; x <= -9; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = 1; y <= 3; y++) {
                    // Only the outer shell of the 3 x 5 x 3 cabin is walled; the pane at x = -9, y
                    // = 2 is its forward window.
                    boolean wall = (x == -11) || (x == -9) || (Math.abs(z) == 2);
                    if (wall) {
                        put(level, blocks, b.offset(x, y, z), y == 2 && x == -9
                                ? Blocks.GLASS_PANE.defaultBlockState() : hull);
                    }
                }
                // The slab roof covers the whole 3 x 5 footprint at y + 4.
                put(level, blocks, b.offset(x, 4, z), Blocks.DARK_OAK_SLAB.defaultBlockState());
            }
        }
        // Posts at x = ±10, z = ±3 rise to y + 8, where the balloon range starts; each post's
        // lowest fence is the same cell as a rail fence, which put records once.
        for (int x : new int[] {-10, 10}) {
            for (int z : new int[] {-3, 3}) {
                for (int y = 1; y <= 8; y++) {
                    put(level, blocks, b.offset(x, y, z), Blocks.DARK_OAK_FENCE.defaultBlockState());
                }
            }
        }

        // Balloon: a hollow wool ellipsoid in the team colour, with a trim band.
        for (int x = -12; x <= 12; x++) {
            for (int y = 8; y <= 15; y++) {
                for (int z = -5; z <= 5; z++) {
                    // Outer ellipsoid with semi-axes 11.5, 3.2 and 4.6 around y + 11.5.
                    double shell = (x * x) / (11.5 * 11.5)
                            + ((y - 11.5) * (y - 11.5)) / (3.2 * 3.2)
                            + (z * z) / (4.6 * 4.6);
                    // Inner ellipsoid, smaller on every axis, marks the hollow.
                    double inner = (x * x) / (10.3 * 10.3)
                            + ((y - 11.5) * (y - 11.5)) / (2.0 * 2.0)
                            + (z * z) / (3.4 * 3.4);
                    // Cells inside the outer surface but outside the inner one form a skin roughly
                    // one block thick.
                    if (shell <= 1.0 && inner > 1.0) {
                        // Trim is the full ring at y + 11 plus, at y + 12, cells where x is a
                        // multiple of 6, i.e. 0 and ±6; x = ±12 lies outside the outer surface
                        // (144 / 132.25 > 1).
                        boolean band = y == 11 || (y == 12 && Math.abs(x) % 6 == 0);
                        put(level, blocks, b.offset(x, y, z), band ? trim : wool);
                    }
                }
            }
        }

        // Two guns on the deck, each with a ballistic computer and the Create Radar controllers.
        StructureTemplate.StructureBlockInfo shell = heShell(level, b.above(40));
        // The shell is captured once, 40 blocks above the origin and clear of the balloon top, and
        // loaded into both guns.
        List<Gun> guns = new ArrayList<>();
        List<BlockPos[]> gunWorld = new ArrayList<>();
        // Mounts at x + 5 and x - 3 on the centre line, eight blocks apart.
        for (int gx : new int[] {5, -3}) {
            BlockPos mount = b.offset(gx, 1, 0);
            placeCannon(level, mount, shell);
            // placeCannon sets the breech, chambers and barrels itself, so their seven cells, x -
            // 1 to x + 5 two above the mount, are listed here to be carried onto the ship.
            for (int i = -1; i < 6; i++) {
                blocks.add(mount.above(2).east(i)); // the cannon, breech to muzzle
            }
            blocks.add(mount);

            // Fire control: a ballistic computer beside the mount, the three controllers on the other side.
            BlockPos computer = mount.north();
            // The computer stands north of the mount; pitch, yaw and fire controllers stand in a
            // row one block south, west to east.
            BlockPos pitch = b.offset(gx - 1, 1, 1);
            BlockPos yaw = b.offset(gx, 1, 1);
            BlockPos fire = b.offset(gx + 1, 1, 1);
            put(level, blocks, computer, BetterTargeting.COMPUTER.get()
                    .defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            put(level, blocks, pitch, block("create_radar:auto_pitch_controller").defaultBlockState());
            put(level, blocks, yaw, block("create_radar:auto_yaw_controller").defaultBlockState());
            put(level, blocks, fire, block("create_radar:fire_controller").defaultBlockState());

            // Free fire at ships; salvo ships focus their guns on one target, the others split them.
            if (level.getBlockEntity(computer) instanceof BallisticComputerBlockEntity be) {
                // Set up only if the computer's block entity exists right after placement: ship
                // contacts, low arc, centre-of-mass aim, free fire, and focus plus salvo on salvo
                // ships, split otherwise.
                be.setOwner(owner);
                be.applySettings(BallisticComputerBlockEntity.ArcMode.LOW, BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS, BallisticComputerBlockEntity.FireMode.FREE, 0, false, BlockPos.ZERO, Contact.Kind.SHIP.bit, "", AutoTargeting.Role.ALL, salvo ? AutoTargeting.Distribution.FOCUS : AutoTargeting.Distribution.SPLIT, salvo, "");
            }
            // Index order used later: 0 mount, 1 computer, 2 pitch, 3 yaw, 4 fire, all still in
            // world coordinates.
            gunWorld.add(new BlockPos[] {mount, computer, pitch, yaw, fire});
        }

        // The bridge ship gets a command chair and a camera optic.
        BlockPos chair = null, optic = null;
        if (bridge) {
            // Chair at x - 7 facing the bow; the optic sits on the cabin roof at x - 10, y + 5,
            // also facing the bow.
            chair = b.offset(-7, 1, 0);
            put(level, blocks, chair,
                    BetterTargeting.CHAIR.get().defaultBlockState()
                            .setValue(CommandChairBlock.FACING, Direction.EAST));
            optic = b.offset(-10, 5, 0);
            put(level, blocks, optic,
                    BetterTargeting.CAMERA.get().defaultBlockState()
                            .setValue(DirectionalBlock.FACING, Direction.EAST));
        }

        // The capture box spans x - 13 to x + 15, y - 4 to y + 16 and z ± 6, enclosing every block
        // placed above. A null result means nothing was assembled, and the ship is skipped.
        ServerSubLevel s = SubLevelAssemblyHelper.assembleBlocks(level, b, blocks,
                new BoundingBox3i(b.getX() - 13, b.getY() - 4, b.getZ() - 6, b.getX() + 15, b.getY() + 16, b.getZ() + 6));
        if (s == null) {
            BetterTargeting.LOGGER.warn("[BetterTargeting/film] {} did not assemble", name);
            return;
        }
        // The blocks now live in the sub-level's plot: find the offset by locating all the computers there.
        s.setName(name);
        // shift is the world-to-plot offset, recovered from where the computers ended up.
        BlockPos shift = null;
        BoundingBox3ic bb = s.getPlot().getBoundingBox();
        for (BlockPos p : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ())) {
            if (shift == null && level.getBlockEntity(p) instanceof BallisticComputerBlockEntity) {
                // Each computer found in the plot gives a candidate shift paired with gun 0's
                // world computer. Requiring every gun's computer to line up rejects the wrong
                // pairing: taking gun 1's computer as gun 0's would map gun 1's own computer 8
                // blocks west of it, where there is none.
                BlockPos cand = p.subtract(gunWorld.get(0)[1]);
                boolean all = gunWorld.stream().allMatch(g -> level.getBlockEntity(g[1].offset(cand)) instanceof BallisticComputerBlockEntity);
                if (all) {
                    shift = cand.immutable();
                }
            }
        }
        if (shift == null) {
            BetterTargeting.LOGGER.warn("[BetterTargeting/film] {}: computers not found on the ship", name);
            return;
        }
        for (BlockPos[] g : gunWorld) {
            Gun gun = new Gun(g[0].offset(shift), g[1].offset(shift),
                    new BlockPos[] {g[2].offset(shift), g[3].offset(shift), g[4].offset(shift)});
            // Remember the blocks around the mount so the repair crew can restore them.
            for (BlockPos p : BlockPos.betweenClosed(gun.mountPlot.offset(-2, -1, -1), gun.mountPlot.offset(2, 0, 1))) {
                // The station is every non-air cell of a 5 x 2 x 3 box around the mount, one below
                // to level with it: the deck beneath, the computer and the three controllers. The
                // mount is left out, and the later power block at its west is still air here, so
                // it is not recorded.
                if (!p.equals(gun.mountPlot) && !level.getBlockState(p).isAir()) {
                    gun.station.put(p.immutable(), level.getBlockState(p));
                }
            }
            guns.add(gun);
        }
        Vec3 deckPlot = Vec3.atCenterOf(b.offset(shift));
        // Placing the body at the course start with the attitude for time zero lets steer begin
        // from a small error.
        RigidBodyHandle.of(s).teleport(new Vector3d(start.x, start.y, start.z), desired(course, 0));
        // Chair and optic, when present, get the same shift; born stamps the build tick from which
        // tick counts age.
        SHIPS.add(new FilmShip(name, side, s.getUniqueId(), deckPlot, guns,
                chair == null ? null : chair.offset(shift), optic == null ? null : optic.offset(shift), course,
                level.getGameTime()));
        BetterTargeting.LOGGER.info("[BetterTargeting/film] built {} ({} blocks, {} guns) at {}",
                name, blocks.size(), guns.size(), b);
    }

    private static void put(ServerLevel level, List<BlockPos> blocks, BlockPos p, BlockState s) {
        // Updates clients but skips neighbour shape updates; the contains check keeps repeats out
        // when parts overlap.
        level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (!blocks.contains(p)) {
            blocks.add(p.immutable());
        }
    }

    /**
     * Lets the tag be set inside the type check and read after it; stays null if the block entity
     * is not fuzed.
     */
    private static final class CompoundTagHolder {
        @Nullable CompoundTag tag;
    }

    /**
     * An HE shell with an impact fuze, placed briefly in the world at {@code tmp} to capture its block
     * entity data, then removed again.
     */
    private static StructureTemplate.StructureBlockInfo heShell(ServerLevel level, BlockPos tmp) {
        // Faces east like the bore. The shell stands at tmp only long enough to fit an impact fuze
        // and save its full block entity data, then becomes air; the info carries that data with
        // position zero, as charge also uses.
        BlockState st = state("createbigcannons:he_shell", "facing", "east");
        level.setBlock(tmp, st, Block.UPDATE_CLIENTS);
        CompoundTagHolder nbt = new CompoundTagHolder();
        if (level.getBlockEntity(tmp) instanceof FuzedBlockEntity f) {
            f.setFuze(new ItemStack(
                    BuiltInRegistries.ITEM.get(
                            ResourceLocation.parse("createbigcannons:impact_fuze"))));
            nbt.tag = f.saveWithFullMetadata(level.registryAccess());
        }
        level.setBlock(tmp, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        return new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, st, nbt.tag);
    }

    /**
     * A cast-iron cannon on a mount: sliding breech, two chambers and four barrels, loaded with two
     * powder charges and the given shell.
     */
    private static void placeCannon(ServerLevel level, BlockPos mountPos, StructureTemplate.StructureBlockInfo shell) {
        // The mount faces east, so the bore built below lies along +x.
        level.setBlockAndUpdate(mountPos, state("createbigcannons:cannon_mount",
                "facing", "east", "vertical_direction", "down"));
        BlockPos pivot = mountPos.above(2); // the cannon sits two above the mount
        List<BlockPos> chain = new ArrayList<>();
        // Resulting column from west to east: breech at pivot - 1, chambers at pivot and pivot +
        // 1, barrels at pivot + 2 to + 5, the seven cells ship lists.
        BlockPos breech = pivot.west(); // the breech sits just behind the pivot
        level.setBlockAndUpdate(breech, state("createbigcannons:cast_iron_sliding_breech",
                "facing", "east", "axis_along_first", "false"));
        chain.add(breech);
        for (int i = 0; i < CHARGES; i++) { // one chamber per charge
            level.setBlockAndUpdate(pivot.east(i), state("createbigcannons:cast_iron_cannon_chamber", "facing", "east"));
            chain.add(pivot.east(i));
        }
        for (int i = 2; i < 6; i++) {
            level.setBlockAndUpdate(pivot.east(i), state("createbigcannons:cast_iron_cannon_barrel", "facing", "east"));
            chain.add(pivot.east(i));
        }
        // Connect every pair of neighbouring cannon blocks.
        for (int i = 0; i + 1 < chain.size(); i++) {
            // Each neighbouring pair is joined on both faces, east of the western block and west
            // of the eastern one; seven blocks give six joints.
            behaviour(level, chain.get(i)).setConnectedFace(Direction.EAST, true);
            behaviour(level, chain.get(i + 1)).setConnectedFace(Direction.WEST, true);
        }
        // One charge per chamber, at pivot + 0 and + 1; the shell then goes into the first barrel
        // at pivot + CHARGES, toward the muzzle.
        for (int i = 0; i < CHARGES; i++) {
            behaviour(level, pivot.east(i)).loadBlock(charge());
        }
        // The shell goes in front of the charges.
        behaviour(level, pivot.east(CHARGES)).loadBlock(shell);
    }

    private static StructureTemplate.StructureBlockInfo charge() {
        // Lies along x to match the east-west bore, with no block entity data.
        return new StructureTemplate.StructureBlockInfo(BlockPos.ZERO,
                state("createbigcannons:powder_charge", "axis", "x"), null);
    }

    private static BigCannonBehavior behaviour(ServerLevel level, BlockPos pos) {
        // Precondition: the block entity at pos implements IBigCannonBlockEntity.
        return ((IBigCannonBlockEntity) level.getBlockEntity(pos)).cannonBehavior();
    }

    @SubscribeEvent
    static void tick(ServerTickEvent.Post e) {
        // Runs after each server tick; returns at once with the stage off or no ships.
        if (!ENABLED || SHIPS.isEmpty()) {
            return;
        }
        // Ships are looked up in the overworld only.
        ServerLevel level = e.getServer().overworld();
        long now = level.getGameTime();
        for (FilmShip ship : SHIPS) {
            // A missing or removed sub-level is skipped, not dropped from SHIPS, so it is checked
            // again next tick.
            if (!(Ships.byId(level, ship.id) instanceof ServerSubLevel s) || s.isRemoved()) {
                continue;
            }
            // Course time in seconds, one tick ahead of now: at now = startTick, t = 0.05 s.
            steer(s, ship, (now - startTick + 1) / 20.0);

            long age = now - ship.born;
            for (Gun g : ship.guns) {
                // At age 3 each mount gets a redstone block to its west and its tick runs at once,
                // assembling the cannon; that gun does nothing else this tick.
                if (age == 3) {
                    level.setBlockAndUpdate(g.mountPlot.west(), Blocks.REDSTONE_BLOCK.defaultBlockState());
                    level.getBlockState(g.mountPlot).tick(level, g.mountPlot, level.getRandom());
                    continue;
                }
                if (age <= 5) {
                    continue; // the mount is powered at age 3; guns run from age 6
                }
                runGun(level, ship, g, now);
                // Every 60 ticks (3 s) each gun logs its computer's report beside the local aim
                // state.
                if (age % 60 == 0 && level.getBlockEntity(g.computerPlot) instanceof BallisticComputerBlockEntity c) {
                    FireReport rp = c.report();
                    BetterTargeting.LOGGER.info(
                            "[BetterTargeting/film] {} gun{}: {} '{}' range {} miss {} loaded {} yaw {} pitch {}",
                            ship.name, ship.guns.indexOf(g), rp.status(), rp.target(), (int) rp.range(),
                            String.format("%.2f", rp.miss()), g.loaded, (int) g.yaw, (int) g.pitch);
                }
            }
        }
    }

    private static Quaterniond desired(Course c, double t) {
        // Heading about world Y, then bank about the local x; applied to a vector the roll comes
        // first, so it tilts the hull about its keel before turning it to its heading.
        return new Quaterniond().rotateY(c.heading(t)).rotateX(c.bank(t));
    }

    /**
     * Keeps the ship on its course: the course velocity plus a correction toward its position, attitude
     * tracking toward the course heading and bank, and a yaw-rate feed-forward for the turn.
     */
    private static void steer(ServerSubLevel s, FilmShip ship, double t) {
        // With no valid body the ship gets no correction this tick.
        RigidBodyHandle h = RigidBodyHandle.of(s);
        if (!h.isValid()) {
            return;
        }
        Pose3dc pose = s.logicalPose();
        Vec3 want = ship.course.pos(t);
        // Central difference over 0.1 s, times 10, gives the course velocity in blocks per second.
        Vec3 vff = ship.course.pos(t + 0.05).subtract(ship.course.pos(t - 0.05)).scale(10); // dpos/dt
        Vector3d p = new Vector3d(pose.position());
        // Course velocity plus twice the position error per second. Example: 3 blocks behind the
        // course adds 6 blocks/s toward it.
        Vector3d vcmd = new Vector3d(vff.x, vff.y, vff.z).add(new Vector3d(want.x, want.y, want.z).sub(p).mul(2.0));
        Vector3d dv = vcmd.sub(h.getLinearVelocity(new Vector3d()));

        // Shortest-arc attitude error: qd * conj(q), take the vector part, scale into an axis-angle vector.
        Quaterniond q = new Quaterniond(pose.orientation());
        // err rotates the current orientation onto the desired one.
        Quaterniond err = desired(ship.course, t).mul(q.conjugate(new Quaterniond()));
        // q and -q are the same rotation; w ≥ 0 picks the arc of at most π instead of the long way
        // round.
        if (err.w < 0) {
            err.mul(-1);
        }
        // angle = 2 acos(w) and sin = sqrt(1 - w²) = sin(angle / 2), the length of the vector
        // part; min and max absorb rounding past ±1.
        double angle = 2 * Math.acos(Math.min(1, err.w));
        double sin = Math.sqrt(Math.max(0, 1 - err.w * err.w));
        // Dividing by sin gives the unit axis; below 1e-6 the error is near zero and no correction
        // is asked. Gain 2.5 per second: a 0.2 rad error asks 0.5 rad/s.
        Vector3d wcmd = sin < 1e-6 ? new Vector3d()
                : new Vector3d(err.x / sin, err.y / sin, err.z / sin).mul(angle * 2.5);
        // Feed-forward from the heading change over 0.1 s; on the 70-block circle at 5.5 blocks/s
        // its size is about 0.079 rad/s. angleDiff keeps the step small where the heading wraps
        // past ±π.
        double yawRate = angleDiff(ship.course.heading(t + 0.05), ship.course.heading(t - 0.05)) * 10;
        wcmd.add(0, yawRate, 0);

        // dw and dv are the changes from the current velocities to the commanded ones, passed to
        // the body in one call.
        Vector3d dw = wcmd.sub(h.getAngularVelocity(new Vector3d()));
        h.addLinearAndAngularVelocity(dv, dw);
    }

    private static double angleDiff(double a, double b) {
        // Wraps a - b into [-π, π]; Java's % keeps the sign of a - b, so both ends need a check.
        // Example: a = 3.1, b = -3.1 gives 6.2, wrapped to about -0.083.
        double d = (a - b) % (2 * Math.PI);
        if (d > Math.PI) {
            d -= 2 * Math.PI;
        }
        if (d < -Math.PI) {
            d += 2 * Math.PI;
        }
        return d;
    }

    /**
     * Order per tick: repair, delayed power-up, controller binding, reload, aim, fire.
     */
    private static void runGun(ServerLevel level, FilmShip ship, Gun g, long now) {
        // Every 100 ticks (5 s), on the same tick for all guns.
        if (now % 100 == 0) {
            repair(level, g, now);
        }
        // A rebuilt cannon is assembled by powering its mount.
        if (g.rebuildAt >= 0 && now >= g.rebuildAt) {
            // Same power-up as at age 3, three ticks after repair placed the new cannon.
            level.setBlockAndUpdate(g.mountPlot.west(), Blocks.REDSTONE_BLOCK.defaultBlockState());
            level.getBlockState(g.mountPlot).tick(level, g.mountPlot, level.getRandom());
            g.rebuildAt = -1;
        }
        // Nothing to do without an assembled, live cannon on the mount.
        if (!(level.getBlockEntity(g.mountPlot) instanceof CannonMountBlockEntity mount)
                || mount.getContraption() == null || !mount.getContraption().isAlive()) {
            return;
        }
        PitchOrientedContraptionEntity poce = mount.getContraption();
        // Set on every tick the cannon is found, so a rebuilt one is covered too.
        poce.setInvulnerable(true);
        // The control keeps the mount it was made for; a different instance means the mount was
        // replaced.
        if (g.wfc != null && g.wfc.cannonMount != mount) {
            g.wfc = null; // the mount block was replaced
        }
        if (g.wfc == null) {
            // All three controllers are needed; while any is missing the gun neither aims nor
            // fires.
            if (!(level.getBlockEntity(g.controllers[0]) instanceof AutoPitchControllerBlockEntity pitch)
                    || !(level.getBlockEntity(g.controllers[1]) instanceof AutoYawControllerBlockEntity yaw)
                    || !(level.getBlockEntity(g.controllers[2]) instanceof FireControllerBlockEntity fire)) {
                return;
            }
            g.wfc = new WeaponFiringControl(pitch, mount, yaw);
            g.wfc.fireController = fire;
        }
        // If the contraption is not a mounted cannon, reloadAt stays set and the reload is retried
        // next tick.
        if (g.reloadAt >= 0 && now >= g.reloadAt
                && poce.getContraption() instanceof AbstractMountedCannonContraption c) {
            reload(c);
            g.loaded = true;
            g.reloadAt = -1;
        }

        // Controllers and computer are rechecked each tick; losing any drops the control so it is
        // rebuilt once they are back.
        BlockEntity ep = level.getBlockEntity(g.controllers[0]);
        BlockEntity yp = level.getBlockEntity(g.controllers[1]);
        BlockEntity fp = level.getBlockEntity(g.controllers[2]);
        if (!(ep instanceof AutoPitchControllerBlockEntity pc) || !(yp instanceof AutoYawControllerBlockEntity yc)
                || !(fp instanceof FireControllerBlockEntity) || !(level.getBlockEntity(g.computerPlot) instanceof BallisticComputerBlockEntity)) {
            g.wfc = null;
            return;
        }
        // Slew the mount toward the controllers' target angles at a capped rate.
        g.wfc.tick();
        float ty = (float) yc.getTargetAngle();
        float tp = (float) pc.getTargetAngle();
        // After a build or rebuild the slew starts from zero rather than from the old cannon's
        // angles.
        if (!g.aimed) {
            g.yaw = 0;
            g.pitch = 0;
            g.aimed = true;
        }
        // Yaw on the shortest arc, at most 7 degrees per tick; pitch at most 3.
        float dy = ((ty - g.yaw) % 360 + 540) % 360 - 180;
        // dy is target minus current yaw wrapped into [-180, 180); adding 540 keeps the value
        // positive before the second %. Example: target 350 from 10 gives -20, so yaw steps -7 a
        // tick and reaches -10, the same bearing, on the third tick.
        g.yaw += Math.max(-7, Math.min(7, dy));
        // Pitch is not wrapped; it moves at most 3 degrees a tick toward the target.
        g.pitch += Math.max(-3, Math.min(3, tp - g.pitch));
        mount.setYaw(g.yaw);
        mount.setPitch(g.pitch);
        FireControllerBlockEntity fire = (FireControllerBlockEntity) level.getBlockEntity(g.controllers[2]);
        // A shot needs the global flag, a loaded bore and a powered fire controller all at once.
        if (firing && g.loaded && fire != null && fire.isPowered()
                && poce.getContraption() instanceof AbstractMountedCannonContraption c) {
            c.fireShot(level, poce);
            g.loaded = false;
            // Reload lands 70 to 94 ticks after the shot; onShot receives the gun's index in its
            // ship's list.
            g.reloadAt = now + RELOAD_TICKS + level.getRandom().nextInt(25);
            g.lastShot = now;
            g.shots++;
            onShot.accept(ship.name, ship.guns.indexOf(g));
        }
    }

    /** Repair crew: restore the blocks around the mount, and rebuild a destroyed cannon. */
    private static void repair(ServerLevel level, Gun g, long now) {
        // Only the block type is compared, so a block of the right type in another state is left
        // as is; a missing or different block gets the saved state back.
        g.station.forEach((p, st) -> {
            if (!level.getBlockState(p).is(st.getBlock())) {
                level.setBlock(p, st, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        });
        // Rebuild when the mount has no live cannon; the mount is powered a few ticks later in runGun.
        boolean cannon = level.getBlockEntity(g.mountPlot) instanceof CannonMountBlockEntity m
                && m.getContraption() != null && m.getContraption().isAlive();
        // Rebuilds only when the shell cache is set and no rebuild is waiting: the power block and
        // the seven cannon cells are cleared, a fresh loaded cannon placed, and the gun's state
        // reset as if new.
        if (!cannon && FilmStage.SHELL_CACHE != null && g.rebuildAt < 0) {
            level.setBlockAndUpdate(g.mountPlot.west(), Blocks.AIR.defaultBlockState());
            for (int i = -1; i < 6; i++) {
                level.setBlockAndUpdate(g.mountPlot.above(2).east(i), Blocks.AIR.defaultBlockState());
            }
            placeCannon(level, g.mountPlot, FilmStage.SHELL_CACHE);
            g.wfc = null;
            g.loaded = true;
            g.reloadAt = -1;
            g.aimed = false;
            // runGun powers the mount three ticks later, once the new cannon blocks are in place.
            g.rebuildAt = now + 3;
            BetterTargeting.LOGGER.info("[BetterTargeting/film] repair crew rebuilt a cannon at {}", g.mountPlot);
        }
    }

    /** Loads two charges and the cached shell into the bore, in front of the breech if there is one. */
    private static void reload(AbstractMountedCannonContraption c) {
        Direction o = c.initialOrientation();
        BlockPos p = c.getStartPos();
        List<BlockPos> bore = new ArrayList<>();
        // Walks from the start position along the initial orientation, at most 16 cells, while
        // each cell holds a big-cannon block entity.
        for (int i = 0; i < 16 && c.presentBlockEntities.get(p) instanceof IBigCannonBlockEntity; p = p.relative(o), i++) {
            bore.add(p);
        }
        StructureTemplate.StructureBlockInfo first =
                c.getBlocks().get(bore.isEmpty() ? p : bore.get(0));
        // If the first bore cell's block id contains "breech", loading starts one cell in.
        // Example: breech, two chambers and four barrels give a bore of 7 and at = 1, so charges
        // go to cells 1 and 2 and the shell to cell 3.
        int at = first != null
                && BuiltInRegistries.BLOCK.getKey(first.state().getBlock()).getPath().contains("breech") ? 1 : 0;
        // At least 4 cells with a breech, 3 without.
        if (bore.size() < at + CHARGES + 1) {
            return; // the bore is too short for the charges and the shell
        }
        for (int i = 0; i < CHARGES; i++) {
            ((IBigCannonBlockEntity) c.presentBlockEntities.get(bore.get(at + i)))
                    .cannonBehavior().loadBlock(charge());
        }
        // Without a cached shell only the charges are loaded.
        if (FilmStage.SHELL_CACHE != null) {
            ((IBigCannonBlockEntity) c.presentBlockEntities.get(bore.get(at + CHARGES)))
                    .cannonBehavior().loadBlock(FilmStage.SHELL_CACHE);
        }
    }

    /** The HE shell with its impact fuze, shared by all guns. */
    @Nullable
    private static StructureTemplate.StructureBlockInfo SHELL_CACHE;

    public static void prepareShell(ServerLevel level, BlockPos tmp) {
        // Captures the fuzed shell at tmp; repair and reload read the result.
        SHELL_CACHE = heShell(level, tmp);
    }

    // --- helpers ---
    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
    }

    private static BlockState state(String id, String... props) {
        BlockState s = block(id).defaultBlockState();
        // props are name, value pairs; a trailing unpaired name is ignored, as is a name the block
        // has no property for.
        for (int i = 0; i + 1 < props.length; i += 2) {
            Property<?> p = s.getBlock().getStateDefinition().getProperty(props[i]);
            if (p != null) {
                s = with(s, p, props[i + 1]);
            }
        }
        return s;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String value) {
        Optional<T> v = p.getValue(value);
        // A value the property cannot parse leaves the state unchanged.
        return v.isPresent() ? s.setValue(p, v.get()) : s;
    }
}
