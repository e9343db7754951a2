package com.lanvizo.firecontrol.ship;

import com.lanvizo.firecontrol.ballistics.V3;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The Sable sub-level calls the aiming code needs, expressed against
 * {@link SubLevelAccess}.
 */
public final class Ships {

    private Ships() {}

    // --- context ------------------------------------------------------------

    @Nullable
    public static SubLevelAccess containing(Level level, BlockPos pos) {
        return SableCompanion.INSTANCE.getContaining(level, pos);
    }

    @Nullable
    public static SubLevelAccess containing(Level level, Vec3 pos) {
        return SableCompanion.INSTANCE.getContaining(level, pos);
    }

    /** The sub-level with this id, or {@code null} if it is not loaded. */
    @Nullable
    public static SubLevelAccess byId(Level level, UUID id) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null ? null : container.getSubLevel(id);
    }

    /** {@code null} maps to identity: terrain-space and world-space coincide. */
    public static Vec3 toWorld(@Nullable SubLevelAccess ship, Vec3 plotPos) {
        // Pose maps plot coordinates, where the ship's blocks live, into world coordinates.
        return ship == null ? plotPos : ship.logicalPose().transformPosition(plotPos);
    }

    public static Vec3 centerOfMass(SubLevelAccess ship) {
        // The pose position is taken as the center of mass; it may differ from boundsCenter.
        var p = ship.logicalPose().position();
        return new Vec3(p.x(), p.y(), p.z());
    }

    /**
     * The center of the sub-level's bounding box.
     */
    public static Vec3 boundsCenter(SubLevelAccess ship) {
        var c = ship.boundingBox().center(new Vector3d());
        return new Vec3(c.x, c.y, c.z);
    }

    /**
     * Shortest side of the bounding box, in blocks.
     */
    public static double smallestSide(SubLevelAccess ship) {
        var bb = ship.boundingBox();
        // Zero for a one-block-thick axis if the box is stored with equal min and max.
        return Math.min(
                bb.maxX() - bb.minX(),
                Math.min(bb.maxY() - bb.minY(), bb.maxZ() - bb.minZ()));
    }

    /**
     * Half the diagonal of the bounding box, in blocks.
     */
    public static double halfDiagonal(SubLevelAccess ship) {
        var bb = ship.boundingBox();
        double dx = bb.maxX() - bb.minX();
        double dy = bb.maxY() - bb.minY();
        double dz = bb.maxZ() - bb.minZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz) * 0.5;
    }

    public static Vec3 velocityAt(Level level, SubLevelAccess ship, Vec3 worldPos) {
        var pose = ship.logicalPose();
        // Sable's velocity query takes a plot-space point, so the world point is mapped back
        // first.
        Vec3 plot = pose.transformPositionInverse(worldPos);
        Vector3d v = Sable.HELPER.getVelocity(
                level, ship, new Vector3d(plot.x, plot.y, plot.z), new Vector3d());
        // One tick is 1/20 s, so 20 m/s becomes 1 block per tick.
        return new Vec3(v.x * 0.05, v.y * 0.05, v.z * 0.05); // m/s → blocks/tick
    }

    // --- orientation --------------------------------------------------------

    /**
     * Rotates a world direction into the ship's frame. With a positive
     * {@code aheadTicks}, the orientation is first extrapolated that far ahead
     * by the ship's current angular velocity.
     */
    public static Vec3 toShipFrame(@Nullable SubLevelAccess ship, Vec3 worldDir, double aheadTicks) {
        if (ship == null) return worldDir;

        // Copied so the extrapolation below does not alter the ship's pose.
        var q = new Quaterniond(ship.logicalPose().orientation());

        // Angular velocity is read only on the server; clients get the current orientation.
        if (aheadTicks > 0 && ship instanceof ServerSubLevel sub && !sub.isRemoved()) {
            // rate × time → radians.
            Vector3d w =
                    RigidBodyHandle.of(sub).getAngularVelocity(new Vector3d());
            double rate = w.length();
            // Below this rate the axis is too noisy to normalise, so no extrapolation happens.
            if (rate > 1.0e-6) {
                // Premultiplying applies the extra rotation in world space after the current
                // orientation; ticks are divided by 20 to get seconds.
                q = new Quaterniond()
                        .fromAxisAngleRad(w.x / rate, w.y / rate, w.z / rate, rate * aheadTicks / 20.0)
                        .mul(q);
            }
        }

        // Inverse rotation takes world directions into ship space.
        Vector3d d = q.transformInverse(new Vector3d(worldDir.x, worldDir.y, worldDir.z));
        return new Vec3(d.x, d.y, d.z);
    }

    // --- misc ---------------------------------------------------------------

    public static String name(SubLevelAccess ship) {
        String n = ship.getName();
        // Blank names fall back to "Ship" so the result is never empty.
        return n == null || n.isBlank() ? "Ship" : n;
    }

    /** Minecraft Vec3 to the ballistics vector type. */
    public static V3 v3(Vec3 v) {
        return new V3(v.x, v.y, v.z);
    }

    public static Vec3 vec(V3 v) {
        return new Vec3(v.x(), v.y(), v.z());
    }
}
