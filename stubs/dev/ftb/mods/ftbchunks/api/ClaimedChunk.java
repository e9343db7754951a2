// Stand-in for FTB Chunks: dev.ftb.mods.ftbchunks.api.ClaimedChunk, a chunk claimed by a team.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public record ClaimedChunk(ChunkDimPos pos, ChunkTeamData getTeamData) {
}
