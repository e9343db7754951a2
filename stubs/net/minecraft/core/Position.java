// Stand-in for Minecraft 1.21.1: net.minecraft.core.Position, a double-valued point (Vec3 implements it).
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
