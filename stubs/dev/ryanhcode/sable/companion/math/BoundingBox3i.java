// Stand-in for Sable: dev.ryanhcode.sable.companion.math.BoundingBox3i, an inclusive int box.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements BoundingBox3ic {
    public BoundingBox3i move(int dx, int dy, int dz) {
        return new BoundingBox3i(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }
}
