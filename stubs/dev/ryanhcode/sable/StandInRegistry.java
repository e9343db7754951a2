// Stand-in for Sable: start-up hook (called by the host's loader) that steps sub-level physics each server
// level tick and moves entities spawned moving inside a plot (shells, drops) out into the world.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import org.joml.Vector3d;

public final class StandInRegistry {

    public static void init() {
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, e -> {
            if (e.getLevel() instanceof ServerLevel level) SubLevelContainer.getContainer(level).tick();
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, EntityJoinLevelEvent.class, StandInRegistry::leavePlot);
    }

    private static void leavePlot(EntityJoinLevelEvent e) {
        Entity en = e.getEntity();
        if (!(e.getLevel() instanceof ServerLevel level) || en.isPassenger() || en.isVehicle()
                || en.getDeltaMovement().lengthSqr() < 1e-8
                || !(Sable.HELPER.getContaining(level, en.blockPosition()) instanceof ServerSubLevel ship)) return;
        Vec3 plot = en.position();
        Vec3 at = ship.logicalPose().transformPosition(plot);
        Vector3d carry = Sable.HELPER.getVelocity(level, ship, new Vector3d(plot.x, plot.y, plot.z), new Vector3d());
        Vec3 v = ship.logicalPose().transformNormal(en.getDeltaMovement()).add(carry.x * 0.05, carry.y * 0.05, carry.z * 0.05);
        en.setPos(at.x, at.y, at.z);
        en.setDeltaMovement(v);
    }
}
