// Stand-in for Minecraft's SimpleParticleType (the game cannot be had here): a particle with no extra options.
package net.minecraft.core.particles;

public final class SimpleParticleType implements ParticleOptions {
}
