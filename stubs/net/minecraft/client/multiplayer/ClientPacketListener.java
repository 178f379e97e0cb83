// Stand-in for Minecraft's ClientPacketListener (the game cannot be had here): the client's connection to
// the integrated server, with the server player at its other end.
package net.minecraft.client.multiplayer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final MinecraftServer server;
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(MinecraftServer server, ServerPlayer serverPlayer) {
        this.server = server;
        this.serverPlayer = serverPlayer;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Only a mixin sends commands, and only the Mixin loader would run it. */
    public void sendCommand(String command) {
    }
}
