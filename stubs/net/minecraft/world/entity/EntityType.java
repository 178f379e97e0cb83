// Stand-in for Minecraft's EntityType (the game cannot be had here): creates entities of one kind.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final boolean canSummon;

    /** A null factory means the type cannot be created by spawning (players). */
    public EntityType(EntityFactory<T> factory, boolean canSummon) {
        this.factory = factory;
        this.canSummon = canSummon;
    }

    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public boolean canSummon() {
        return canSummon;
    }

    /** "entity.<namespace>.<path>" from the registry id. */
    public Component getDescription() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return Component.translatable("entity." + id.namespace() + "." + id.path());
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
