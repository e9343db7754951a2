// Stand-in for CBC Aeronautics Missiles: com.squishy.cbcaeronauticsmissiles.content.guidance.GuidanceComputerBlockEntity, steers the released missile it rides.
package com.squishy.cbcaeronauticsmissiles.content.guidance;

import com.squishy.cbcaeronauticsmissiles.StandInRegistry;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public class GuidanceComputerBlockEntity extends BlockEntity {
    public static final String RELEASED = "CbcAeronauticsMissilesReleasedMissile";
    /** Motor burn (ticks), top speed (blocks/s), acceleration per tick, turn limit per tick, fuze radius. */
    static final int BURN_TICKS = 30;
    static final double MAX_SPEED = 40, ACCEL = 3, MAX_TURN = Math.toRadians(20), FUZE = 2.5;

    public GuidanceComputerBlockEntity(BlockPos pos, BlockState state) {
        super(StandInRegistry.GUIDANCE_BE, pos, state);
    }

    public void serverTick() {
        if (!(level instanceof ServerLevel server)
                || !(Sable.HELPER.getContaining(server, worldPosition) instanceof ServerSubLevel missile)) return;
        CompoundTag data = missile.getUserDataTag();
        if (data == null || !data.getBoolean(RELEASED) || missile.isRemoved()) return;
        calculateCommand(missile, RigidBodyHandle.of(missile), data);
    }

    /** One guidance step: thrust while the motor burns, turn toward the resolved target, gravity after burn-out. */
    protected void calculateCommand(ServerSubLevel missile, RigidBodyHandle body, CompoundTag data) {
        Vector3d target = resolveTargetPosition(missile, data);
        int burned = data.getInt("BurnTicks");
        data.putInt("BurnTicks", burned + 1);
        Vector3d pos = new Vector3d(missile.logicalPose().position());
        Vector3d v = body.getLinearVelocity(new Vector3d());
        double speed = v.length();
        if (burned < BURN_TICKS) speed = Math.min(MAX_SPEED, speed + ACCEL);
        Vector3d dir = v.lengthSquared() > 1e-9 ? new Vector3d(v).normalize() : new Vector3d(0, 1, 0);
        if (target != null) {
            Vector3d want = new Vector3d(target).sub(pos);
            if (want.length() < FUZE) {
                data.putBoolean("CbcAeronauticsMissilesDetonatedMissile", true);
                SubLevelContainer.getContainer(missile.getLevel()).remove(missile);
                return;
            }
            want.normalize();
            double angle = dir.angle(want);
            if (angle > 1e-6) {
                double t = Math.min(1, MAX_TURN / angle);
                dir.lerp(want, t).normalize();
            }
        }
        v.set(dir).mul(speed);
        if (burned >= BURN_TICKS) v.y -= 9.81 * 0.05;
        body.setLinearVelocity(v);
    }

    /** The tracked body's position, else the stored ground point; null without a target. */
    public static Vector3d resolveTargetPosition(ServerSubLevel missile, CompoundTag data) {
        if (data.hasUUID("GuidanceTargetBody")) {
            SubLevel t = SubLevelContainer.getContainer(missile.getLevel()).getSubLevel(data.getUUID("GuidanceTargetBody"));
            return t == null || t.isRemoved() ? null : new Vector3d(t.logicalPose().position());
        }
        if (data.contains("GuidanceTargetX")) {
            return new Vector3d(data.getDouble("GuidanceTargetX"), data.getDouble("GuidanceTargetY"),
                    data.getDouble("GuidanceTargetZ"));
        }
        return null;
    }
}
