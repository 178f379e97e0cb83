// Stand-in for the game and its Fabric loader (neither can be had here): the example host that starts the mod.
// It loads the entrypoints named in fabric.mod.json, runs the stand-in integrated server with one local player
// and reads lines from standard input; see the README for the commands it takes.
package example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

public final class ExampleHost {
    private final Minecraft client;
    private final IntegratedServer server;
    private final ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private int chatSeen, actionBarSeen, packetsSeen, clientChatSeen;

    private ExampleHost(Path gameDir, String world) throws Exception {
        System.setProperty("game.dir", gameDir.toString());
        client = new Minecraft(gameDir.toFile());
        JsonObject entrypoints;
        try (var in = ExampleHost.class.getResourceAsStream("/fabric.mod.json")) {
            entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (var name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (var name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.INTEGRATED);
        server = new IntegratedServer(gameDir.resolve("saves").resolve(world));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        player = new ServerPlayer(server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(world.getBytes()), "Player"));
        server.getPlayerList().placeNewPlayer(player);
        client.joinWorld(server, player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, null, server);
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        ExampleHost host = new ExampleHost(gameDir, args.length > 1 ? args[1] : "world");
        System.out.println("Started; world " + gameDir.resolve("saves") + ". Type /commands, tick N, screen title|pause|create, click TEXT, rightclick TEXT, key o, quit.");
        host.show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(host.server);
                return;
            }
            host.run(line);
            host.show();
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(host.server);
    }

    private void run(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            if (line.startsWith("/")) {
                dispatcher.execute(line.substring(1), new CommandSourceStack(server, player));
            } else if (words[0].equals("tick")) {
                for (int i = 0; i < Integer.parseInt(rest); i++) {
                    server.tickServer();
                    ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
                    client.tick();
                }
            } else if (words[0].equals("screen")) {
                switch (rest) {
                    case "title" -> client.setScreenAndShow(new TitleScreen());
                    case "pause" -> client.setScreenAndShow(new PauseScreen());
                    case "create" -> {
                        Screen parent = client.gui.screen();
                        CreateWorldScreen.openFresh(client, () -> client.setScreenAndShow(parent));
                    }
                    default -> System.out.println("unknown screen: " + rest);
                }
            } else if (words[0].equals("click") || words[0].equals("rightclick")) {
                click(rest, words[0].equals("click") ? 0 : 1);
            } else if (line.equals("key o")) {
                KeyMapping.click(InputConstants.KEY_O);
                client.tick();
            } else {
                System.out.println("unknown input: " + line);
            }
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage((e.getRawMessage() instanceof Component c ? c.copy() : Component.literal(e.getMessage()))
                    .withStyle(ChatFormatting.RED));
        }
    }

    private void click(String text, int button) {
        Screen screen = client.gui.screen();
        if (screen != null) {
            for (AbstractWidget widget : List.copyOf(screen.children())) {
                if (widget.getMessage().getString().equals(text)) {
                    screen.mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0,
                            widget.getY() + widget.getHeight() / 2.0, button), false);
                    return;
                }
            }
        }
        System.out.println("no widget: " + text);
    }

    /** Prints what a person would see since the last line: chat, action bar, titles, the open screen and the HUD. */
    private void show() {
        for (; chatSeen < player.chat.size(); chatSeen++) {
            System.out.println("[chat] " + player.chat.get(chatSeen).getString());
        }
        for (; actionBarSeen < player.actionBar.size(); actionBarSeen++) {
            System.out.println("[action bar] " + player.actionBar.get(actionBarSeen).getString());
        }
        for (; packetsSeen < player.connection.sent.size(); packetsSeen++) {
            if (player.connection.sent.get(packetsSeen) instanceof ClientboundSetTitleTextPacket title) {
                System.out.println("[title] " + title.text().getString());
            } else if (player.connection.sent.get(packetsSeen) instanceof ClientboundSetSubtitleTextPacket subtitle) {
                System.out.println("[subtitle] " + subtitle.text().getString());
            }
        }
        if (client.player != null) {
            for (; clientChatSeen < client.player.messages.size(); clientChatSeen++) {
                System.out.println("[chat] " + client.player.messages.get(clientChatSeen).getString());
            }
        }
        Screen screen = client.gui.screen();
        if (screen != null) {
            System.out.println("[screen] " + screen.getTitle().getString());
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(client.guiWidth, client.guiHeight);
            screen.extractRenderState(graphics, 0, 0, 0f);
            List<String> shown = new java.util.ArrayList<>(List.of(screen.getTitle().getString()));
            screen.children().forEach(widget -> shown.add(widget.getMessage().getString()));
            graphics.texts.stream().filter(text -> !shown.contains(text)).forEach(text -> System.out.println("  " + text));
            for (AbstractWidget widget : screen.children()) {
                if (widget.visible) {
                    System.out.println("  [" + widget.getMessage().getString() + "]" + (widget.active ? "" : " (inactive)"));
                }
            }
        }
        GuiGraphicsExtractor hud = new GuiGraphicsExtractor(client.guiWidth, client.guiHeight);
        HudElementRegistry.render(hud, DeltaTracker.ZERO);
        hud.texts.forEach(text -> System.out.println("[hud] " + text));
    }
}
