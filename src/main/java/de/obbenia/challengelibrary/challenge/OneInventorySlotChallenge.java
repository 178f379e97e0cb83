/*
 * Confines a server player to one inventory slot by filling main inventory slots 1 through 35 with
 * barrier marker items and keeping the selected hotbar slot at 0. enforce is the repeated
 * correction pass. It rewrites every locked slot as a single marker tagged with its own index,
 * strips markers from slot 0 and the cursor, and resyncs menus only when something changed.
 * shouldBlockContainerClick gates container clicks, refusing actions that could move markers or
 * reach locked slots, and clearLockedSlotMarkers removes the markers again. A stack counts as a
 * marker only if it is a barrier with a custom-data flag, so plain barriers are never treated as
 * markers.
 */
package de.obbenia.challengelibrary.challenge;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class OneInventorySlotChallenge {
    /**
     * Index 0 is the first hotbar slot; the locked range runs from 1 up to 35, and inventory slots
     * above 35 are never touched.
     */
    private static final int ALLOWED_SLOT = 0;
    private static final int LAST_MAIN_SLOT = 35;
    /**
     * These custom-data keys are written into each marker: the first flags the stack as a marker,
     * the second records the slot it belongs to.
     */
    private static final String LOCKED_SLOT_MARKER_KEY = "challenge_library_locked_slot_marker";
    private static final String LOCKED_SLOT_INDEX_KEY = "challenge_library_locked_slot_index";
    private static final Component LOCKED_SLOT_NAME = Component.translatable("challenge-library.item.locked_slot").withStyle(ChatFormatting.RED);

    private OneInventorySlotChallenge() {
    }

    /**
     * A pass on an already-correct inventory makes no change and broadcasts nothing. Correct means
     * every slot 1-35 holds a one-count marker for its own index, slot 0 holds no marker, no
     * marker is carried, and slot 0 is selected.
     */
    public static void enforce(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        boolean changed = false;
        ItemStack allowedStack = inventory.getItem(ALLOWED_SLOT);

        // A marker that reached the allowed slot is deleted rather than moved back, since its own
        // locked slot is refilled by the loop below anyway.
        if (isLockedSlotMarker(allowedStack)) {
            inventory.setItem(ALLOWED_SLOT, ItemStack.EMPTY);
            changed = true;
        }

        // Together the three branches leave every slot 1-35 holding exactly one marker for its
        // index. A real item or a marker for another slot is overwritten and the item is not
        // returned, an empty slot is filled, and a correct marker with a count other than 1 is
        // replaced. E.g. slot 12 holding a marker tagged 7 fails the index check and gets a fresh
        // marker tagged 12.
        for (int slot = ALLOWED_SLOT + 1; slot <= LAST_MAIN_SLOT; slot++) {
            ItemStack current = inventory.getItem(slot);
            if (!current.isEmpty() && !isLockedSlotMarkerForSlot(current, slot)) {
                inventory.setItem(slot, createLockedSlotMarker(slot));
                changed = true;
            } else if (current.isEmpty()) {
                inventory.setItem(slot, createLockedSlotMarker(slot));
                changed = true;
            } else if (isLockedSlotMarkerForSlot(current, slot) && current.getCount() != 1) {
                inventory.setItem(slot, createLockedSlotMarker(slot));
                changed = true;
            }
        }

        AbstractContainerMenu openMenu = player.containerMenu;
        ItemStack carried = openMenu.getCarried();
        // A marker held on the cursor of whatever menu is open is discarded, so it cannot be
        // dropped or placed.
        if (isLockedSlotMarker(carried)) {
            openMenu.setCarried(ItemStack.EMPTY);
            changed = true;
        }

        // Setting the selection on the server side is paired with a held-slot packet so the client
        // selects slot 0 as well.
        if (inventory.getSelectedSlot() != ALLOWED_SLOT) {
            inventory.setSelectedSlot(ALLOWED_SLOT);
            player.connection.send(new ClientboundSetHeldSlotPacket(ALLOWED_SLOT));
            changed = true;
        }

        // Sync only happens on passes that changed something. The open container menu is broadcast
        // separately only when it is not the inventory menu, avoiding a second broadcast of the
        // same menu.
        if (changed) {
            inventory.setChanged();
            player.inventoryMenu.broadcastChanges();
            if (openMenu != player.inventoryMenu) {
                openMenu.broadcastChanges();
            }
        }
    }

    /**
     * Undoes the locking for slots 1-35 and the cursor. Only stacks that pass isLockedSlotMarker
     * are removed, so real items stay; slot 0 is not scanned here.
     */
    public static void clearLockedSlotMarkers(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        boolean changed = false;
        for (int slot = ALLOWED_SLOT + 1; slot <= LAST_MAIN_SLOT; slot++) {
            ItemStack current = inventory.getItem(slot);
            if (isLockedSlotMarker(current)) {
                inventory.setItem(slot, ItemStack.EMPTY);
                changed = true;
            }
        }
        if (isLockedSlotMarker(player.containerMenu.getCarried())) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
            changed = true;
        }
        if (changed) {
            inventory.setChanged();
            player.inventoryMenu.broadcastChanges();
            if (player.containerMenu != player.inventoryMenu) {
                player.containerMenu.broadcastChanges();
            }
        }
    }

    /**
     * Returns true to refuse a click. Collect-all, shift move, drag, throw and clone are refused
     * outright. After that, a click on slot 0 is refused if the cursor or the slot holds a marker,
     * and any click on a player-inventory slot 1-35 is refused. Any hotbar number-key swap is
     * refused at the end, whatever slot was clicked.
     */
    public static boolean shouldBlockContainerClick(
            ServerPlayer player,
            int clickedSlot,
            ContainerInput input,
            int button
    ) {
        if (input == ContainerInput.PICKUP_ALL
                || input == ContainerInput.QUICK_MOVE
                || input == ContainerInput.QUICK_CRAFT
                || input == ContainerInput.THROW
                || input == ContainerInput.CLONE) {
            return true;
        }

        // For a number-key swap the button value is the hotbar index 0-8, which equals the
        // inventory slot index read here.
        if (input == ContainerInput.SWAP && isHotbarSwapButton(button)) {
            ItemStack hotbarStack = player.getInventory().getItem(button);
            if (isLockedSlotMarker(hotbarStack)) {
                return true;
            }
        }

        // Menu slot numbers differ from inventory indices. So each check confirms the slot belongs
        // to this player's inventory and compares its container slot index; negative or too-large
        // numbers skip these checks.
        if (clickedSlot >= 0 && clickedSlot < player.containerMenu.slots.size()) {
            Slot slot = player.containerMenu.getSlot(clickedSlot);
            if (slot.container == player.getInventory() && slot.getContainerSlot() == ALLOWED_SLOT && isLockedSlotMarker(player.containerMenu.getCarried())) {
                return true;
            }
            if (slot.container == player.getInventory() && slot.getContainerSlot() == ALLOWED_SLOT && isLockedSlotMarker(slot.getItem())) {
                return true;
            }
            if (slot.container == player.getInventory()
                    && slot.getContainerSlot() >= ALLOWED_SLOT + 1
                    && slot.getContainerSlot() <= LAST_MAIN_SLOT
                    && isLockedSlotMarkerForSlot(slot.getItem(), slot.getContainerSlot())) {
                return true;
            }
        }

        if (isBlockedContainerSlot(player, clickedSlot)) {
            return true;
        }
        if (input == ContainerInput.SWAP && isHotbarSwapButton(button)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for out-of-range numbers and for slots of other containers, such as a chest's
     * own slots, so only the player's inventory slots 1-35 count.
     */
    private static boolean isBlockedContainerSlot(ServerPlayer player, int clickedSlot) {
        if (clickedSlot < 0 || clickedSlot >= player.containerMenu.slots.size()) {
            return false;
        }
        Slot slot = player.containerMenu.getSlot(clickedSlot);
        if (slot.container != player.getInventory()) {
            return false;
        }
        int inventorySlot = slot.getContainerSlot();
        return inventorySlot >= ALLOWED_SLOT + 1 && inventorySlot <= LAST_MAIN_SLOT;
    }

    private static boolean isHotbarSwapButton(int button) {
        return button >= 0 && button <= 8;
    }

    /**
     * Each call builds a new one-count barrier stack with the red translated name and both keys
     * set, which lets enforce tell which slot a marker belongs to.
     */
    private static ItemStack createLockedSlotMarker(int slotIndex) {
        ItemStack marker = new ItemStack(Items.BARRIER);
        marker.set(DataComponents.CUSTOM_NAME, LOCKED_SLOT_NAME);
        CompoundTag markerTag = new CompoundTag();
        markerTag.putBoolean(LOCKED_SLOT_MARKER_KEY, true);
        markerTag.putInt(LOCKED_SLOT_INDEX_KEY, slotIndex);
        marker.set(DataComponents.CUSTOM_DATA, CustomData.of(markerTag));
        return marker;
    }

    /**
     * Requires a non-empty barrier carrying custom data whose marker flag is true; a missing flag
     * reads as false.
     */
    public static boolean isLockedSlotMarker(ItemStack stack) {
        if (stack.isEmpty() || stack.getItem() != Items.BARRIER) {
            return false;
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || customData.isEmpty()) {
            return false;
        }
        return customData.copyTag().getBoolean(LOCKED_SLOT_MARKER_KEY).orElse(false);
    }

    /**
     * A missing index reads as -1, which matches no slot in the locked range. An untagged marker
     * therefore counts as wrong for every slot and gets replaced.
     */
    private static boolean isLockedSlotMarkerForSlot(ItemStack stack, int slotIndex) {
        if (!isLockedSlotMarker(stack)) {
            return false;
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || customData.isEmpty()) {
            return false;
        }
        return customData.copyTag().getInt(LOCKED_SLOT_INDEX_KEY).orElse(-1) == slotIndex;
    }
}
