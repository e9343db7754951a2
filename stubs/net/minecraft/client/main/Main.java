// Stand-in for Minecraft 1.21.1's client entry point (net.minecraft.client.main.Main): a singleplayer client with an integrated server.
package net.minecraft.client.main;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Throwable {
        Launcher.launch(Dist.CLIENT, Main.class.getName(), args);
    }

    /**
     * Called by the Launcher once the mods are loaded: 20 client ticks a second (as fast as possible with
     * -Dclient.fast=true) until Minecraft.stop(), or -Dclient.maxTicks=N ticks.
     */
    public static void run(String[] args) throws InterruptedException {
        Minecraft mc = start(new File("run"));
        boolean fast = Boolean.getBoolean("client.fast");
        long maxTicks = Long.getLong("client.maxTicks", Long.MAX_VALUE);
        long next = System.nanoTime();
        for (long tick = 0; mc.isRunning() && tick < maxTicks; tick++) {
            tick(mc);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            // The loop sleeps to hold 20 ticks a second, with one frame drawn per tick; Minecraft
            // draws frames as often as it can between ticks.
            if (!fast && wait > 0) Thread.sleep(wait / 1_000_000L);
        }
        stop(mc);
    }

    /** Posts the client registration events, starts the integrated server with a stone floor and joins it. */
    public static Minecraft start(File gameDirectory) {
        Minecraft mc = new Minecraft(gameDirectory);
        ModLoader.postModBus(new RegisterKeyMappingsEvent(mc.options));
        ModLoader.postModBus(new RegisterGuiLayersEvent(mc.guiLayers));
        ModLoader.postModBus(new EntityRenderersEvent.RegisterRenderers(mc.entityRenderers));
        MinecraftServer server = new MinecraftServer();
        ServerLevel overworld = server.overworld();
        for (int x = -48; x < 48; x++)
            for (int z = -48; z < 96; z++) overworld.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 2);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev");
        ServerPlayer serverPlayer = new ServerPlayer(server, overworld, profile);
        serverPlayer.moveTo(0.5, 64, 0.5, 0, 0);
        server.getPlayerList().placeNewPlayer(serverPlayer);
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        LocalPlayer player = new LocalPlayer(level, profile);
        level.addFreshEntity(player);
        mc.joinSingleplayer(server, level, player);
        PacketDistributor.connectedPlayer = serverPlayer;
        PacketDistributor.clientPlayer = () -> mc.player;
        mirror(overworld, level);
        return mc;
    }

    /** One tick of the whole game: server tick and its tasks, mirroring to the client, client tick, one frame. */
    public static void tick(Minecraft mc) {
        MinecraftServer server = mc.getSingleplayerServer();
        server.tickServer(() -> true);
        server.runAllTasks();
        mirror(server.overworld(), mc.level);
        mc.tick();
        // The partial tick is always 1 here, so nothing is interpolated between ticks, unlike
        // Minecraft, where it changes from frame to frame.
        mc.render(1f);
    }

    public static void stop(Minecraft mc) {
        mc.getSingleplayerServer().halt(false);
        // Leaving the world stops the integrated server, as in the real client.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(mc.getSingleplayerServer()));
        PacketDistributor.connectedPlayer = null;
        PacketDistributor.clientPlayer = null;
    }

    /** Copies changed blocks (with their block entities' update tags) and entity positions and vehicles to the client. */
    static void mirror(ServerLevel from, ClientLevel to) {
        for (BlockPos p : from.getChunkSource().takeChangedBlocks()) {
            to.setBlock(p, from.getBlockState(p), 0);
            BlockEntity server = from.getBlockEntity(p), client = to.getBlockEntity(p);
            if (server != null && client != null) {
                client.loadWithComponents(server.getUpdateTag(HolderLookup.Provider.BUILT_IN), HolderLookup.Provider.BUILT_IN);
            }
        }
        Set<UUID> present = new HashSet<>();
        for (Entity e : from.getAllEntities()) {
            Entity c = to.getEntity(e.getUUID());
            if (c == null && !(e instanceof Player)) {
                c = e.getType().create(to);
                if (c == null) continue;
                c.setUUID(e.getUUID());
                c.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                to.addFreshEntity(c);
            }
            if (c == null) continue;
            present.add(c.getUUID());
            c.yRotO = c.getYRot();
            c.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
        }
        for (Entity e : from.getAllEntities()) {
            Entity c = to.getEntity(e.getUUID());
            Entity vehicle = e.getVehicle() == null ? null : to.getEntity(e.getVehicle().getUUID());
            if (c == null || c.getVehicle() == vehicle) continue;
            if (vehicle == null) c.stopRiding();
            else c.startRiding(vehicle, true);
        }
        for (Entity c : to.getAllEntities()) if (!present.contains(c.getUUID())) c.discard();
    }
}
