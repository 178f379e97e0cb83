// Stand-in for Minecraft's EntityTypes (the game cannot be had here): the entity types this mod names, registered
// in BuiltInRegistries.ENTITY_TYPE as minecraft:<constant name in lower case>; mobs can be summoned, players and items
// (which need a stack) are not made from their type.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unlike the game, every mob type here makes a plain Mob, with no behaviour of its own kind.
 */
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = new EntityType<>(null, false);
    /**
     * Unlike the game, where an item entity can be summoned and made from its type, here create
     * gives null and canSummon is false.
     */
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(null, false);
    public static final EntityType<Mob> BLAZE = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> CHICKEN = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> COD = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> COW = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> CREEPER = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> DROWNED = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> ELDER_GUARDIAN = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> ENDERMAN = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> ENDER_DRAGON = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> GHAST = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> GLOW_SQUID = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> GUARDIAN = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> IRON_GOLEM = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> MAGMA_CUBE = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> PIG = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> PIGLIN = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> RABBIT = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> SALMON = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> SHEEP = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> SHULKER = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> SKELETON = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> SLIME = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> SPIDER = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> SQUID = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> WITHER_SKELETON = new EntityType<>(Mob::new, true);
    public static final EntityType<Mob> ZOMBIE = new EntityType<>(Mob::new, true);
}
