// Stand-in for Minecraft's LivingEntity (the game cannot be had here): health, effects and death.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;

public class LivingEntity extends Entity {
    private static final DamageSource GENERIC_KILL = new DamageSource(
            ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("minecraft:generic_kill")));

    private float health = 20.0F;
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    /** Takes the damage; at zero health the entity dies and Fabric's AFTER_DEATH fires, as in the game. */
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive()) {
            return false;
        }
        health = Math.max(0.0F, health - amount);
        if (health == 0.0F) {
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
        return true;
    }

    public void kill(ServerLevel level) {
        hurt(GENERIC_KILL, Float.MAX_VALUE);
    }

    public float getHealth() {
        return health;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.effect(), effect);
        return true;
    }

    public boolean removeEffect(MobEffect effect) {
        return effects.remove(effect) != null;
    }

    public boolean hasEffect(MobEffect effect) {
        return effects.containsKey(effect);
    }

    /** Nothing puts an entity to bed in this stand-in. */
    public boolean isSleeping() {
        return false;
    }

    /** Mixin targets (the jump paths); the stand-in has no physics to run in them. */
    protected void jumpFromGround() {
    }

    protected void jumpInLiquid(TagKey<Fluid> fluid) {
    }

    public void setJumping(boolean jumping) {
    }
}
