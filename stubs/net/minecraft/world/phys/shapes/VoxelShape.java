// Stand-in for Minecraft 1.21.1: net.minecraft.world.phys.shapes.VoxelShape, kept as a union of boxes in block-local space.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.List;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public List<AABB> toAabbs() { return boxes; }

    /** Ray trace of the segment from..to against this shape placed at pos; null when it misses. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestD = Double.MAX_VALUE;
        for (AABB local : boxes) {
            AABB b = local.move(pos);
            var hit = b.clip(from, to);
            if (hit.isEmpty()) continue;
            double d = hit.get().distanceToSqr(from);
            if (d < bestD) {
                bestD = d;
                Direction face = b.clipFace(from, to);
                boolean inside = face == null;
                if (inside) face = Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z);
                best = new BlockHitResult(hit.get(), face, pos, inside);
            }
        }
        return best;
    }
}
