// Stand-in for Sable: dev.ryanhcode.sable.companion.math.JOMLConversion, Minecraft <-> JOML helpers.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.core.Vec3i;
import org.joml.Vector3d;

public final class JOMLConversion {

    public static Vector3d atCenterOf(Vec3i p) {
        return new Vector3d(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
    }
}
