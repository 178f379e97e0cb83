// Stand-in for Minecraft's ClientLevel (the game cannot be had here): the client's copy of the world time.
package net.minecraft.client.multiplayer;

public class ClientLevel {
    private long gameTime;

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
