// Stand-in for Sable: dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle, the physics body of a server sub-level.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel sub;

    private RigidBodyHandle(ServerSubLevel sub) {
        this.sub = sub;
    }

    public static RigidBodyHandle of(ServerSubLevel sub) {
        return new RigidBodyHandle(sub);
    }

    public boolean isValid() { return !sub.isRemoved(); }

    public void teleport(Vector3dc position, Quaterniondc orientation) {
        sub.logicalPose().position().set(position);
        sub.logicalPose().orientation().set(orientation);
    }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        sub.linearVelocity().add(linear);
        sub.angularVelocity().add(angular);
    }

    public void setLinearVelocity(Vector3dc linear) { sub.linearVelocity().set(linear); }

    public Vector3d getLinearVelocity(Vector3d dest) { return dest.set(sub.linearVelocity()); }

    public Vector3d getAngularVelocity(Vector3d dest) { return dest.set(sub.angularVelocity()); }
}
