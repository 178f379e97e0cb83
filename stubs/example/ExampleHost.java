// Stand-in for the game and its Fabric loader (neither can be had here): the example host that starts the mod.
// It loads the entrypoints named in fabric.mod.json, runs the stand-in integrated (or dedicated) server on a flat
// world with one player and reads lines from standard input, each delivered to the mod the way the game delivers
// that action; see the README for the lines it takes.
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
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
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
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ExampleHost {
    /** Every dimension is stone up to this height. */
    private static final int GROUND_TOP = 63;
    /** How far `walk` moves the player each tick, about a walking pace. */
    private static final double STEP = 0.2;

    /** Null on a dedicated server. */
    private final Minecraft client;
    private final MinecraftServer server;
    private ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private int chatSeen, actionBarSeen, packetsSeen, clientChatSeen;

    private ExampleHost(Path gameDir, String world, boolean dedicated) throws Exception {
        System.setProperty("game.dir", gameDir.toString());
        client = dedicated ? null : new Minecraft(gameDir.toFile());
        JsonObject entrypoints;
        try (var in = ExampleHost.class.getResourceAsStream("/fabric.mod.json")) {
            entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (var name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (var name : entrypoints.getAsJsonArray("client")) {
            if (!dedicated) {
                ((ClientModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        // The second argument, the registry access, is null here, while Fabric API hands listeners
        // a CommandBuildContext; a listener that builds registry-backed arguments from it would
        // fail in this host.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null,
                dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        Path worldDir = gameDir.resolve("saves").resolve(world);
        server = dedicated ? new MinecraftServer(worldDir) : new IntegratedServer(worldDir);
        server.dedicatedServer = dedicated;
        for (ServerLevel level : server.getAllLevels()) {
            level.setFlatGround(Blocks.STONE.defaultBlockState(), GROUND_TOP);
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        player = connect("Player");
        tick(1);
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        boolean dedicated = args.length > 2 && args[2].equals("dedicated");
        ExampleHost host = new ExampleHost(gameDir, args.length > 1 ? args[1] : "world", dedicated);
        System.out.println("Started " + (dedicated ? "a dedicated" : "an integrated") + " server; world "
                + gameDir.resolve("saves") + ". The lines it takes are listed in the README; quit ends.");
        host.show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !(line = line.trim()).equals("quit"); ) {
            if (!line.isEmpty()) {
                System.out.println("> " + line);
                host.run(line);
                host.show();
            }
        }
        System.out.println("> quit");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(host.server);
        host.server.saveEverything();
    }

    /** Connects a player standing on the ground at the world spawn (JOIN); the first one is the client's. */
    private ServerPlayer connect(String name) {
        ServerPlayer joining = new ServerPlayer(server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        placeAtSpawn(joining);
        server.getPlayerList().placeNewPlayer(joining);
        if (client != null && client.player == null) {
            client.joinWorld((IntegratedServer) server, joining);
        }
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(joining.connection, null, server);
        return joining;
    }

    private void placeAtSpawn(ServerPlayer target) {
        // The spawn point is always the top of column x 0, z 0 in the overworld, whereas the game
        // uses the world's stored spawn position, which need not be at the origin.
        BlockPos top = server.overworld().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(0, 0, 0));
        target.snapTo(0.5, top.getY(), 0.5, 0.0F, 0.0F);
    }

    private void run(String line) {
        String[] words = line.split(" ");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        if (line.startsWith("/")) {
            command(player, line);
            return;
        }
        if (client == null && List.of("screen", "click", "rightclick", "key", "scroll", "drag").contains(words[0])) {
            System.out.println("a dedicated server has no screens");
            return;
        }
        switch (words[0]) {
            case "tick" -> tick(Integer.parseInt(rest));
            case "screen" -> {
                switch (rest) {
                    case "title" -> client.setScreenAndShow(new TitleScreen());
                    case "pause" -> client.setScreenAndShow(new PauseScreen());
                    case "create" -> {
                        Screen parent = client.gui.screen();
                        CreateWorldScreen.openFresh(client, () -> client.setScreenAndShow(parent));
                    }
                    default -> System.out.println("unknown screen: " + rest);
                }
            }
            case "click", "rightclick" -> click(rest, words[0].equals("click") ? 0 : 1);
            case "key" -> {
                if (rest.equals("o")) {
                    KeyMapping.click(InputConstants.KEY_O);
                    client.tick();
                } else {
                    System.out.println("unknown key: " + rest);
                }
            }
            case "scroll" -> scroll(Integer.parseInt(rest));
            case "drag" -> drag(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "give" -> BuiltInRegistries.ITEM.getOptional(Identifier.parse(words[1])).ifPresentOrElse(
                    item -> player.getInventory().setItem(player.getInventory().getSelectedSlot(),
                            new ItemStack(item, words.length > 2 ? Integer.parseInt(words[2]) : 1)),
                    () -> System.out.println("unknown item: " + words[1]));
            case "hold" -> player.getInventory().setSelectedSlot(Integer.parseInt(rest));
            case "use" -> {
                // Only the callback runs, so a PASS result ends the action here, whereas the game
                // would go on to the held item's own use.
                if (UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND) == InteractionResult.FAIL) {
                    System.out.println("[refused] use");
                }
            }
            case "place" -> place(blockPos(words, 1));
            case "break" -> breakBlock(blockPos(words, 1));
            case "tp" -> player.snapTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    player.getYRot(), player.getXRot());
            case "walk" -> {
                for (int i = 0; i < Integer.parseInt(rest); i++) {
                    // The position is set directly at each step, with no collision or fall checks,
                    // unlike movement in the game; for example, walk 10 moves the player 2.0
                    // blocks along x and runs 10 ticks.
                    player.setPos(player.getX() + STEP, player.getY(), player.getZ());
                    tick(1);
                }
            }
            case "dim" -> changeDimension(rest);
            case "die" -> player.kill(player.level());
            case "respawn" -> respawn();
            case "xp" -> player.experienceLevel = Integer.parseInt(rest);
            case "spawn" -> spawn(words[1], blockPos(words, 2));
            case "kill" -> killNearestMob();
            case "award" -> award(rest);
            case "join" -> connect(rest);
            case "as" -> runAs(words[1], rest.substring(rest.indexOf(' ') + 1));
            case "op" -> {
                ServerPlayer named = named(rest);
                if (named != null) {
                    server.getPlayerList().op(new NameAndId(named.getGameProfile()));
                }
            }
            case "chatclick" -> chatClick(rest);
            case "me" -> me();
            default -> System.out.println("unknown input: " + line);
        }
    }

    private void command(ServerPlayer source, String line) {
        try {
            dispatcher.execute(line.substring(1), new CommandSourceStack(server, source));
        } catch (CommandSyntaxException e) {
            source.sendSystemMessage((e.getRawMessage() instanceof Component c ? c.copy() : Component.literal(e.getMessage()))
                    .withStyle(ChatFormatting.RED));
        }
    }

    /** N server ticks (END_SERVER_TICK), each followed by a client tick. */
    private void tick(int ticks) {
        // Server and client tick in lockstep here, one after the other on this thread, while in
        // the game the integrated server runs on its own thread and the two tick independently.
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            if (client != null) {
                client.tick();
            }
        }
    }

    private static BlockPos blockPos(String[] words, int first) {
        return new BlockPos(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    private static String id(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /** A right click on the block below pos with the held block item: UseBlockCallback, then the block is set. */
    private void place(BlockPos pos) {
        if (!(player.getMainHandItem().getItem() instanceof BlockItem blockItem)) {
            System.out.println("no block in hand");
            return;
        }
        if (UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(pos.below())) == InteractionResult.FAIL) {
            System.out.println("[refused] place");
            return;
        }
        // The block's default state is set and the held stack is left untouched, unlike the game's
        // block item use, which picks a placement state such as facing and uses up an item outside
        // creative mode.
        player.level().setBlockAndUpdate(pos, blockItem.getBlock().defaultBlockState());
        System.out.println("[placed] " + id(player.level().getBlockState(pos)));
    }

    private void breakBlock(BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(player.level(), player, pos, state, player.level().getBlockEntity(pos))) {
            System.out.println("[refused] break");
            return;
        }
        // The block becomes air with no drops, and neither PlayerBlockBreakEvents.AFTER nor
        // CANCELED is fired; Fabric API fires AFTER once a break goes through and CANCELED when
        // BEFORE refuses it.
        player.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        System.out.println("[broken] " + id(state));
    }

    /** Into the named dimension at the same x and z, on its ground. */
    private void changeDimension(String name) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(name)));
        if (level == null) {
            System.out.println("unknown dimension: " + name);
            return;
        }
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, player.blockPosition());
        player.teleport(new TeleportTransition(level, new Vec3(player.getX(), top.getY(), player.getZ()), Vec3.ZERO,
                player.getYRot(), player.getXRot(), TeleportTransition.DO_NOTHING));
    }

    /** As the game does: a new server player at the world spawn takes the dead one's place, the client follows it,
     * then AFTER_RESPAWN. */
    private void respawn() {
        if (player.isAlive()) {
            System.out.println("the player is alive");
            return;
        }
        ServerPlayer old = player;
        // The new player always goes to the world spawn, whereas the game first tries the player's
        // own respawn point, such as a bed or a respawn anchor.
        player = new ServerPlayer(server.overworld(), old.getGameProfile());
        placeAtSpawn(player);
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        players.set(players.indexOf(old), player);
        chatSeen = actionBarSeen = packetsSeen = clientChatSeen = 0;
        if (client != null) {
            client.player = new LocalPlayer(new ClientPacketListener(server, player));
        }
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, player, false);
    }

    private void spawn(String type, BlockPos pos) {
        Entity mob = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(type))
                .map(entityType -> entityType.create(player.level(), EntitySpawnReason.EVENT)).orElse(null);
        if (mob == null) {
            System.out.println("cannot spawn: " + type);
            return;
        }
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        player.level().addFreshEntity(mob);
    }

    /** Kills the nearest living mob in the player's level, which fires AFTER_DEATH, and prints the items it left. */
    private void killNearestMob() {
        LivingEntity nearest = null;
        List<Entity> before = new java.util.ArrayList<>();
        for (Entity entity : player.level().getAllEntities()) {
            before.add(entity);
            if (entity instanceof LivingEntity living && !(entity instanceof Player) && living.isAlive()
                    && (nearest == null || entity.distanceToSqr(player.position()) < nearest.distanceToSqr(player.position()))) {
                nearest = living;
            }
        }
        if (nearest == null) {
            System.out.println("no mob to kill");
            return;
        }
        nearest.kill(player.level());
        for (Entity entity : player.level().getAllEntities()) {
            if (entity instanceof ItemEntity item && !before.contains(entity)) {
                System.out.printf("[dropped] %d %s at %.2f %.2f %.2f%n", item.getItem().getCount(),
                        BuiltInRegistries.ITEM.getKey(item.getItem().getItem()), item.getX(), item.getY(), item.getZ());
            }
        }
    }

    private void award(String id) {
        AdvancementHolder advancement = server.getAdvancements().get(Identifier.parse(id));
        if (advancement == null) {
            System.out.println("unknown advancement: " + id);
            return;
        }
        advancement.criteria().forEach(criterion -> player.getAdvancements().award(advancement, criterion));
    }

    private ServerPlayer named(String name) {
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            if (online.getGameProfile().name().equals(name)) {
                return online;
            }
        }
        System.out.println("no player named " + name);
        return null;
    }

    /** Runs a command line as another player and prints the chat lines it got. */
    private void runAs(String name, String line) {
        ServerPlayer other = named(name);
        if (other != null) {
            int seen = other.chat.size();
            command(other, line);
            other.chat.subList(seen, other.chat.size()).forEach(text -> System.out.println("[" + name + "'s chat] " + text.getString()));
        }
    }

    /** As a click on a chat button: the newest chat part with that text and a click event runs its command. */
    private void chatClick(String text) {
        for (int i = player.chat.size() - 1; i >= 0; i--) {
            ClickEvent.RunCommand click = clickable((MutableComponent) player.chat.get(i), text);
            if (click != null) {
                command(player, click.command());
                return;
            }
        }
        System.out.println("no chat button: " + text);
    }

    private static ClickEvent.RunCommand clickable(MutableComponent component, String text) {
        if (component.getStyle().getClickEvent() instanceof ClickEvent.RunCommand click && component.getString().equals(text)) {
            return click;
        }
        List<Object> parts = new java.util.ArrayList<>(component.getSiblings());
        parts.addAll(List.of(component.getArgs()));
        for (Object part : parts) {
            ClickEvent.RunCommand click = part instanceof MutableComponent inner ? clickable(inner, text) : null;
            if (click != null) {
                return click;
            }
        }
        return null;
    }

    private void scroll(int notches) {
        Screen screen = client.gui.screen();
        for (int i = 0; screen != null && i < Math.abs(notches); i++) {
            screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0.0, Math.signum(notches));
        }
    }

    private void drag(double x1, double y1, double x2, double y2) {
        Screen screen = client.gui.screen();
        if (screen != null) {
            screen.mouseClicked(new MouseButtonEvent(x1, y1, 0), false);
            screen.mouseDragged(new MouseButtonEvent(x2, y2, 0), x2 - x1, y2 - y1);
            screen.mouseReleased(new MouseButtonEvent(x2, y2, 0));
        }
    }

    private void me() {
        System.out.printf("[me] %s at %.2f %.2f %.2f in %s, %s, health %.1f, slot %d%n", player.getGameProfile().name(),
                player.getX(), player.getY(), player.getZ(), player.level().dimension().identifier(),
                player.gameMode().name().toLowerCase(), player.getHealth(), player.getInventory().getSelectedSlot());
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                System.out.println("[me] slot " + slot + ": " + stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem())
                        + (stack.getCustomName() != null ? " \"" + stack.getCustomName().getString() + "\"" : ""));
            }
        }
        for (MobEffectInstance effect : player.getActiveEffects()) {
            System.out.println("[me] effect " + effect.effect().name() + " " + (effect.amplifier() + 1));
        }
        WorldBorder border = player.level().getWorldBorder();
        System.out.printf("[me] border centre %.1f %.1f, size %.1f%n", border.getCenterX(), border.getCenterZ(), border.getSize());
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
        if (client == null) {
            return;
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
