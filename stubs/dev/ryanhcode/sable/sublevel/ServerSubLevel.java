// Stand-in for Sable: dev.ryanhcode.sable.sublevel.ServerSubLevel, a server sub-level with its rigid-body state.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    private final Vector3d linear = new Vector3d();
    private final Vector3d angular = new Vector3d();
    private CompoundTag userData;
    private ClientSubLevel client;

    public ServerSubLevel(UUID id, ServerLevel level, BoundingBox3i plotBox, Pose3d pose) {
        super(id, level, plotBox, pose);
    }

    public ServerLevel getLevel() { return (ServerLevel) level; }
    public CompoundTag getUserDataTag() { return userData; }
    public void setUserDataTag(CompoundTag tag) { userData = tag; }
    /** Blocks per second. */
    public Vector3d linearVelocity() { return linear; }
    /** Radians per second, world axes. */
    public Vector3d angularVelocity() { return angular; }
    public void markRemoved() { removed = true; }

    public ClientSubLevel client() {
        if (client == null) client = new ClientSubLevel(this);
        return client;
    }

    /** One physics step: the body moves by its velocities (no collisions). */
    public void step(double dt) {
        pose.position().fma(dt, linear);
        double rate = angular.length();
        if (rate > 1e-9) {
            new Quaterniond().fromAxisAngleRad(angular.x / rate, angular.y / rate, angular.z / rate, rate * dt)
                    .mul(pose.orientation(), pose.orientation());
            pose.orientation().normalize();
        }
    }
}
