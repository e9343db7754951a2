// Stand-in for Sable: dev.ryanhcode.sable.companion.SableCompanion, the sub-level query API.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.ActiveSableCompanion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface SableCompanion {
    SableCompanion INSTANCE = new ActiveSableCompanion();

    SubLevelAccess getContaining(Level level, BlockPos pos);

    default SubLevelAccess getContaining(Level level, Vec3 pos) {
        return getContaining(level, BlockPos.containing(pos));
    }
}
