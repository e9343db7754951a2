// Stand-in for Sable: dev.ryanhcode.sable.companion.math.Pose3dc, a read-only pose mapping plot space to world space.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** world = orientation * (plot - rotationPoint) + position. */
public interface Pose3dc {
    Vector3dc position();
    Quaterniondc orientation();
    Vector3dc rotationPoint();

    default Vector3d transformPosition(Vector3dc plot, Vector3d dest) {
        return orientation().transform(dest.set(plot).sub(rotationPoint())).add(position());
    }

    default Vector3d transformPositionInverse(Vector3dc world, Vector3d dest) {
        return orientation().transformInverse(dest.set(world).sub(position())).add(rotationPoint());
    }

    default Vec3 transformPosition(Vec3 p) {
        return vec(transformPosition(new Vector3d(p.x, p.y, p.z), new Vector3d()));
    }

    default Vec3 transformPositionInverse(Vec3 p) {
        return vec(transformPositionInverse(new Vector3d(p.x, p.y, p.z), new Vector3d()));
    }

    default Vec3 transformNormal(Vec3 n) {
        return vec(orientation().transform(new Vector3d(n.x, n.y, n.z)));
    }

    private static Vec3 vec(Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }
}
