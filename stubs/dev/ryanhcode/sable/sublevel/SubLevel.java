// Stand-in for Sable: dev.ryanhcode.sable.sublevel.SubLevel, blocks kept in a plot of the level and posed into the world.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import java.util.UUID;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;

public abstract class SubLevel implements SubLevelAccess {
    protected final UUID id;
    protected final Level level;
    protected final Plot plot;
    protected final Pose3d pose;
    protected String name;
    protected boolean removed;

    protected SubLevel(UUID id, Level level, BoundingBox3ic plotBox, Pose3d pose) {
        this.id = id;
        this.level = level;
        this.plot = new Plot(plotBox);
        this.pose = pose;
    }

    /** The area of the level holding this sub-level's blocks. */
    public record Plot(BoundingBox3ic getBoundingBox) {}

    @Override public UUID getUniqueId() { return id; }
    @Override public Pose3d logicalPose() { return pose; }
    @Override public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Plot getPlot() { return plot; }
    public boolean isRemoved() { return removed; }

    /** World-space box around the posed plot. */
    @Override
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic b = plot.getBoundingBox();
        double[] mn = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] mx = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        Vector3d v = new Vector3d();
        for (int i = 0; i < 8; i++) {
            v.set((i & 1) == 0 ? b.minX() : b.maxX() + 1, (i & 2) == 0 ? b.minY() : b.maxY() + 1,
                    (i & 4) == 0 ? b.minZ() : b.maxZ() + 1);
            pose.transformPosition(v, v);
            for (int k = 0; k < 3; k++) {
                mn[k] = Math.min(mn[k], v.get(k));
                mx[k] = Math.max(mx[k], v.get(k));
            }
        }
        return new BoundingBox3d(mn[0], mn[1], mn[2], mx[0], mx[1], mx[2]);
    }
}
