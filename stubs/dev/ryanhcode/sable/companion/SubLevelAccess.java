// Stand-in for Sable: dev.ryanhcode.sable.companion.SubLevelAccess, the read view of a sub-level.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import java.util.UUID;

public interface SubLevelAccess {
    UUID getUniqueId();
    Pose3dc logicalPose();
    BoundingBox3dc boundingBox();
    String getName();
}
