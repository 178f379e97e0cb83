// Stand-in for Minecraft's ParticleTypes (the game cannot be had here): the particles this mod sends.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType();
}
