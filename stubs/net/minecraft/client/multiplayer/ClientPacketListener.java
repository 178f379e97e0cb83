// Stand-in for Minecraft's ClientPacketListener (the game cannot be had here): the client's connection to
// the integrated server, with the server player at its other end.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final MinecraftServer server;
    private final ServerPlayer serverPlayer;
    /** Commands sent by the client, without their slash, for the host to run as the server player. */
    public final List<String> sentCommands = new ArrayList<>();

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

    public void sendCommand(String command) {
        sentCommands.add(command);
    }
}
