// Stand-in for Minecraft's LocalPlayer (the game cannot be had here): the client's player, its chat lines
// and its connection; it stands where its server player stands.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public final ClientPacketListener connection;
    /** Chat lines shown to this player by the client itself. */
    public final List<Component> messages = new ArrayList<>();

    public LocalPlayer(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    public double getX() {
        return connection.serverPlayer().getX();
    }

    public double getY() {
        return connection.serverPlayer().getY();
    }

    public double getZ() {
        return connection.serverPlayer().getZ();
    }
}
