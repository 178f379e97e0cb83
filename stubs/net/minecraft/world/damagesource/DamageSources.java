// Stand-in for Minecraft's DamageSources (the game cannot be had here): makes a damage source for a damage type.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;

public class DamageSources {
    public DamageSource source(ResourceKey<DamageType> type) {
        return new DamageSource(type);
    }
}
