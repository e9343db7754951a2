// Stand-in for Sable: the live SableCompanion (containment, velocity and distance across sub-levels).
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ActiveSableCompanion implements SableCompanion {
    @Override
    public SubLevel getContaining(Level level, BlockPos pos) {
        if (level instanceof ServerLevel s) return SubLevelContainer.getContainer(s).byPlotPos(pos);
        return level == null ? null : getContainingClient(pos);
    }

    /** Client side of the singleplayer host: the client twin of the server sub-level holding pos. */
    public ClientSubLevel getContainingClient(BlockPos pos) {
        for (SubLevelContainer c : SubLevelContainer.all()) {
            if (c.byPlotPos(pos) instanceof ServerSubLevel s) return s.client();
        }
        return null;
    }

    public SubLevelAccess getTrackingOrVehicleSubLevel(Entity e) {
        for (Entity x = e; x != null; x = x.getVehicle()) {
            SubLevel s = getContaining(x.level(), x.blockPosition());
            if (s == null) s = getContaining(x.level(), x.blockPosition().below());
            if (s != null) return s;
        }
        return null;
    }

    /** Velocity in blocks per second of a plot-space point of the sub-level. */
    public Vector3d getVelocity(Level level, SubLevelAccess sub, Vector3dc plotPoint, Vector3d dest) {
        if (!(sub instanceof ServerSubLevel s)) return dest.zero();
        Vector3d arm = sub.logicalPose().transformPosition(plotPoint, new Vector3d()).sub(sub.logicalPose().position());
        return new Vector3d(s.angularVelocity()).cross(arm, dest).add(s.linearVelocity());
    }

    public double distanceSquaredWithSubLevels(Level level, Vec3 a, Vec3 b) {
        return toWorld(level, a).distanceToSqr(toWorld(level, b));
    }

    private Vec3 toWorld(Level level, Vec3 p) {
        SubLevelAccess s = getContaining(level, p);
        return s == null ? p : s.logicalPose().transformPosition(p);
    }
}
