// Stand-in for Minecraft's ItemInHandRenderer (the game cannot be had here): a mixin targets the held-item
// draw call; nothing is drawn here.
package net.minecraft.client.renderer;

import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    public void submitArmWithItem(ItemStack itemStack) {
    }
}
