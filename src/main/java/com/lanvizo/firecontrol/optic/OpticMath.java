package com.lanvizo.firecontrol.optic;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Pure math for the camera's view rotation, kept free of Minecraft
 * game state. Yaw is degrees about world Y (0 = +Z), pitch is degrees
 * (negative = looking up), roll is degrees about the resulting forward axis.
 */
public final class OpticMath {

    private OpticMath() {}

    /**
     * Unit forward vector for a yaw/pitch pair, independent of any vehicle.
     */
    public static Vec3 lookDir(double yawDeg, double pitchDeg) {
        double yaw = Math.toRadians(yawDeg);
        double pitch = Math.toRadians(pitchDeg);
        // Yaw 0, pitch 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0); pitch -90 gives (0, 1, 0),
        // straight up.
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * Vanilla yaw (and a 0 pitch) for a horizontal facing, or {@code {0,-89}} /
     * {@code {0,89}} for up / down.
     */
    public static double[] facingAngles(Direction facing) {
        return switch (facing) {
            // Stops one degree short of vertical, where yaw-based right and up vectors degenerate.
            case UP -> new double[] {0, -89};
            case DOWN -> new double[] {0, 89};
            default -> new double[] {facing.toYRot(), 0};
        };
    }

    /** Result of {@link #worldAngles}: yaw/pitch for the HUD and a camera rotation. */
    public record Angles(float yaw, float pitch, float roll, Vec3 forward) {}

    /**
     * Convert a camera aim on a (possibly moving) vehicle into world angles.
     *
     * @param vehicle   vehicle orientation
     * @param localYaw  yaw on the block's +Z forward axis
     * @param localPitch pitch (negative = up)
     */
    public static Angles worldAngles(Quaterniondc vehicle, double localYaw, double localPitch) {
        Vec3 forwardLocal = lookDir(localYaw, localPitch);
        // Body-local right/up for this same look, used as the roll reference.
        Vec3 worldUp = new Vec3(0, 1, 0);
        // Degenerates to a zero vector when the local look is vertical; facingAngles keeps pitch
        // at 89 to avoid this.
        Vec3 rightLocal = forwardLocal.cross(worldUp).normalize();
        Vec3 upLocal = rightLocal.cross(forwardLocal);

        Vec3 forwardWorld = rotate(vehicle, forwardLocal);
        Vec3 upWorld = rotate(vehicle, upLocal);

        double yaw = Math.toDegrees(Math.atan2(-forwardWorld.x, forwardWorld.z));
        // Clamped because rounding can push y slightly past ±1, where asin returns NaN.
        double pitch = Math.toDegrees(-Math.asin(Math.max(-1, Math.min(1, forwardWorld.y))));

        // Roll is measured against a level reference frame around the world forward.
        Vec3 right0 = forwardWorld.cross(worldUp);
        // The cross product vanishes when the world forward is vertical, so no level right axis
        // exists.
        if (right0.lengthSqr() < 1e-9) {
            // Looking straight at the zenith/nadir: roll is undefined — keep it 0.
            return new Angles((float) yaw, (float) pitch, 0f, forwardWorld);
        }
        right0 = right0.normalize();
        Vec3 up0 = right0.cross(forwardWorld);
        // Zero when the rotated up lies in the level up plane; positive when it tips toward the
        // level right.
        double roll = Math.toDegrees(Math.atan2(upWorld.dot(right0), upWorld.dot(up0)));
        return new Angles((float) yaw, (float) pitch, (float) roll, forwardWorld);
    }

    private static Vec3 rotate(Quaterniondc q, Vec3 v) {
        Vector3d r = q.transform(new Vector3d(v.x, v.y, v.z));
        return new Vec3(r.x, r.y, r.z);
    }
}
