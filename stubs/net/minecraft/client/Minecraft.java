// Stand-in for Minecraft's client class Minecraft (the game cannot be had here): the open screen, the
// client's world and player, its options and the integrated server it plays on.
package net.minecraft.client;

import java.io.File;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    /** The scaled GUI size screens are laid out for. */
    public int guiWidth = 640;
    public int guiHeight = 360;
    public ClientLevel level;
    public LocalPlayer player;
    private IntegratedServer singleplayerServer;
    private final SoundManager soundManager = new SoundManager();

    /** The newest instance is the one getInstance returns. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The host's join step: the client enters the integrated server's overworld as the given player. */
    public void joinWorld(IntegratedServer server, ServerPlayer serverPlayer) {
        singleplayerServer = server;
        level = new ClientLevel();
        level.setGameTime(server.overworld().getGameTime());
        player = new LocalPlayer(new ClientPacketListener(server, serverPlayer));
    }

    public void disconnectFromWorld(Component reason) {
        ClientPacketListener handler = player == null ? null : player.connection;
        level = null;
        player = null;
        singleplayerServer = null;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
    }

    /** Shows the screen (null closes it), laid out for the GUI size, which fires AFTER_INIT. */
    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
        if (screen != null) {
            screen.init(guiWidth, guiHeight);
        }
    }

    /** One client tick: the world time follows the server, the open screen ticks, then END_CLIENT_TICK. */
    public void tick() {
        if (level != null && singleplayerServer != null) {
            level.setGameTime(singleplayerServer.overworld().getGameTime());
        }
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Runs the task at once: the stand-in has no separate render thread. */
    public void execute(Runnable task) {
        task.run();
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Only singleplayer is played here, so there is never a remote server. */
    public ServerData getCurrentServer() {
        return null;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
