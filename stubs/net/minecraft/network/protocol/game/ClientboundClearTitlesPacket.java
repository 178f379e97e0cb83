// Stand-in for Minecraft's ClientboundClearTitlesPacket (the game cannot be had here): clears the titles on screen, optionally resetting their timing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundClearTitlesPacket(boolean resetTimes) implements Packet {
}
