// Stand-in for Create Radar: com.happysg.radar.block.radar.track.RadarTrack, one contact a radar follows.
package com.happysg.radar.block.radar.track;

import net.minecraft.world.phys.Vec3;

public record RadarTrack(String id, String entityType, Vec3 position) {
}
