// Stand-in for Minecraft's BuiltInRegistries (the game cannot be had here): the registries this mod reads.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Each registry holds only its holder class's constants, with ids made from their field names.
 */
public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = Registry.ofConstants(Items.class, Item.class);
    public static final Registry<Block> BLOCK = Registry.ofConstants(Blocks.class, Block.class);
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Registry<EntityType<?>> ENTITY_TYPE = (Registry) Registry.ofConstants(EntityTypes.class, EntityType.class);
}
