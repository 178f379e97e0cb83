// Stand-in for Minecraft's Packet (the game cannot be had here): marks what a connection sends.
package net.minecraft.network.protocol;

public interface Packet {
}
