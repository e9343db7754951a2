// Stand-in for Create Radar: com.happysg.radar.block.behavior.networks.WeaponFiringControl, lays a weapon group on its radar or binocular target and fires it.
package com.happysg.radar.block.behavior.networks;

import com.happysg.radar.block.behavior.networks.config.TargetingConfig;
import com.happysg.radar.block.controller.firing.FireControllerBlockEntity;
import com.happysg.radar.block.controller.pitch.AutoPitchControllerBlockEntity;
import com.happysg.radar.block.controller.yaw.AutoYawControllerBlockEntity;
import com.happysg.radar.block.radar.track.RadarTrack;
import com.happysg.radar.compat.cbc.CannonUtil;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public class WeaponFiringControl {
    public final Level level;
    public CannonMountBlockEntity cannonMount;
    public AutoPitchControllerBlockEntity pitchController;
    public AutoYawControllerBlockEntity yawController;
    @Nullable public FireControllerBlockEntity fireController;
    public TargetingConfig targetingConfig = TargetingConfig.DEFAULT;
    /** Boxes no shot may be aimed through. */
    public final List<AABB> safeZones = new ArrayList<>();
    private RadarTrack activetrack;
    private boolean binoMode;
    private BlockPos binoTargetPos;
    @Nullable private Vec3 lastAimPoint;

    public WeaponFiringControl(AutoPitchControllerBlockEntity pitch, CannonMountBlockEntity mount, AutoYawControllerBlockEntity yaw) {
        this.pitchController = pitch;
        this.cannonMount = mount;
        this.yawController = yaw;
        this.level = mount.getLevel();
    }

    /** Binoculars mark a block; the group aims there instead of a track unless {@code keepTrack}. */
    public void setBinoTarget(@Nullable BlockPos pos, TargetingConfig config, WeaponNetworkData.WeaponGroupView view, boolean keepTrack) {
        binoTargetPos = pos;
        binoMode = pos != null;
        targetingConfig = config;
        if (!keepTrack) activetrack = null;
    }

    /** Points the controllers straight at the target and fires when laid and clear of safe zones. */
    public void tick() {
        if (level == null || level.isClientSide) return;
        lastAimPoint = binoMode && binoTargetPos != null ? Vec3.atCenterOf(binoTargetPos)
                : activetrack != null ? activetrack.position() : null;
        PitchOrientedContraptionEntity poce = cannonMount == null ? null : cannonMount.getContraption();
        if (lastAimPoint == null || poce == null) {
            stopFireCannon();
            return;
        }
        Vec3 d = lastAimPoint.subtract(poce.position());
        float yaw = (float) ((Math.toDegrees(Math.atan2(-d.x, d.z)) % 360 + 360) % 360);
        float pitch = (float) Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        if (pitchController != null) pitchController.setTargetAngle(pitch);
        if (yawController != null) yawController.setTargetAngle(yaw);
        float yawOff = Math.abs(((cannonMount.getYaw() - yaw) % 360 + 540) % 360 - 180);
        boolean laid = yawOff < 1 && Math.abs(cannonMount.getPitch() - pitch) < 1;
        if (targetingConfig.autoFire() && laid && !passesSafeZone() && CannonUtil.isCannonReadyToFire(cannonMount)) tryFireCannon();
        else stopFireCannon();
    }

    /** Whether the line from the cannon to the aim point crosses a safe zone. */
    private boolean passesSafeZone() {
        PitchOrientedContraptionEntity poce = cannonMount == null ? null : cannonMount.getContraption();
        if (lastAimPoint == null || poce == null) return false;
        Vec3 from = poce.position();
        for (AABB zone : safeZones) {
            if (zone.contains(lastAimPoint) || zone.clip(from, lastAimPoint).isPresent()) return true;
        }
        return false;
    }

    private void tryFireCannon() {
        if (fireController != null) fireController.setPowered(true);
    }

    private void stopFireCannon() {
        if (fireController != null) fireController.setPowered(false);
    }
}
