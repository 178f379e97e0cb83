// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (the game cannot be had here): one menu slot's stack.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) implements Packet {
}
