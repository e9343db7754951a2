package com.lanvizo.bettertargeting.client.film;

import com.mojang.datafixers.util.Pair;
import com.lanvizo.bettertargeting.BetterTargeting;
import com.lanvizo.bettertargeting.client.BallisticComputerScreen;
import com.lanvizo.bettertargeting.client.BattleMapScreen;
import com.lanvizo.bettertargeting.client.CameraView;
import com.lanvizo.bettertargeting.film.FilmStage;
import com.lanvizo.bettertargeting.net.ChairActionPayload;
import com.lanvizo.bettertargeting.optic.OpticMath;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

/**
 * Drives the recorded film. While {@link FilmStage#ENABLED}:
 *
 * <ol>
 *   <li>waits for the title screen, then creates a fresh world with a fixed seed,</li>
 *   <li>sets the options and finds open sea near the spawn,</li>
 *   <li>builds the chosen scene there (and seats the player in the ui scene),</li>
 *   <li>runs a scripted, smoothed camera while recording frames, sounds and markers to an .mp4,</li>
 *   <li>then quits the game.</li>
 * </ol>
 */
@EventBusSubscriber(modid = "createbettertargeting", value = Dist.CLIENT)
public final class FilmDirector {
    private FilmDirector() {}

    /** Fixed world seed: the same world every take. */
    private static final long SEED = 7220861L;

    private static int stage; private static long stageAt;
    @Nullable private static FilmRecorder rec;
    private static boolean cinematic() { return FilmStage.ENABLED && !FilmStage.SCENE.equals("ui"); }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        if (!FilmStage.ENABLED) return;
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        double since = (now - stageAt) / 1000.0;
        switch (stage) {
            case 0 -> {
                // Only the title screen is a safe place to start a new world from; until it shows,
                // the tick waits.
                if (!(mc.screen instanceof TitleScreen)) return;
                String name = "film_" + FilmStage.SCENE;
                // Any world left by an earlier take is removed first so the build starts from a
                // fresh world with the same seed.
                deleteWorld(mc, name);
                // A normal spectator world with daylight, weather and mob spawning switched off,
                // so every take looks the same.
                GameRules rules = new GameRules();
                rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null);
                rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, null);
                rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
                LevelSettings settings = new LevelSettings(name, GameType.SPECTATOR, false,
                        Difficulty.PEACEFUL, true, rules, WorldDataConfiguration.DEFAULT);
                mc.createWorldOpenFlows().createFreshLevel(name, settings,
                        new WorldOptions(SEED, true, false), WorldPresets::createNormalWorldDimensions,
                        new TitleScreen());
                next();
            }
            case 1 -> {
                // The world counts as ready only once the player, level and integrated server
                // exist and the loading screen has closed.
                if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null
                        || mc.screen != null) return;
                options(mc);
                MinecraftServer server = mc.getSingleplayerServer();
                // World changes run on the server thread through execute, never from the client
                // tick.
                server.execute(() -> findSea(server));
                next();
            }
            case 2 -> {
                // Give the world time to load before building.
                if (since <= 30) return;
                MinecraftServer server = mc.getSingleplayerServer();
                boolean ui = FilmStage.SCENE.equals("ui");
                server.execute(() -> {
                    ServerLevel level = server.overworld();
                    // A single-player world has exactly the one player, so index 0 is that player.
                    ServerPlayer p = server.getPlayerList().getPlayers().get(0);
                    // The shell first, then the scene.
                    FilmStage.prepareShell(level, BlockPos.containing(FilmStage.centre).above(60));
                    FilmStage.build(level, FilmStage.centre, FilmStage.SCENE, ui ? p : null);
                });
                next();
            }
            case 3 -> {
                // Waits for the build to register at least one ship; scripting before that would
                // give shots with no ships to frame.
                if (since <= 3 || FilmStage.SHIPS.isEmpty()) return;
                // Only the ui scene seats the player; the others fly the scripted camera.
                if (FilmStage.SCENE.equals("ui")) seat(mc);
                script();
                rec = FilmRecorder.start(
                        new File(mc.gameDirectory, "film/" + FilmStage.SCENE + ".mp4"));
                // A marker for every gun shot as it happens.
                FilmStage.onShot = (ship, gun) -> { if (rec != null) rec.mark("shot " + ship + " gun" + gun); };
                // Forces the first call to view to start shot 0 and stamp its marker.
                shotIndex = -1;
                next();
            }
            case 4 -> {
                // The recorder failed to start, so there is nothing to film and the game quits.
                if (rec == null) { mc.stop(); return; }
                double t = rec.seconds();
                if (t >= fireAt && !FilmStage.firing) {
                    // The firing flag is set on the server thread, where the scene reads it; the
                    // fire marker is stamped once because the flag check guards it.
                    mc.getSingleplayerServer().execute(() -> FilmStage.firing = true);
                    rec.mark("fire");
                }
                if (FilmStage.SCENE.equals("ui")) uiTick(mc, t);
                else if (shotIndex >= SCRIPT.size()) endAt = Math.min(endAt, t);
                // Keep the player at the camera position.
                if (mc.player != null && cam != null && cinematic()) {
                    // The eye sits 1.6 blocks above the feet, so chunks and sounds load around the
                    // camera rather than around the spawn point.
                    mc.player.setPos(cam.pos.x, cam.pos.y - 1.6, cam.pos.z);
                    mc.player.setDeltaMovement(Vec3.ZERO);
                }
                rec.flushEvents();
                // Once the recording stops, stage 5 waits a second before quitting.
                if (t >= endAt) { rec.stop(); rec = null; next(); }
            }
            case 5 -> { if (since > 1) mc.stop(); }
            default -> {}
        }
    }

    private static void next() { stage++; stageAt = System.currentTimeMillis(); }

    private static void deleteWorld(Minecraft mc, String name) {
        File dir = new File(mc.gameDirectory, "saves/" + name);
        if (!dir.isDirectory()) return;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            // Reverse order deletes files before their folders, so each directory is empty by the
            // time it is deleted; failed deletes are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {}
    }

    private static void options(Minecraft mc) {
        Options o = mc.options;
        o.pauseOnLostFocus = false;
        o.hideGui = cinematic();
        // Fixed view settings so every take frames and loads the same; the GUI is hidden only in
        // the cinematic scenes.
        o.fov().set(70);
        o.renderDistance().set(14);
        o.simulationDistance().set(12);
        o.bobView().set(false);
        // Master volume low but above zero, so sounds are still played and can be caught by the
        // recorder.
        o.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.02); // quiet, not silent
        o.getSoundSourceOptionInstance(SoundSource.MUSIC).set(0.0);
        o.getSoundSourceOptionInstance(SoundSource.AMBIENT).set(0.0);
        o.getSoundSourceOptionInstance(SoundSource.BLOCKS).set(1.0);
        o.getSoundSourceOptionInstance(SoundSource.NEUTRAL).set(1.0);
    }

    /**
     * Sets the time and weather, finds the nearest ocean from the spawn and puts the stage
     * centre past it, then moves the player above the centre.
     */
    private static void findSea(MinecraftServer server) {
        ServerLevel level = server.overworld();
        level.setDayTime(FilmStage.SCENE.equals("fleet") ? 11600 : 4000);
        // A long clear spell with no rain or thunder, so the weather stays still for the whole
        // take.
        level.setWeatherParameters(1000000, 0, false, false);
        BlockPos spawn = level.getSharedSpawnPos();
        // The nearest ocean, deep or not, within 4000 blocks of the spawn.
        Pair<BlockPos, Holder<Biome>> found = level.findClosestBiome3d(b -> b.is(BiomeTags.IS_DEEP_OCEAN)
                || b.is(BiomeTags.IS_OCEAN), spawn, 4000, 32, 64);
        BlockPos sea = found == null ? spawn : found.getFirst();
        // Push the centre 110 blocks further out, away from the spawn.
        Vec3 out = Vec3.atCenterOf(sea).subtract(Vec3.atCenterOf(spawn));
        // When the sea search lands on the spawn itself there is no outward direction, so +X is
        // used.
        out = out.lengthSqr() < 1 ? new Vec3(1, 0, 0) : out.normalize();
        BlockPos c = BlockPos.containing(Vec3.atCenterOf(sea).add(out.scale(110)));
        seaY = level.getSeaLevel();
        FilmStage.centre = new Vec3(c.getX() + .5, seaY + 34, c.getZ() + .5);

        ServerPlayer p = server.getPlayerList().getPlayers().get(0);
        // The player is put 36 blocks above the stage centre (sea level + 70 against + 34) so the
        // area loads before building.
        p.teleportTo(level, c.getX() + .5, seaY + 70, c.getZ() + .5, 0, 30);
        BetterTargeting.LOGGER.info("[BetterTargeting/film] spawn {}, sea at {}, centre {}", spawn, sea, FilmStage.centre);
    }

    /**
     * Written on the server thread in findSea and read back through FilmStage.centre; volatile so
     * the client thread sees the update.
     */
    private static volatile double seaY = 63;

    /** Seat the player, in creative mode, on the first red ship's chair. */
    private static void seat(Minecraft mc) {
        MinecraftServer server = mc.getSingleplayerServer();
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayers().get(0);
            FilmStage.FilmShip red = ship(FilmStage.Side.RED, 0);
            if (red == null || red.chairPlot == null) return;
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = false;
            // Standing the player on the chair block before sitting down keeps the seat within
            // reach.
            p.teleportTo(server.overworld(), red.chairPlot.getX() + .5, red.chairPlot.getY() + 1,
                    red.chairPlot.getZ() + .5, 0, 0);
            SeatBlock.sitDown(server.overworld(), red.chairPlot, p);
        });
    }

    // Recording ----------------------------------------------------------------------------

    @SubscribeEvent static void frame(RenderFrameEvent.Post e) { if (rec != null) rec.frame(); }

    @SubscribeEvent static void sound(PlaySoundEvent e) {
        // Only sounds that resolve to a real sound are recorded; an unresolvable one would be left
        // out of the audio.
        if (rec != null && e.getSound() != null &&
                e.getSound().resolve(Minecraft.getInstance().getSoundManager()) != null) rec.sound(e.getSound());
    }

    @SubscribeEvent static void fov(ViewportEvent.ComputeFov e) {
        // The smoothed FOV is used when there is one, so the zoom eases along with the position.
        if (cinematic() && cam != null && stage == 4) e.setFOV(smooth == null ? cam.fov : smooth.fov);
    }

    /**
     * No hand in the cinematic frames while filming.
     */
    @SubscribeEvent static void hand(RenderHandEvent e) { if (cinematic() && stage == 4) e.setCanceled(true); }

    // The camera ---------------------------------------------------------------------------

    record Cam(Vec3 pos, Vec3 look, double fov) {
        Cam lerp(Cam o, double f) {
            return new Cam(pos.lerp(o.pos, f), look.lerp(o.look, f), fov + (o.fov - fov) * f);
        }
    }

    /** One beat of the edit: a name, a length, a smoothing time and how to build the camera for it every frame. */
    record Shot(String name, double dur, double tau,
                BiFunction<Double, Float, Cam> at) {}

    private static final List<Shot> SCRIPT = new ArrayList<>();
    private static int shotIndex = -1;
    private static double shotStart;
    @Nullable private static Cam cam, smooth;
    private static long lastFrame;
    /** The entity id of the shell a shell shot follows, so it keeps following the same one. */
    private static int trackedShell = -1;
    private static double shellGoneAt = -1, fireAt = 1e9, endAt = 1e9;

    @Nullable
    public static CameraView.View view(float partialTick) {
        if (!cinematic() || stage != 4 || rec == null) return null;
        double t = rec.seconds();
        // A shot advances when its duration has run out or when a shell shot has lost its shell;
        // advancing resets the smoothing and the tracked shell, so the next shot starts from its
        // own raw pose.
        if (shotIndex < 0 || (shotIndex < SCRIPT.size() && t - shotStart >= SCRIPT.get(shotIndex).dur) || shellDone(t)) {
            shotIndex++; shotStart = t; smooth = null; trackedShell = -1; shellGoneAt = -1;
            if (shotIndex < SCRIPT.size()) rec.mark("camera " + SCRIPT.get(shotIndex).name);
        }
        // Past the last shot the camera holds the last raw pose; tick then ends the recording on
        // the next client tick.
        if (shotIndex >= SCRIPT.size()) return cam == null ? null : toView(cam);
        Shot s = SCRIPT.get(shotIndex);
        Cam c = s.at.apply(t - shotStart, partialTick);
        if (c == null) c = cam;
        if (c == null) return null;
        // Time-based exponential smoothing: the same feel at any frame rate, and no jumps
        // inside a shot. The recorder gets the smoothed position.
        long nowNs = System.nanoTime();
        // The frame gap is capped at 0.1 s so a long stall (a world save, a screen switch) moves
        // the smoothed camera at most one capped step rather than snapping it; the first frame
        // assumes 0.016 s.
        double dt = lastFrame == 0 ? 0.016 : Math.min(0.1, (nowNs - lastFrame) / 1e9);
        lastFrame = nowNs;
        // The blend factor is 1 - exp(-dt / tau), which depends only on elapsed time: with tau
        // 0.25 and dt 0.016 it is about 0.062 per frame, and two 0.008 s frames give the same
        // result as one 0.016 s frame. A tau of zero or less, or a fresh shot, takes the raw pose.
        smooth = smooth == null || s.tau <= 0 ? c : smooth.lerp(c, 1 - Math.exp(-dt / s.tau));
        cam = c;
        rec.camPos = smooth.pos;
        return toView(smooth);
    }

    /** A shell shot holds only while there is still a shell to hold it: an empty sea is not a shot. */
    private static boolean shellDone(double t) {
        return shotIndex >= 0 && shotIndex < SCRIPT.size()
                && SCRIPT.get(shotIndex).name.startsWith("shell")
                && shellGoneAt >= 0 && t - shellGoneAt > 1.4;
    }

    private static CameraView.View toView(Cam c) {
        Vec3 d = c.look.subtract(c.pos);
        // A look point on top of the position has no direction; it falls back to facing +Z instead
        // of producing NaN angles.
        d = d.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : d.normalize();
        // Minecraft yaw: 0 faces +Z and 90 faces -X, hence atan2(-x, z); pitch is positive when
        // looking down, hence the minus on y.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // The y component is clamped to [-1, 1] before asin, since rounding after normalize can
        // push it just past 1 and give NaN.
        float pitch = (float) Math.toDegrees(Math.asin(-Math.max(-1, Math.min(1, d.y))));
        return new CameraView.View(c.pos, new OpticMath.Angles(yaw, pitch, 0, d));
    }

    // The script --------------------------------------------------------------------------

    @Nullable
    private static FilmStage.FilmShip ship(FilmStage.Side side, int i) {
        int n = 0;
        // Counts only the ships of the given side, so i is the index within that side in SHIPS
        // order; returns null when that side has fewer than i + 1 ships.
        for (FilmStage.FilmShip s : FilmStage.SHIPS) if (s.side == side && n++ == i) return s;
        return null;
    }

    @Nullable
    private static Pose3dc pose(@Nullable FilmStage.FilmShip s, float pt) {
        if (s == null) return null;
        // The ship is found through the sub-level holding its deck plot; if that is not loaded on
        // the client every camera built on this ship returns null and the shot holds the last
        // pose.
        ClientSubLevel c = Sable.HELPER.getContainingClient(BlockPos.containing(s.deckPlot));
        return c == null ? null : c.renderPose(pt);
    }

    @Nullable
    private static Vec3 on(@Nullable FilmStage.FilmShip s, float pt, double x, double y, double z) {
        Pose3dc p = pose(s, pt);
        // Offsets are in the ship's plot frame, added to the deck plot before the pose carries
        // them to world space, so they turn with the ship.
        return p == null ? null : p.transformPosition(s.deckPlot.add(x, y, z));
    }

    @Nullable
    private static Vec3 mid(@Nullable FilmStage.FilmShip s, float pt) { return on(s, pt, 0, 4, 0); }

    /** A gun's pivot in world space, carried by the ship's render pose. */
    @Nullable
    private static Vec3 gun(@Nullable FilmStage.FilmShip s, int g, float pt) {
        Pose3dc p = pose(s, pt);
        // A gun index past the ship's gun list gives null rather than an exception, so a script
        // may name a gun a ship lacks.
        if (p == null || g >= s.guns.size()) return null;
        return p.transformPosition(s.guns.get(g).pivotPlot());
    }

    /**
     * A purely vertical vector has no horizontal heading; +X is used instead of dividing by zero.
     */
    private static Vec3 flat(Vec3 v) { Vec3 f = new Vec3(v.x, 0, v.z); return f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize(); }

    private static double smoothstep(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }

    // Shots. Each one is a small closure returning a camera pose for the time into the shot
    // (or null to hold the last one); the scene only chooses which shots run, in what order,
    // with what lengths.

    private static Shot orbit(String n, FilmStage.Side side, int i, double dur, double radius,
            double height, double startDeg, double degPerS, double fov) {
        return new Shot(n, dur, 0.12, (s, pt) -> {
            Vec3 c = mid(ship(side, i), pt);
            if (c == null) return null;
            double a = Math.toRadians(startDeg + degPerS * s);
            return new Cam(c.add(Math.cos(a) * radius, height, Math.sin(a) * radius), c, fov);
        });
    }

    /**
     * Shared keys for once-only actions and log throttling across the whole run; never cleared, so
     * each ui action fires once per launch.
     */
    private static final Set<String> DONE = new HashSet<>();

    /** A camera behind and above a gun, looking at the nearest enemy. */
    private static Shot overGun(String n, FilmStage.Side side, int i, int g, double dur,
            double back, double up, double right, double fov) {
        return new Shot(n, dur, 0.25, (s, pt) -> {
            FilmStage.FilmShip me = ship(side, i);
            Vec3 pv = gun(me, g, pt), enemy = nearestEnemy(me, pt);
            if (pv == null || enemy == null) return null;
            Vec3 d = flat(enemy.subtract(pv));
            // The heading is horizontal, so crossing with up gives a unit vector to the right of
            // the line of fire; a negative "right" puts the camera on the left.
            Vec3 r = d.cross(new Vec3(0, 1, 0)).normalize();
            Vec3 pos = pv.subtract(d.scale(back)).add(0, up, 0).add(r.scale(right));
            // DONE doubles as a log throttle here: each shot logs at most once per whole second of
            // shot time.
            if (rec != null && DONE.add(n + (int) (s * 1))) BetterTargeting.LOGGER.info(
                    "[BetterTargeting/film] {} s={} pv {} mid {} enemy {} cam {} deckPlot {} pivotPlot {}", n, s, pv, mid(me, pt), enemy, pos, me.deckPlot, me.guns.get(g).pivotPlot());
            // Look just below the enemy's middle.
            return new Cam(pos, enemy.add(0, -2, 0), fov);
        });
    }

    /** A close-up of a gun from in front of it, looking back at it. */
    private static Shot muzzle(String n, FilmStage.Side side, int i, int g, double dur) {
        return new Shot(n, dur, 0.25, (s, pt) -> {
            FilmStage.FilmShip me = ship(side, i);
            Vec3 pv = gun(me, g, pt), enemy = nearestEnemy(me, pt);
            if (pv == null || enemy == null) return null;
            Vec3 d = flat(enemy.subtract(pv));
            Vec3 r = d.cross(new Vec3(0, 1, 0)).normalize();
            // In front of the gun, off to the side and low, drifting sideways over the shot.
            Vec3 pos = pv.add(d.scale(6.5)).add(r.scale(5.0 - s * 0.35)).add(0, -0.6, 0);
            return new Cam(pos, pv.add(d.scale(-1)).add(0, 0.3, 0), 62);
        });
    }

    private static Shot deck(String n, FilmStage.Side side, int i, double dur,
            double x, double y, double z, double fov) {
        return new Shot(n, dur, 0.2, (s, pt) -> {
            FilmStage.FilmShip me = ship(side, i);
            Vec3 pos = on(me, pt, x, y, z), enemy = nearestEnemy(me, pt);
            return pos == null || enemy == null ? null : new Cam(pos, enemy, fov);
        });
    }

    /** A camera fixed to a ship, looking ahead along its deck. */
    private static Shot chase(String n, FilmStage.Side side, int i, double dur,
            double x, double y, double z, double fov) {
        return new Shot(n, dur, 0.2, (s, pt) -> {
            FilmStage.FilmShip me = ship(side, i);
            Vec3 pos = on(me, pt, x, y, z), look = on(me, pt, 14, 3, 0);
            return pos == null ? null : new Cam(pos, look, fov);
        });
    }

    /** A camera moving between two points around the stage centre, looking at one ship. */
    private static Shot fixed(String n, FilmStage.Side side, int i, double dur, Vec3 from, Vec3 to, double fov) {
        return new Shot(n, dur, 0.3, (s, pt) -> {
            Vec3 c = mid(ship(side, i), pt);
            if (c == null) return null;
            // Positions are offsets from the stage centre, eased by smoothstep so the move starts
            // and stops gently.
            Vec3 pos = FilmStage.centre.add(from.lerp(to, smoothstep(s / dur)));
            return new Cam(pos, c, fov);
        });
    }

    /** A camera moving between two points around the stage centre, looking at the middle of all ships. */
    private static Shot wide(String n, double dur, Vec3 from, Vec3 to, double fov) {
        return new Shot(n, dur, 0.3, (s, pt) -> {
            Vec3 sum = Vec3.ZERO; int k = 0;
            for (FilmStage.FilmShip sh : FilmStage.SHIPS) {
                Vec3 c = mid(sh, pt);
                if (c == null) continue;
                sum = sum.add(c); k++;
            }
            if (k == 0) return null;
            Vec3 look = sum.scale(1.0 / k);
            // The camera looks at the average of all loaded ship middles; with none loaded the
            // shot holds the last pose.
            return new Cam(FilmStage.centre.add(from.lerp(to, smoothstep(s / dur))), look, fov);
        });
    }

    /**
     * Follow a young shell from the ship's guns; until one shows up, the shot looks over the gun.
     */
    private static Shot shell(String n, FilmStage.Side side, int i, int g, double maxDur) {
        Shot wait = overGun(n, side, i, g, maxDur, 3.5, 1.5, 1.3, 64);
        return new Shot("shell " + n, maxDur, 0.06, (s, pt) -> {
            Minecraft mc = Minecraft.getInstance();
            // A tracked shell is looked up by id every frame, so the shot stays on one projectile
            // even when others come nearer.
            Entity e = trackedShell >= 0 ? mc.level.getEntity(trackedShell) : null;
            if (trackedShell < 0) {
                FilmStage.FilmShip me = ship(side, i);
                for (Entity x : mc.level.entitiesForRendering()) {
                    if (x instanceof AbstractCannonProjectile
                            && rec != null && DONE.add("seen " + x.getId())) {
                        Vec3 pv = gun(me, 0, pt);
                        BetterTargeting.LOGGER.info("[BetterTargeting/film] shell {} age {} at {} (gun0 at {})", x.getId(), x.tickCount, x.position(), pv);
                    }
                    // Only a shell that is young and near one of this ship's guns.
                    if (!(x instanceof AbstractCannonProjectile)
                            || x.tickCount >= 12 || me == null) continue;
                    for (int k = 0; k < me.guns.size(); k++) {
                        Vec3 pv = gun(me, k, pt);
                        // The catch radius grows 12 blocks per tick of age, roughly keeping up
                        // with a shell that has already left the muzzle; together with the age
                        // limit of 12 ticks this keeps older shells from another volley out.
                        if (pv != null && pv.distanceTo(x.position()) < 12 + x.tickCount * 12) {
                            trackedShell = x.getId(); e = x;
                        }
                    }
                }
                // No shell yet: the shot falls back to the over-gun view, with its own framing,
                // until one is caught.
                if (e == null) return wait.at.apply(s, pt);
            }
            // Reached both when the tracked shell has been removed and when its id no longer
            // resolves; shellGoneAt is stamped once, and shellDone ends the shot 1.4 s later.
            if (e == null || e.isRemoved()) {
                // The shell is gone: hold the last pose until the shot gives up on it.
                if (shellGoneAt < 0 && rec != null) shellGoneAt = rec.seconds();
                return cam;
            }
            Vec3 p = e.getPosition(pt);
            Vec3 v = e.getDeltaMovement();
            Vec3 d = v.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : v.normalize();
            // Behind the shell and just above, looking ahead along its path.
            return new Cam(p.subtract(d.scale(7)).add(0, 1.6, 0), p.add(d.scale(30)), 62);
        });
    }

    @Nullable
    private static Vec3 nearestEnemy(@Nullable FilmStage.FilmShip me, float pt) {
        Vec3 at = mid(me, pt);
        if (at == null) return null;
        Vec3 best = null;
        for (FilmStage.FilmShip o : FilmStage.SHIPS) {
            // Only ships of the other side count; the distance compares squared values, which
            // gives the same order without the root.
            if (o.side == me.side) continue;
            Vec3 c = mid(o, pt);
            if (c != null && (best == null || c.distanceToSqr(at) < best.distanceToSqr(at))) best = c;
        }
        return best;
    }

    // The scenes: the order and lengths of their shots.

    private static void script() {
        // The script is rebuilt from scratch for the current scene; fireAt and endAt keep their
        // defaults of 1e9 (never) unless the scene sets them.
        SCRIPT.clear();
        FilmStage.Side R = FilmStage.Side.RED, B = FilmStage.Side.BLUE;
        switch (FilmStage.SCENE) {
            case "fleet" -> {
                fireAt = 4;
                SCRIPT.add(wide("wide approach", 10, new Vec3(-190, 40, -150), new Vec3(-150, 25, -120), 55));
                SCRIPT.add(orbit("orbit red lead", R, 0, 8, 34, 9, 200, 10, 62));
                SCRIPT.add(overGun("salvo red", R, 0, 0, 10, 3.5, 1.5, 1.3, 64));
                SCRIPT.add(muzzle("blue guns", B, 1, 0, 9));
                SCRIPT.add(shell("red lead", R, 1, 0, 7));
                SCRIPT.add(fixed("low water", R, 1, 10, new Vec3(0, -30, 0), new Vec3(10, -26, 10), 58));
                SCRIPT.add(chase("chase blue", B, 0, 9, -36, 13, 12, 64));
                SCRIPT.add(overGun("salvo blue", B, 2, 1, 10, 3.5, 1.5, -1.3, 64));
                SCRIPT.add(wide("top", 9, new Vec3(-30, 150, -60), new Vec3(30, 140, -40), 60));
                SCRIPT.add(shell("blue", B, 0, 0, 7));
                SCRIPT.add(orbit("orbit red line", R, 1, 12, 60, 18, 40, -8, 60));
                SCRIPT.add(muzzle("red guns", R, 2, 1, 9));
                SCRIPT.add(wide("final", 14, new Vec3(150, 20, 170), new Vec3(210, 45, 230), 55));
            }
            case "ui" -> {
                // The ui scene sets a fixed end time, as it has no shots to run out.
                fireAt = 2; endAt = 112;
                // The ui scene has no camera shots; it is scripted in uiTick.
            }
            default -> {
                fireAt = 9;
                SCRIPT.add(wide("establish", 9, new Vec3(-160, 45, -120), new Vec3(-130, 30, -100), 58));
                SCRIPT.add(orbit("orbit red", R, 0, 9, 32, 8, 200, 9, 62));
                SCRIPT.add(overGun("gun red", R, 0, 0, 11, 3.5, 1.5, 1.3, 64));
                SCRIPT.add(shell("red", R, 0, 0, 7));
                SCRIPT.add(muzzle("blue guns", B, 0, 0, 9));
                SCRIPT.add(chase("chase blue", B, 0, 9, -34, 12, 10, 64));
                SCRIPT.add(fixed("low centre", R, 0, 10, new Vec3(0, -26, 0), new Vec3(8, -22, 8), 56));
                SCRIPT.add(overGun("gun blue", B, 0, 1, 11, 3.5, 1.5, -1.3, 64));
                SCRIPT.add(shell("blue", B, 0, 1, 7));
                SCRIPT.add(orbit("orbit blue", B, 0, 9, 34, 7, 20, -9, 62));
                SCRIPT.add(wide("top", 8, new Vec3(0, 130, -50), new Vec3(20, 125, -30), 62));
                SCRIPT.add(muzzle("red guns", R, 0, 1, 9));
                SCRIPT.add(shell("red 2", R, 0, 1, 7));
                SCRIPT.add(orbit("orbit red wide", R, 0, 12, 56, 15, 120, 7, 58));
                SCRIPT.add(wide("final", 11, new Vec3(120, 18, 150), new Vec3(170, 40, 200), 55));
            }
        }
    }

    /**
     * The {@code ui} scene: the seated player faces the blue ship and opens the battle map,
     * the optic, the ballistic computer pages and the ponders in turn, at fixed times.
     */
    private static void uiTick(Minecraft mc, double t) {
        FilmStage.FilmShip red = ship(FilmStage.Side.RED, 0), blue = ship(FilmStage.Side.BLUE, 0);
        if (mc.player == null || red == null || blue == null) return;
        // Partial tick 1 uses the pose at the end of the current tick.
        Vec3 target = mid(blue, 1);

        // Turn the player toward the blue ship; while the optic is open, aim the optic instead.
        boolean optic = CameraView.active();
        if (target != null && mc.screen == null && !optic) {
            Vec3 d = target.subtract(mc.player.getEyePosition()).normalize();
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            // Unlike toView, d.y is not clamped here, so a normalize rounding just past 1 would
            // give a NaN pitch.
            float pitch = (float) Math.toDegrees(Math.asin(-d.y));
            // The yaw difference is wrapped into [-180, 180) so the turn takes the short way: from
            // 170 to -170 degrees it gives +20, not -340. Java's % keeps the sign, hence the +540
            // before the second %.
            float dy = ((yaw - mc.player.getYRot()) % 360 + 540) % 360 - 180;
            mc.player.setYRot(mc.player.getYRot() + dy * 0.15f);
            mc.player.setXRot(mc.player.getXRot() + (pitch - mc.player.getXRot()) * 0.15f);
        }
        if (optic && target != null) aimOptic(red, target);

        once(t, 8, "battle map", () -> mc.setScreen(new BattleMapScreen()));
        once(t, 12, "mark blue", () -> PacketDistributor.sendToServer(
                new ChairActionPayload(2, "ship:" + blue.id, Vec3.ZERO)));
        once(t, 19, "map closed", () -> mc.setScreen(null));
        once(t, 21, "optic", () -> PacketDistributor.sendToServer(ChairActionPayload.of(0)));
        once(t, 26, "zoom 2", () -> CameraView.scroll(1));
        once(t, 30, "zoom 4", () -> CameraView.scroll(1));
        once(t, 35, "optic closed", CameraView::close);
        once(t, 37, "computer gun", () -> mc.setScreen(
                new BallisticComputerScreen(red.guns.get(0).mountPlot.north(), 0)));
        once(t, 44, "computer targets", () -> mc.setScreen(
                new BallisticComputerScreen(red.guns.get(0).mountPlot.north(), 1)));
        once(t, 50, "computer stats", () -> mc.setScreen(
                new BallisticComputerScreen(red.guns.get(0).mountPlot.north(), 2)));
        once(t, 56, "screens closed", () -> mc.setScreen(null));

        // The ponders, one for each item.
        once(t, 64, "ponder computer", () -> ponder(mc, "ballistic_computer"));
        once(t, 86, "ponder optic", () -> ponder(mc, "camera_optic"));
        once(t, 100, "ponder chair", () -> ponder(mc, "command_chair"));
    }

    private static void once(double t, double at, String what, Runnable r) {
        // Runs the action at the first tick at or after its time and never again; the marker is
        // written just before it.
        if (t < at || !DONE.add(what)) return;
        if (rec != null) rec.mark(what);
        r.run();
    }

    /** Opens the Ponder screen for one of this mod's items. */
    private static void ponder(Minecraft mc, String item) {
        mc.setScreen(PonderUI.of(
                new ItemStack(BuiltInRegistries.ITEM
                        .get(BetterTargeting.id(item)))));
    }

    /** Turn the optic toward the target, in the ship's local frame. */
    private static void aimOptic(FilmStage.FilmShip red, Vec3 target) {
        Pose3dc p = pose(red, 1);
        CameraView.View v = CameraView.view(1);
        if (p == null || v == null) return;
        Vec3 d = target.subtract(v.pos()).normalize();
        // The world direction is turned back by the ship's orientation, so the optic angles are
        // measured in the ship's own frame.
        Vector3d l = new Quaterniond(p.orientation())
                .transformInverse(new Vector3d(d.x, d.y, d.z));
        double yaw = Math.toDegrees(Math.atan2(-l.x, l.z));
        double pitch = Math.toDegrees(Math.asin(-l.y));
        // CameraView keeps its angles private, so they are set by reflection.
        try {
            Field fy = CameraView.class.getDeclaredField("localYaw");
            Field fp = CameraView.class.getDeclaredField("localPitch");
            fy.setAccessible(true); fp.setAccessible(true);
            double cy = fy.getDouble(null), cp = fp.getDouble(null);
            // Ease toward the target instead of jumping.
            double dy = ((yaw - cy) % 360 + 540) % 360 - 180;
            fy.setDouble(null, cy + dy * 0.2);
            fp.setDouble(null, cp + (pitch - cp) * 0.2);
        } catch (ReflectiveOperationException ignored) {}
    }
}
