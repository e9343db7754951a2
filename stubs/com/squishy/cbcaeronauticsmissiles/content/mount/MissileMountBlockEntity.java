// Stand-in for CBC Aeronautics Missiles: com.squishy.cbcaeronauticsmissiles.content.mount.MissileMountBlockEntity, holds a missile and releases it as a sub-level.
package com.squishy.cbcaeronauticsmissiles.content.mount;

import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.squishy.cbcaeronauticsmissiles.StandInRegistry;
import com.squishy.cbcaeronauticsmissiles.content.guidance.GuidanceComputerBlockEntity;
import com.squishy.cbcaeronauticsmissiles.content.network.TargetSolution;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.joml.Vector3d;

public class MissileMountBlockEntity extends BlockEntity {
    public enum ArmState { EMPTY, SAFE, ARMED }

    private boolean lastLaunchGuidanceArmed;

    public MissileMountBlockEntity(BlockPos pos, BlockState state) {
        super(StandInRegistry.MOUNT_BE, pos, state);
    }

    /** ARMED with a fuzed missile on the mount, SAFE with an unfuzed one, EMPTY without. */
    public ArmState getArmState() {
        Set<BlockPos> m = missile();
        if (m.isEmpty()) return ArmState.EMPTY;
        return has(m, "aircraft_proximity_fuze") ? ArmState.ARMED : ArmState.SAFE;
    }

    public boolean isReady() {
        return level instanceof ServerLevel && has(missile(), "rocket_motor");
    }

    public boolean wasLastLaunchGuidanceArmed() {
        return lastLaunchGuidanceArmed;
    }

    /** Releases the missile toward the solution; false when there is nothing to launch. */
    public boolean launchFromNetwork(TargetSolution solution) {
        if (!(level instanceof ServerLevel server) || !isReady()) return false;
        Set<BlockPos> parts = missile();
        boolean guided = has(parts, "guidance_computer");
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (BlockPos p : parts) {
            b[0] = Math.min(b[0], p.getX()); b[1] = Math.min(b[1], p.getY()); b[2] = Math.min(b[2], p.getZ());
            b[3] = Math.max(b[3], p.getX()); b[4] = Math.max(b[4], p.getY()); b[5] = Math.max(b[5], p.getZ());
        }
        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(server, parts.iterator().next(), parts,
                new BoundingBox3i(b[0], b[1], b[2], b[3], b[4], b[5]));
        if (sub == null) return false;
        CompoundTag data = new CompoundTag();
        data.putBoolean(GuidanceComputerBlockEntity.RELEASED, true);
        if (solution.trackId() != null) {
            data.putUUID("GuidanceTargetBody", UUID.fromString(solution.trackId()));
        } else if (solution.point() != null) {
            data.putDouble("GuidanceTargetX", solution.point().x);
            data.putDouble("GuidanceTargetY", solution.point().y);
            data.putDouble("GuidanceTargetZ", solution.point().z);
        }
        sub.setUserDataTag(data);
        sub.setName("Released Missile");
        RigidBodyHandle.of(sub).addLinearAndAngularVelocity(new Vector3d(0, 12, 0), new Vector3d());
        lastLaunchGuidanceArmed = guided && (solution.trackId() != null || solution.point() != null);
        setChanged();
        return true;
    }

    private boolean has(Set<BlockPos> parts, String path) {
        for (BlockPos p : parts) {
            var key = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock());
            if (key != null && key.getPath().equals(path)) return true;
        }
        return false;
    }

    /** Missile parts touching the mount, joined face to face, plus every block glued to them. */
    private Set<BlockPos> missile() {
        Set<BlockPos> out = new LinkedHashSet<>();
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        for (Direction d : Direction.values()) todo.add(worldPosition.relative(d));
        while (!todo.isEmpty() && out.size() < 256) {
            BlockPos p = todo.poll();
            if (out.contains(p) || !StandInRegistry.isMissilePart(level.getBlockState(p))) continue;
            out.add(p);
            for (Direction d : Direction.values()) todo.add(p.relative(d));
        }
        if (out.isEmpty()) return out;
        List<BlockPos> glued = new ArrayList<>();
        for (BlockPos p : out) {
            for (SuperGlueEntity glue : level.getEntitiesOfClass(SuperGlueEntity.class, new AABB(p).inflate(0.5), e -> true)) {
                AABB box = glue.getBoundingBox();
                for (BlockPos q : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                        BlockPos.containing(box.maxX - 1e-3, box.maxY - 1e-3, box.maxZ - 1e-3))) {
                    if (!q.equals(worldPosition) && !level.getBlockState(q).isAir()) glued.add(q.immutable());
                }
            }
        }
        out.addAll(glued);
        return out;
    }
}
