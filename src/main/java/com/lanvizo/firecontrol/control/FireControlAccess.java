/*
 * Declares fc$ accessors: a nullable radar track, the bino mode and target, an aim-point setter, a
 * safe-zone crossing check, a fire toggle, and the ComputerFireControl state.
 */
package com.lanvizo.firecontrol.control;

import com.happysg.radar.block.radar.track.RadarTrack;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public interface FireControlAccess {
    @Nullable
    RadarTrack fc$track();

    boolean fc$binoMode();

    @Nullable
    BlockPos fc$binoTarget();

    void fc$setAimPoint(@Nullable Vec3 aimPoint);

    boolean fc$aimCrossesSafeZone();

    void fc$fire(boolean fire);

    ComputerFireControl.State fc$state();
}
