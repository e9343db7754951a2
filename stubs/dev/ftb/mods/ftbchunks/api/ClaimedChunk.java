// Stand-in for FTB Chunks: dev.ftb.mods.ftbchunks.api.ClaimedChunk, a chunk claimed by a team.
package dev.ftb.mods.ftbchunks.api;

public record ClaimedChunk(ChunkTeamData getTeamData) {
}
