// Stand-in for Minecraft's ServerData (the game cannot be had here): a multiplayer server entry's address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;
}
