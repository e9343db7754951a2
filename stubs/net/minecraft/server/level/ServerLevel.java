// Stand-in for Minecraft 1.21.1: net.minecraft.server.level.ServerLevel, a server world that ticks: events, entities, block entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public Scoreboard getScoreboard() { return server.getScoreboard(); }
    public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    /**
     * Ignores the time, unlike Minecraft, where this sets the level's time of day.
     */
    public void setDayTime(long time) {}

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) { chunkSource.blockChanged(pos); }

    /** Keeps (or stops keeping) a chunk loaded; all chunks stay loaded in the stand-in, so this only records it. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        return forced ? forcedChunks.add(ChunkPos.asLong(x, z)) : forcedChunks.remove(ChunkPos.asLong(x, z));
    }

    /** Sends particles to players within 32 blocks; returns how many got them (the stand-in client draws none). */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer p : players()) if (p.distanceToSqr(x, y, z) < 32 * 32) n++;
        return n;
    }

    /** One game tick: LevelTickEvent.Pre, time, entities (riders with their vehicles), block entities, LevelTickEvent.Post. */
    public void tick(BooleanSupplier hasTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, this));
        // Only game time advances here; Minecraft's level tick also moves the day time forward
        // under the daylight-cycle rule and runs weather, scheduled block ticks and chunk ticks,
        // none of which this stub does.
        gameTime++;
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved() && !e.isPassenger()) tickWithPassengers(e, false);
        }
        for (LevelChunk chunk : getChunks()) chunk.tickBlockEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, this));
    }

    private void tickWithPassengers(Entity e, boolean riding) {
        if (riding) e.rideTick();
        else e.tick();
        for (Entity p : e.getPassengers()) {
            if (!p.isRemoved() && p.getVehicle() == e) tickWithPassengers(p, true);
        }
    }
}
