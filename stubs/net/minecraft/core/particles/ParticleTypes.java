// Stand-in for Minecraft 1.21.1: net.minecraft.core.particles.ParticleTypes, the particle types the mod spawns.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType CRIT = new SimpleParticleType();
}
