// Stand-in for Minecraft 1.21.1: net.minecraft.core.particles.SimpleParticleType, a particle type without options.
package net.minecraft.core.particles;

public final class SimpleParticleType implements ParticleOptions {
}
