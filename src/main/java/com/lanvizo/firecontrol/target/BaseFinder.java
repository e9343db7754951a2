package com.lanvizo.firecontrol.target;

import com.lanvizo.firecontrol.iff.FtbCompat;
import com.lanvizo.firecontrol.iff.Iff;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Finds ground installations by their block entities: each loaded chunk is
 * scored by its weighted block entities and, when it scores enough, offered as
 * a base contact aimed at their weighted center. Friendly claimed chunks are
 * never offered.
 */
public final class BaseFinder {
    /** Vanilla block entities that count as signs of a player base. */
    private static final Set<String> BUILT = Set.of("chest", "trapped_chest", "barrel",
            "furnace", "blast_furnace", "smoker", "hopper", "brewing_stand",
            "enchanting_table", "beacon", "shulker_box", "crafter", "dispenser", "dropper",
            "sign", "hanging_sign", "jukebox", "lectern", "comparator", "daylight_detector",
            "chiseled_bookshelf");

    /** Mods whose block entities are world-generated loot, not player building. */
    private static final Set<String> WORLDGEN_MODS = Set.of("lootr");

    private BaseFinder() {
    }

    public static List<Contact> scan(ServerLevel level, Vec3 origin, double range, double minRange,
                                     int minScore, Iff.Allegiance allegiance) {
        List<Contact> out = new ArrayList<>();
        // Chunk radius with one spare ring, e.g. range 100 gives ceil(6.25)+1 = 8, a 17x17 grid.
        int r = (int) Math.ceil(range / 16) + 1;
        // Shifting block coordinates by 4 gives the chunk coordinate, correct for negatives too.
        int ox = BlockPos.containing(origin).getX() >> 4;
        int oz = BlockPos.containing(origin).getZ() >> 4;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int cx = ox + dx;
                int cz = oz + dz;
                // only chunks the server already holds - scanning never causes loading
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                double sx = 0;
                double sy = 0;
                double sz = 0;
                int score = 0;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    // Weight 0 means the block entity is not evidence of building.
                    int w = weight(be);
                    if (w <= 0) continue;
                    BlockPos p = be.getBlockPos();
                    sx += (p.getX() + 0.5) * w;
                    sy += (p.getY() + 0.5) * w;
                    sz += (p.getZ() + 0.5) * w;
                    score += w;
                }
                // minScore above zero also keeps the division below off zero.
                if (score < minScore) continue;
                // Weighted mean of block-entity centres, so a modded block pulls twice as hard as
                // a chest.
                Vec3 aim = new Vec3(sx / score, sy / score, sz / score);
                double d = aim.distanceTo(origin);
                // Checked against the aim point, not the chunk, so a chunk on the edge can drop
                // out.
                if (d > range || d < minRange) continue;
                ChunkPos cp = new ChunkPos(cx, cz);
                // the base's side is its chunk claim's
                Iff.Side side = Iff.claim(level, allegiance, cp);
                // Friendly claims are dropped; unknown and enemy bases are offered.
                if (side == Iff.Side.FRIEND) continue;
                String owner = FtbCompat.claimName(level, cp);
                String label = (owner == null ? "Unclaimed" : owner) + " base @ "
                        + (int) aim.x + " " + (int) aim.z;
                // Key built from the packed chunk position stays stable between scans.
                out.add(new Contact(Contact.Kind.BASE, "base:" + cp.toLong(), null,
                        label, side, aim, false));
            }
        }
        return out;
    }

    static int weight(BlockEntity be) {
        ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
        // Unregistered types count as nothing.
        if (id == null) return 0;
        // listed vanilla block entities count 1; other modded ones count 2,
        // except those of world-generation mods
        if (id.getNamespace().equals("minecraft")) return BUILT.contains(id.getPath()) ? 1 : 0;
        if (WORLDGEN_MODS.contains(id.getNamespace())) return 0;
        return 2;
    }
}
