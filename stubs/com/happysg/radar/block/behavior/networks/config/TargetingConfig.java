// Stand-in for Create Radar: com.happysg.radar.block.behavior.networks.config.TargetingConfig, what a weapon group may target and whether it fires on its own.
package com.happysg.radar.block.behavior.networks.config;

public record TargetingConfig(boolean player, boolean contraption, boolean mob, boolean animal, boolean projectile,
                              boolean autoTarget, boolean autoFire, boolean lineOfSight) {
    public static final TargetingConfig DEFAULT = new TargetingConfig(true, true, true, false, false, true, false, true);
}
