// Stand-in for Minecraft 1.21.1: net.minecraft.server.level.ServerChunkCache, the server's view of its level's chunks and of blocks changed for clients.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** A chunk the server holds, or null: nothing is loaded by asking. */
    public LevelChunk getChunkNow(int x, int z) { return level.getChunkIfPresent(x, z); }

    public void blockChanged(BlockPos pos) {
        synchronized (changed) { changed.add(pos.immutable()); }
    }

    /** Host hook: the positions changed since the last call, for mirroring to clients (block state + update packet). */
    public List<BlockPos> takeChangedBlocks() {
        synchronized (changed) {
            List<BlockPos> out = List.copyOf(changed);
            changed.clear();
            return out;
        }
    }
}
