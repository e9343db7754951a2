// Stand-in for FTB Chunks: dev.ftb.mods.ftbchunks.api.FTBChunksAPI, entry point to an in-memory claim manager.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import java.util.HashMap;
import java.util.Map;

public final class FTBChunksAPI {
    private static final API API = new API();

    public static API api() { return API; }

    public static final class API {
        private final ClaimedChunkManager manager = new ClaimedChunkManager();

        /**
         * This is always true here, while in FTB Chunks it is false until a server has loaded the
         * manager.
         */
        public boolean isManagerLoaded() { return true; }
        public ClaimedChunkManager getManager() { return manager; }
    }

    public static final class ClaimedChunkManager {
        private final Map<Team, ChunkTeamData> data = new HashMap<>();
        private final Map<ChunkDimPos, ClaimedChunk> claims = new HashMap<>();

        public synchronized ChunkTeamData getOrCreateData(Team team) {
            return data.computeIfAbsent(team, ChunkTeamData::new);
        }

        public synchronized ClaimedChunk getChunk(ChunkDimPos pos) {
            return claims.get(pos);
        }

        public synchronized ClaimedChunk claim(ChunkDimPos pos, Team team) {
            ClaimedChunk c = new ClaimedChunk(getOrCreateData(team));
            claims.put(pos, c);
            return c;
        }
    }
}
