// Stand-in for CBC Aeronautics Missiles: com.squishy.cbcaeronauticsmissiles.content.network.TargetSolution, a launch target (ground point or tracked body).
package com.squishy.cbcaeronauticsmissiles.content.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record TargetSolution(Vec3 point, String trackId) {
    public static TargetSolution ground(ResourceLocation dimension, Vec3 point) {
        return new TargetSolution(point, null);
    }

    public static TargetSolution track(String subLevelId) {
        return new TargetSolution(null, subLevelId);
    }
}
