// Stand-in for Minecraft's ParticleOptions (the game cannot be had here): what a level is asked to show as particles.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
