// Stand-in for Minecraft 1.21.1: net.minecraft.core.Direction, the six block faces.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

import java.util.Locale;
import java.util.function.Predicate;

public enum Direction implements StringRepresentable {
    DOWN(1, -1, Axis.Y, 0, -1, 0), UP(0, -1, Axis.Y, 0, 1, 0),
    NORTH(3, 2, Axis.Z, 0, 0, -1), SOUTH(2, 0, Axis.Z, 0, 0, 1),
    WEST(5, 1, Axis.X, -1, 0, 0), EAST(4, 3, Axis.X, 1, 0, 0);

    private final int opposite, data2d;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int opposite, int data2d, Axis axis, int x, int y, int z) {
        this.opposite = opposite; this.data2d = data2d; this.axis = axis;
        this.normal = new Vec3i(x, y, z);
    }

    public Direction getOpposite() { return values()[opposite]; }
    public Axis getAxis() { return axis; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    public float toYRot() { return (data2d & 3) * 90f; }

    public static Direction fromYRot(double yRot) {
        int i = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        for (Direction d : values()) if (d.data2d == i) return d;
        throw new IllegalStateException();
    }

    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Any dot product beats this start, so a zero vector gives DOWN here; Minecraft starts
        // from Float.MIN_VALUE, so there it gives NORTH.
        double bestDot = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public enum Axis implements StringRepresentable {
        X, Y, Z;
        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }

    public enum Plane implements Predicate<Direction> {
        HORIZONTAL;
        @Override public boolean test(Direction d) { return d != null && d.axis != Axis.Y; }
    }
}
