// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer, server sub-levels, plot allocation and physics steps.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

public class ServerSubLevelContainer extends SubLevelContainer {
    /** Plots lie side by side along x, far from the play area. */
    public static final int PLOT_ORIGIN = 200_000, PLOT_SPACING = 512;
    private int nextPlot;

    public synchronized int allocatePlotX() {
        return PLOT_ORIGIN + PLOT_SPACING * nextPlot++;
    }

    public synchronized void add(ServerSubLevel s) {
        subLevels.put(s.getUniqueId(), s);
    }

    public synchronized void remove(ServerSubLevel s) {
        s.markRemoved();
        subLevels.remove(s.getUniqueId());
    }

    /** Called once per server level tick. */
    public synchronized void tick() {
        for (SubLevel s : subLevels.values()) if (s instanceof ServerSubLevel ss && !ss.isRemoved()) ss.step(0.05);
    }
}
