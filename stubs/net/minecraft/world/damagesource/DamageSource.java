// Stand-in for Minecraft's DamageSource (the game cannot be had here): damage of one type.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;

public record DamageSource(ResourceKey<DamageType> type) {
    /** "death.attack.<type path>" with the victim's name, as the game words it. */
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        return Component.translatable("death.attack." + type.identifier().path(), victim.getName());
    }
}
