// Stand-in for Sable: dev.ryanhcode.sable.api.SubLevelAssemblyHelper, moves blocks into a new sub-level's plot.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    private static final Field WORLD_POSITION;

    static {
        try {
            WORLD_POSITION = BlockEntity.class.getDeclaredField("worldPosition");
            WORLD_POSITION.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Moves the listed blocks (and their block entities) from the world into a fresh plot;
     * the pose starts so that plot positions map back onto where the blocks were. Null when no
     * block was listed.
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks,
                                                BoundingBox3i bounds) {
        List<BlockPos> list = new ArrayList<>();
        for (BlockPos p : blocks) if (!level.getBlockState(p).isAir() && !list.contains(p)) list.add(p.immutable());
        if (list.isEmpty()) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        int dx = container.allocatePlotX() - bounds.minX(), dz = ServerSubLevelContainer.PLOT_ORIGIN - bounds.minZ();

        Vector3d world = new Vector3d();
        List<BlockState> states = new ArrayList<>();
        List<BlockEntity> entities = new ArrayList<>();
        for (BlockPos p : list) {
            states.add(level.getBlockState(p));
            entities.add(level.getBlockEntity(p));
            world.add(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
        }
        world.div(list.size());
        for (BlockPos p : list) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2 | 16 | 64);
        // The block entities themselves move with their blocks, so no state is lost.
        for (int i = 0; i < list.size(); i++) {
            BlockPos np = list.get(i).offset(dx, 0, dz);
            level.setBlock(np, states.get(i), 2 | 16 | 64);
            BlockEntity be = entities.get(i);
            if (be != null) {
                try {
                    WORLD_POSITION.set(be, np);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                level.setBlockEntity(be);
                be.clearRemoved();
                be.setChanged();
            }
        }
        Vector3d plotCenter = new Vector3d(world).add(dx, 0, dz);
        ServerSubLevel sub = new ServerSubLevel(UUID.randomUUID(), level, bounds.move(dx, 0, dz),
                new Pose3d(world, new Quaterniond(), plotCenter));
        container.add(sub);
        return sub;
    }
}
