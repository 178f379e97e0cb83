// Stand-in for Minecraft's ClientboundSetHeldSlotPacket (the game cannot be had here): the selected hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetHeldSlotPacket(int slot) implements Packet {
}
