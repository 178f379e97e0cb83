// Stand-in for Minecraft's ServerTickRateManager (the game cannot be had here): the server's frozen flag.
package net.minecraft.server;

import net.minecraft.server.level.ServerPlayer;

public class ServerTickRateManager {
    private boolean frozen;

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /** The game sends the tick state to the joining client; the stand-in's client reads isFrozen directly. */
    public void updateJoiningPlayer(ServerPlayer player) {
    }
}
