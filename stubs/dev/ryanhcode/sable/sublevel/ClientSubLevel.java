// Stand-in for Sable: dev.ryanhcode.sable.sublevel.ClientSubLevel, the client view of a sub-level (singleplayer: shares the server pose).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;

public class ClientSubLevel extends SubLevel {
    ClientSubLevel(ServerSubLevel server) {
        super(server.getUniqueId(), server.getLevel(), server.getPlot().getBoundingBox(),
                server.logicalPose());
        this.name = server.getName();
    }

    public Pose3dc renderPose(float partialTick) {
        return pose.copy();
    }
}
