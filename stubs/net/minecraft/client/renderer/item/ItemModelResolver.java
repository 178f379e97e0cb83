// Stand-in for Minecraft's ItemModelResolver (the game cannot be had here): a mixin targets the call that
// picks an item's model; there are no models here.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    public void appendItemLayers(ItemStack stack) {
    }
}
