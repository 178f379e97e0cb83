package de.obbenia.challengelibrary;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts the mod once per test run as the loader would (both entrypoints, commands registered),
 * and builds fresh servers with players the way the game hands them to the mod's events.
 */
public final class TestGame {
    public static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    public static final Path GAME_DIR;
    private static Minecraft client;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("challenge-library-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("game.dir", GAME_DIR.toString());
    }

    private TestGame() {
    }

    /** Runs onInitialize and onInitializeClient once; their listeners stay registered for the whole run. */
    public static synchronized Minecraft init() {
        if (client == null) {
            client = new Minecraft(GAME_DIR.toFile());
            new ChallengeLibraryMod().onInitialize();
            new ChallengeLibraryClient().onInitializeClient();
            CommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, null, Commands.CommandSelection.INTEGRATED);
        }
        return client;
    }

    /** A new integrated server in its own world folder, after SERVER_STARTED. */
    public static IntegratedServer startServer() {
        init();
        IntegratedServer server;
        try {
            server = new IntegratedServer(Files.createTempDirectory(GAME_DIR, "world"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return server;
    }

    /** Connects a player through the join event; the first one also becomes the client's player. */
    public static ServerPlayer join(IntegratedServer server, String name) {
        ServerPlayer player = new ServerPlayer(server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        server.getPlayerList().placeNewPlayer(player);
        if (server.getPlayerList().getPlayerCount() == 1) {
            client.joinWorld(server, player);
        }
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, null, server);
        return player;
    }

    /** Config values the server-side tests rely on, set again before and after each of them. */
    public static void resetConfig() {
        init();
        ChallengeLibraryConfig.resetChallengeGameplaySettings();
        ChallengeLibraryConfig.setAutoStartOnWorldJoin(false);
        ChallengeLibraryConfig.setSharedDeathEnabled(true);
        ChallengeLibraryConfig.setPersistDataAcrossRestart(true);
    }

    /** Leaves any world and screen and puts every setting back, before and after each client test. */
    public static void leaveWorld() {
        init().disconnectFromWorld(Component.empty());
        client.setScreenAndShow(null);
        ChallengeLibraryConfig.resetAllSettings();
    }

    public static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    public static int command(ServerPlayer player, String line) throws CommandSyntaxException {
        return DISPATCHER.execute(line, new CommandSourceStack(player.level().getServer(), player));
    }

    /** The widget on the open screen whose text is the given one, or null. */
    public static AbstractWidget widget(String text) {
        return client.gui.screen().children().stream().filter(w -> w.getMessage().getString().equals(text)).findFirst().orElse(null);
    }

    /** Presses the widget with this text at its centre: button 0 is a left click, 1 a right click. */
    public static void click(String text, int button) {
        AbstractWidget w = widget(text);
        if (w == null) {
            throw new AssertionError("No widget \"" + text + "\" on " + client.gui.screen().getClass().getSimpleName());
        }
        client.gui.screen().mouseClicked(new MouseButtonEvent(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, button), false);
    }

    public static void tick(IntegratedServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            client.tick();
        }
    }
}
