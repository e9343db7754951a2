// Stand-in for Sable: dev.ryanhcode.sable.companion.math.Pose3d, a mutable pose.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public record Pose3d(Vector3d position, Quaterniond orientation, Vector3d rotationPoint) implements Pose3dc {
    public Pose3d copy() {
        return new Pose3d(new Vector3d(position), new Quaterniond(orientation), new Vector3d(rotationPoint));
    }
}
