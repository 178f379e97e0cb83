// Stand-in for Minecraft's Block (the game cannot be had here): a block type; its item is the item with the same id.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Block extends BlockBehaviour {
    private final boolean requiresCorrectToolForDrops;
    private final FluidState fluidState;
    private final BlockState defaultState = new BlockState(this);

    public Block(boolean requiresCorrectToolForDrops, FluidState fluidState) {
        this.requiresCorrectToolForDrops = requiresCorrectToolForDrops;
        this.fluidState = fluidState;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean requiresCorrectToolForDrops() {
        return requiresCorrectToolForDrops;
    }

    public FluidState fluidState() {
        return fluidState;
    }

    /**
     * Finds the item by the block's id, unlike Minecraft, which maps each block to its registered
     * item, so an item under another id is missed.
     */
    public Item asItem() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? Items.AIR : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
    }

    public Component getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.translatable("block." + id.namespace() + "." + id.path());
    }
}
