/*
 * Moves a missile's guidance target point toward a lead intercept when its guidance block is
 * linked to a ballistic computer. adjust checks config, link and body validity, gets the missile's
 * world position and velocity, and may swap the target for a tracked ship's live position and
 * velocity before calling steerPoint. steerPoint solves a constant-speed intercept time and aims
 * at where the target will be then. It then bends that direction against the missile's current
 * heading, with a cap on the angle. STEERED counts the adjust calls that passed every check, and
 * steered() reads that count.
 */
package com.lanvizo.firecontrol.missile;

import com.lanvizo.firecontrol.FcConfig;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Kinematic lead for missiles whose guidance computer is linked to a ballistic
 * computer: the target point is moved towards the predicted intercept.
 */
public final class MissileGuidance {
    /**
     * Below this missile speed no lead is worked out and steerPoint returns a copy of the target
     * unchanged.
     */
    private static final double MIN_SPEED = 4.0D;
    /**
     * Caps time-to-go so a near-parallel chase cannot push the aim point arbitrarily far along the
     * target's velocity.
     */
    private static final double MAX_TIME_TO_GO = 30.0D;
    /**
     * Largest angle the corrected direction may turn away from the line to the aim point before it
     * is pulled back.
     */
    private static final double MAX_CORRECTION = Math.toRadians(30.0D);
    private static final AtomicLong STEERED = new AtomicLong();

    private MissileGuidance() {}

    public static long steered() {
        return STEERED.get();
    }

    @Nullable
    public static Vector3d adjust(BlockEntity guidance, ServerSubLevel missile, RigidBodyHandle body,
                                  CompoundTag data, @Nullable Vector3d target) {
        // Any failed check returns the incoming target as is, null included, so unlinked guidance
        // behaves exactly as without this hook.
        if (target == null || !FcConfig.MISSILE_GUIDANCE.get() || !MissileLinks.isLinked(guidance) || !body.isValid()) {
            return target;
        }

        STEERED.incrementAndGet();
        // The missile position is the guidance block's centre carried into world space by the
        // missile's pose.
        Vector3d missilePos = missile.logicalPose().transformPosition(
                JOMLConversion.atCenterOf(guidance.getBlockPos()), new Vector3d());
        Vector3d missileVel = body.getLinearVelocity(new Vector3d());
        Vector3d targetPos = new Vector3d(target);
        Vector3d targetVel = new Vector3d();

        // If the data names a target body, that body's live pose replaces the given point and its
        // velocity feeds the lead. A missing, removed or self-referencing body leaves the given
        // point with zero velocity.
        if (data.hasUUID("GuidanceTargetBody")) {
            UUID id = data.getUUID("GuidanceTargetBody");
            SubLevelContainer container = SubLevelContainer.getContainer(missile.getLevel());
            SubLevel ship = container == null ? null : container.getSubLevel(id);
            if (ship instanceof ServerSubLevel server && server != missile && !server.isRemoved()) {
                Pose3dc pose = server.logicalPose();
                targetPos.set(pose.position());
                Sable.HELPER.getVelocity(missile.getLevel(), server, pose.rotationPoint(), targetVel);
            }
        }

        return steerPoint(missilePos, missileVel, targetPos, targetVel, FcConfig.MISSILE_STEER_GAIN.get());
    }

    public static Vector3d steerPoint(Vector3d missilePos, Vector3d missileVel, Vector3d targetPos, Vector3d targetVel, double gain) {
        Vector3d r = new Vector3d(targetPos).sub(missilePos);
        double range = r.length();
        double speed = missileVel.length();
        if (range < 0.001D || speed < MIN_SPEED) return new Vector3d(targetPos);

        // Time to go: smallest positive root of |r + vt*t| = speed*t.
        double a = targetVel.lengthSquared() - speed * speed;
        double b = 2.0D * r.dot(targetVel);
        double c = range * range;
        double tgo = -1.0D;
        // With a near zero, target and missile speeds match and the equation is linear, b*t + c =
        // 0. Only a closing target (b < 0) gives a positive root. For example, range 100 and r·vt
        // = -10 give b = -20 and tgo = 100/20 = 5.
        if (Math.abs(a) < 1.0e-6D) {
            if (b < 0.0D) tgo = -c / b;
        } else {
            double disc = b * b - 4.0D * a * c;
            if (disc >= 0.0D) {
                double sq = Math.sqrt(disc);
                double t1 = (-b - sq) / (2.0D * a);
                double t2 = (-b + sq) / (2.0D * a);
                double lo = Math.min(t1, t2);
                double hi = Math.max(t1, t2);
                // Takes the earliest positive root. If both roots are non-positive, tgo stays -1
                // and the fallback below applies.
                tgo = lo > 0.0D ? lo : hi > 0.0D ? hi : -1.0D;
            }
        }
        // With no usable root, for instance a target that outruns the missile, time-to-go falls
        // back to range over speed. Range 60 at speed 20 gives 3.
        if (tgo <= 0.0D) tgo = range / speed;
        tgo = Math.min(tgo, MAX_TIME_TO_GO);

        Vector3d aim = new Vector3d(targetVel).mul(tgo).add(targetPos);
        Vector3d toAim = new Vector3d(aim).sub(missilePos);
        double dist = toAim.length();
        if (dist < 0.001D) return aim;
        toAim.div(dist);

        Vector3d flying = new Vector3d(missileVel).div(speed);
        // corrected = toAim + gain*(toAim - flying), which overshoots the heading error so the
        // missile turns harder. With gain 1, flying along x and toAim along y, this gives (-1,2,0)
        // before normalising.
        Vector3d corrected = new Vector3d(toAim).sub(flying).mul(gain).add(toAim);
        if (corrected.lengthSquared() < 1.0e-9D) return aim;
        corrected.normalize();

        double angle = corrected.angle(toAim);
        if (angle > MAX_CORRECTION) {
            // Shrinks the offset from toAim by MAX_CORRECTION/angle and renormalises, which pulls
            // the direction back to roughly the cap.
            double t = MAX_CORRECTION / angle;
            corrected.sub(toAim).mul(t).add(toAim).normalize();
        }
        // The steer point lies along the corrected direction, at the aim point's distance from the
        // missile.
        return corrected.mul(dist).add(missilePos);
    }
}
