// Stand-in for Minecraft's ResultSlot (the game cannot be had here): the output slot of a crafting menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class ResultSlot extends Slot {
    public ResultSlot(Container container, int slot) {
        super(container, slot);
    }
}
