// Stand-in for Minecraft's ServerLevel (the game cannot be had here): a server's level, with damage sources and the
// world seed; particles are not drawn here.
package net.minecraft.server.level;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final DamageSources damageSources = new DamageSources();
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(server, dimension);
        this.seed = seed;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public long getSeed() {
        return seed;
    }

    /** Particles for one player only: sent when that player is in this level. */
    public boolean sendParticles(ServerPlayer player, SimpleParticleType type, boolean overrideLimiter, boolean alwaysShow,
                                 double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        return player.level() == this;
    }
}
