package com.lanvizo.firecontrol.chair;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The structure monitor: a hull integrity figure and a damage report for each vehicle, from a
 * periodic scan of its plot compared with the previous one.
 *
 * <p>The current count of non-air blocks against the highest count ever seen is the integrity
 * figure, and block entities that have disappeared since the last scan make up the list of what is
 * gone and where. Plots larger than the volume limit are not scanned.
 */
public final class DamageMonitor {
    private static final int SCAN_INTERVAL = 100; // ticks, five seconds
    private static final int MAX_VOLUME = 400_000; // blocks in the plot, or no report
    private static final int MAX_LOST = 12;

    public record Lost(String name, BlockPos plotPos, long tick) {
    }

    public record Report(int integrity, List<Lost> lost) {
        public static final Report NONE = new Report(-1, List.of());
    }

    private static final class Hull {
        int maxBlocks;
        int integrity = -1;
        /**
         * Far in the past, so the first report scans at once.
         */
        long lastScan = -1_000_000L;
        Map<BlockPos, String> parts = new HashMap<>(); // block entities -> names, last scan
        final List<Lost> lost = new ArrayList<>(); // newest first
    }

    private static final Map<UUID, Hull> HULLS = new ConcurrentHashMap<>();

    private DamageMonitor() {
    }

    public static Report report(ServerLevel level, ServerSubLevel ship, long tick) {
        Hull hull = HULLS.computeIfAbsent(ship.getUniqueId(), id -> new Hull());
        // Scans at most once per interval per vehicle; between scans the cached figure and list
        // are returned.
        if (tick - hull.lastScan >= SCAN_INTERVAL) {
            hull.lastScan = tick;
            scan(level, ship, hull, tick);
        }
        return new Report(hull.integrity, List.copyOf(hull.lost));
    }

    private static void scan(ServerLevel level, ServerSubLevel ship, Hull hull, long tick) {
        BoundingBox3ic bb = ship.getPlot().getBoundingBox();
        // Long arithmetic so a large plot cannot overflow int before it is compared with the
        // limit.
        long volume = (long) (bb.maxX() - bb.minX() + 1) * (bb.maxY() - bb.minY() + 1) * (bb.maxZ() - bb.minZ() + 1);
        if (volume <= 0 || volume > MAX_VOLUME) {
            hull.integrity = -1;
            return; // empty or too big to scan
        }
        int blocks = 0;
        Map<BlockPos, String> parts = new HashMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(),
                bb.maxX(), bb.maxY(), bb.maxZ())) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            blocks++;
            if (state.hasBlockEntity()) {
                parts.put(pos.immutable(), state.getBlock().getName().getString());
            }
        }
        // The first scan only sets the baseline, since there is nothing earlier to compare with.
        if (hull.maxBlocks > 0) {
            // a remembered part that is now missing or another block is lost
            hull.parts.forEach((pos, name) -> {
                // A part counts as lost if its position is now empty or holds a block with another
                // name.
                if (!name.equals(parts.get(pos))) {
                    hull.lost.add(0, new Lost(name, pos, tick));
                }
            });
            // a re-laid position is no longer a loss
            hull.lost.removeIf(lost -> lost.name.equals(parts.get(lost.plotPos)));
            // Keeps the 12 newest entries, since new ones are put at the front.
            while (hull.lost.size() > MAX_LOST) {
                hull.lost.remove(hull.lost.size() - 1);
            }
        }
        hull.parts = parts;
        hull.maxBlocks = Math.max(hull.maxBlocks, blocks);
        // Percentage of the highest count seen; for example, 900 blocks now against a peak of 1000
        // gives 90.
        hull.integrity = hull.maxBlocks == 0 ? -1 : (int) Math.round(blocks * 100.0 / hull.maxBlocks);
    }

    /** Forget hulls that have not been scanned for 12000 ticks. */
    public static void prune(long tick) {
        // 12000 ticks is ten minutes; a pruned hull starts again with a fresh baseline.
        HULLS.values().removeIf(hull -> tick - hull.lastScan > 12_000);
    }
}
