// Stand-in for Minecraft's ServerLevel (the game cannot be had here): a server's level, with damage sources, particles
// sent to players (kept in a list) and the world seed.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    private final DamageSources damageSources = new DamageSources();
    private final long seed;
    /** Every particle sent to a single player, in order. */
    public final List<SentParticle> sentParticles = new ArrayList<>();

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

    /** Sends count particles around (x, y, z) to one player only; returns whether it was sent. */
    public boolean sendParticles(ServerPlayer player, SimpleParticleType type, boolean overrideLimiter, boolean alwaysShow,
                                 double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        if (player.level() != this) {
            return false;
        }
        sentParticles.add(new SentParticle(player, type, new Vec3(x, y, z), count));
        return true;
    }

    public record SentParticle(ServerPlayer player, SimpleParticleType type, Vec3 position, int count) {
    }
}
