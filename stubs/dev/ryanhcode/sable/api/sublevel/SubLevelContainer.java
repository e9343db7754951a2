// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.SubLevelContainer, the sub-levels of one level.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new java.util.WeakHashMap<>();
    protected final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();

    public static synchronized SubLevelContainer getContainer(Level level) {
        return level instanceof ServerLevel s ? getContainer(s) : null;
    }

    public static synchronized ServerSubLevelContainer getContainer(ServerLevel level) {
        return (ServerSubLevelContainer) CONTAINERS.computeIfAbsent(level, l -> new ServerSubLevelContainer());
    }

    public static synchronized List<SubLevelContainer> all() {
        return new ArrayList<>(CONTAINERS.values());
    }

    public synchronized SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    public synchronized List<SubLevel> queryIntersecting(BoundingBox3dc box) {
        List<SubLevel> out = new ArrayList<>();
        for (SubLevel s : subLevels.values()) if (!s.isRemoved() && s.boundingBox().intersects(box)) out.add(s);
        return out;
    }

    /** The sub-level whose plot holds this block position. */
    public synchronized SubLevel byPlotPos(BlockPos p) {
        for (SubLevel s : subLevels.values()) {
            if (!s.isRemoved() && s.getPlot().getBoundingBox().contains(p.getX(), p.getY(), p.getZ())) return s;
        }
        return null;
    }
}
