// Stand-in for Create Radar: com.happysg.radar.block.behavior.networks.WeaponNetworkData, the linked weapon groups of a radar network.
package com.happysg.radar.block.behavior.networks;

import net.minecraft.core.BlockPos;

public class WeaponNetworkData {
    /** One weapon group: the mount and its yaw, pitch and fire controllers. */
    public record WeaponGroupView(BlockPos mountPos, BlockPos yawControllerPos, BlockPos pitchControllerPos,
                                  BlockPos firingControllerPos) {
    }
}
