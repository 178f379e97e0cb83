// Stand-in for Fabric API's PacketSender (Fabric API cannot be had here): handed to join listeners; this mod sends nothing through it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
