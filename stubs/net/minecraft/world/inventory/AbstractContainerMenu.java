// Stand-in for Minecraft's AbstractContainerMenu (the game cannot be had here): an open menu's slots and cursor stack.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    public int getStateId() {
        return stateId;
    }

    /** Sending the slots to the client starts a new state. */
    public void broadcastChanges() {
        stateId++;
    }

    /** Mixin target: a click on a slot; the stand-in moves no items. */
    public void clicked(int slot, int button, ContainerInput input, Player player) {
    }
}
