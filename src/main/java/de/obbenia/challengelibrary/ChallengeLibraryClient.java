/*
 * Client-side entry point that connects server packets, HUD elements, a keybind, tick hooks and
 * screen hooks for the challenge library. Server payloads feed ChallengeClientState and the
 * find-item HUD, and the overlays and screens read that state back. The end-of-tick hook drains
 * the menu key, then applies or undoes the ultra-fog overrides of render distance and Iris
 * shaders, using static fields that remember the player's earlier settings between ticks.
 * Disconnecting resets the client state and restores those overrides, or defers the shader part.
 * Screen init hooks add buttons to the title, pause and create-world screens, shifting or
 * searching positions so they avoid vanilla widgets.
 */
package de.obbenia.challengelibrary;

import com.mojang.blaze3d.platform.InputConstants;
import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;
import de.obbenia.challengelibrary.challenge.ChallengeNetworking;
import de.obbenia.challengelibrary.challenge.ChallengeType;
import de.obbenia.challengelibrary.client.ChallengeClientState;
import de.obbenia.challengelibrary.client.ChallengeDescriptionScreen;
import de.obbenia.challengelibrary.client.ChallengeLibraryMenuScreen;
import de.obbenia.challengelibrary.client.ChallengeSelectionScreen;
import de.obbenia.challengelibrary.client.ChallengeSettingsScreen;
import de.obbenia.challengelibrary.client.ChallengeTimerHudOverlay;
import de.obbenia.challengelibrary.client.FindItemTargetHudOverlay;
import de.obbenia.challengelibrary.client.RandomChallengeSelectionScreen;
import de.obbenia.challengelibrary.client.UltraFogCullingState;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The ChallengeLibraryClient class handles client-side initialization for the Challenge Library mod.
 * It manages UI elements like world creation buttons and the challenge-library menu,
 * and handles client-side keybinds.
 */
public class ChallengeLibraryClient implements ClientModInitializer {

    /**
     * A literal rather than a translation key, so the duplicate check in
     * hasCreateWorldChallengeButton compares against the same fixed string in every language.
     */
    private static final Component CREATE_WORLD_BUTTON_TEXT = Component.literal("Challenges");
    private static final Component MAIN_MENU_BUTTON_TEXT = Component.translatable("challenge-library.screen.title");
    /**
     * Matched against the rendered label of vanilla widgets to find the Realms button on the title
     * screen, so the match only works while the widget's text equals this translation in the
     * current language.
     */
    private static final Component REALMS_BUTTON_TEXT = Component.translatable("menu.online");
    /**
     * Anchor for the pause-screen settings button; it is found by comparing rendered text, the
     * same way as the Realms button.
     */
    private static final Component RETURN_TO_MENU_BUTTON_TEXT = Component.translatable("menu.returnToMenu");
    /**
     * Unique identifier for the "Find Item" HUD element.
     */
    private static final Identifier FIND_ITEM_HUD_ID = Identifier.parse("challenge-library:find_item_hud");
    /**
     * Unique identifier for the timer HUD element.
     */
    private static final Identifier TIMER_HUD_ID = Identifier.parse("challenge-library:timer_hud");
    /**
     * Assigned once in onInitializeClient; the tick handler reads it, so it must be registered
     * before the first tick.
     */
    private static KeyMapping menuKey;
    /**
     * Render distance captured on the first tick ultra fog is active; null means there is nothing
     * to restore.
     */
    private static Integer previousRenderDistance = null;
    /**
     * True from the tick that first forces the fog render distance until that distance is
     * restored, so the saved value is captured only once per fog period and not overwritten with
     * the forced value.
     */
    private static boolean ultraFogRenderDistanceForced = false;
    /**
     * Shader on/off state captured when ultra fog first disables shaders; null means no capture
     * has happened.
     */
    private static Boolean previousIrisShadersEnabled = null;
    private static String previousIrisShaderPackName = null;
    private static boolean ultraFogForcedIrisShadersOff = false;
    /**
     * Set whenever shaders are held off or a restore had to be deferred; the restore branch runs
     * only while this is true and clears it afterwards.
     */
    private static boolean pendingIrisShaderRestore = false;
    /**
     * Volatile because it is read and written on the client thread, and the flag guarantees the
     * background class warm-up is started at most once per session.
     */
    private static volatile boolean worldCreationPrewarmed = false;

    @Override
    public void onInitializeClient() {
        // Log available Screen render/draw/paint methods
        System.out.println("--- DUMPING SCREEN METHODS ---");
        try {
            Class<?> screenClass = Class.forName("net.minecraft.client.gui.screens.Screen");
            for (java.lang.reflect.Method m : screenClass.getMethods()) {
                if (m.getName().startsWith("render") || m.getName().contains("draw") || m.getName().contains("paint")) {
                    System.out.println("METHOD: " + m.getName() + " " + java.util.Arrays.toString(m.getParameterTypes()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("------------------------------");
        // Receiver for server-sent Find the Item targets
        ClientPlayNetworking.registerGlobalReceiver(
                ChallengeNetworking.FindItemTargetPayload.TYPE,
                (payload, context) -> {
                    // Defaults to an empty stack, so a payload without a target, or with an id
                    // that does not parse, clears the HUD target.
                    ItemStack targetItem = ItemStack.EMPTY;
                    if (payload.hasTarget()) {
                        Identifier itemId = Identifier.tryParse(payload.itemId());
                        if (itemId != null) {
                            // A parsable id that is not in the item registry falls back to AIR, so
                            // the HUD still receives a stack rather than nothing.
                            targetItem = new ItemStack(BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.AIR));
                        }
                    }
                    FindItemTargetHudOverlay.setTarget(targetItem);
                }
        );

        // Receiver for server-sent challenge state updates (started flag, active challenges,
        // menu permission, UHC failure, start tick and random mode)
        ClientPlayNetworking.registerGlobalReceiver(
                ChallengeNetworking.ChallengeStatePayload.TYPE,
                (payload, context) -> {
                    // Unknown ids are dropped silently; if none remain, the set becomes just NONE,
                    // so the client state never holds an empty challenge set.
                    java.util.Set<ChallengeType> challenges = java.util.EnumSet.noneOf(ChallengeType.class);
                    for (String id : payload.ids()) {
                        ChallengeType type = ChallengeType.fromId(id);
                        if (type != null) challenges.add(type);
                    }
                    if (challenges.isEmpty()) challenges.add(ChallengeType.NONE);
                    ChallengeClientState.update(payload.started(), challenges, payload.canOpenMenu(), payload.uhcFailed(), payload.startWorldTick(), payload.randomActive());
                }
        );

        // Receiver for server-sent challenge description packet
        ClientPlayNetworking.registerGlobalReceiver(
                ChallengeNetworking.ShowDescriptionPayload.TYPE,
                (payload, context) -> {
                    // An id that ChallengeType does not recognise is ignored and no screen opens.
                    ChallengeType type = ChallengeType.fromId(payload.challengeId());
                    if (type != null) {
                        // The screen change is posted to the client thread with execute; the
                        // currently open screen is passed as the parent of the description screen.
                        context.client().execute(() ->
                                context.client().setScreenAndShow(
                                        new ChallengeDescriptionScreen(context.client().gui.screen(), type, ChallengeClientState.isRandomChallengesActive())
                                )
                        );
                    }
                }
        );

        ClientPlayNetworking.registerGlobalReceiver(
                ChallengeNetworking.ManualTimerControlPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // The whole handler runs on the client thread and does nothing without a
                    // loaded level, since the start time comes from the level's game time.
                    if (context.client().level == null) {
                        return;
                    }

                    if (payload.start()) {
                        // A running challenge with a positive start tick already drives the timer,
                        // so a manual start is refused and the player gets a chat message instead.
                        if (ChallengeClientState.isStarted() && ChallengeClientState.getStartWorldTick() > 0L) {
                            if (context.client().player != null) {
                                context.client().player.sendSystemMessage(Component.translatable("challenge-library.timer.manual.blocked_by_challenge"));
                            }
                            return;
                        }
                        // The manual timer is anchored to the current world game time, for example
                        // 12000 if the level has ticked 12000 times.
                        ChallengeClientState.startManualTimer(context.client().level.getGameTime());
                        if (context.client().player != null) {
                            context.client().player.sendSystemMessage(Component.translatable("challenge-library.timer.manual.started"));
                        }
                    } else {
                        ChallengeClientState.stopManualTimer();
                        if (context.client().player != null) {
                            context.client().player.sendSystemMessage(Component.translatable("challenge-library.timer.manual.stopped"));
                        }
                    }
                })
        );

        // Register the "Find Item" HUD element, attaching it before the vanilla overlay message
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.OVERLAY_MESSAGE,
                FIND_ITEM_HUD_ID,
                FindItemTargetHudOverlay::render
        );

        // Attached before the vanilla overlay message, the same as the find-item HUD.
        HudElementRegistry.attachElementBefore(
            VanillaHudElements.OVERLAY_MESSAGE,
            TIMER_HUD_ID,
            ChallengeTimerHudOverlay::render
        );

        // Register the keybind for opening the challenge-library menu
        menuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.challenge-library.open_menu", InputConstants.KEY_O, KeyMapping.Category.MISC));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains every queued press of the key, so presses made during a slow frame
            // are all handled in this tick.
            while (menuKey.consumeClick()) {
                if (!ChallengeLibraryConfig.isAllowInGameChallengeMenu()) {
                    // When the config disallows the in-game menu, presses are consumed and
                    // ignored.
                    continue;
                }
                // A non-null integrated server means the world runs locally, which grants menu
                // access even without the server's canOpenMenu permission.
                boolean isLocalSingleplayer = client.getSingleplayerServer() != null;
                boolean challengeLibraryAvailable = ChallengeClientState.isChallengeLibraryAvailableInCurrentWorld();
                if (!(ChallengeClientState.canOpenMenu() || isLocalSingleplayer)) {
                    client.player.sendSystemMessage(Component.translatable("challenge-library.menu.no_permission").withStyle(ChatFormatting.RED));
                } else {
                    // Even with permission, the menu stays closed while random challenges are
                    // active, or on a remote server where the challenge library is not available.
                    if ((!challengeLibraryAvailable && !isLocalSingleplayer) || ChallengeClientState.isRandomChallengesActive()) {
                        continue;
                    }
                    client.setScreenAndShow(new ChallengeSelectionScreen(client.gui.screen()));
                }
            }
            // Runs every tick after key handling: first the render distance, then the culling
            // centre at the player's position, then the shader toggle.
            enforceUltraFogRenderDistance(client);
            if (client.player != null) {
                UltraFogCullingState.set(ChallengeClientState.isUltraFogActive(), client.player.getX(), client.player.getY(), client.player.getZ());
            }
            enforceUltraFogShaderDisable(client);
        });

        // Clears the synced challenge state and restores client overrides so a later world starts
        // without the fog settings of the previous one.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ChallengeClientState.reset();
            restoreUltraFogClientOverrides(client);
        });

        // Inject challenge buttons into the title, pause and world creation screens.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // The title screen starts the background class warm-up and gets the library menu
            // button; other screen types are handled below.
            if (screen instanceof TitleScreen) {
                prewarmWorldCreationUi();
                addChallengeLibraryButtonToTitleScreen(client, screen);
                return;
            }

            if (screen instanceof PauseScreen) {
                addChallengeSettingsButtonToPauseScreen(client, screen);
                return;
            }

            if (!(screen instanceof CreateWorldScreen)) {
                return;
            }

            // The flag is one-shot: it forces the selection to NONE, is cleared at once, and no
            // challenge button is added to this create-world screen.
            if (RandomChallengeSelectionScreen.skipToGeneration) {
                ChallengeLibraryConfig.setSelectedChallengesWithoutUpdatingManual(java.util.EnumSet.of(ChallengeType.NONE));
                RandomChallengeSelectionScreen.skipToGeneration = false;
                return;
            } else if (!ChallengeLibraryConfig.isRandomChallengesActive()) {
                // Outside random mode, each opening of the create-world screen brings back the
                // last manual selection without rewriting that stored manual selection.
                ChallengeLibraryConfig.setSelectedChallengesWithoutUpdatingManual(ChallengeLibraryConfig.getLastManualSelectedChallenges());
            }

            List<AbstractWidget> widgets = Screens.getWidgets(screen);
            // The screen can be initialised again for the same instance, so an existing button
            // with the same label means nothing is added twice.
            if (hasCreateWorldChallengeButton(widgets)) {
                return;
            }

            int buttonWidth = 160;
            int buttonHeight = 20;
            int buttonX = (scaledWidth - buttonWidth) / 2;
            // Starts 56 pixels above the bottom edge, horizontally centred; e.g. a 320x240 scaled
            // screen gives x = 80 and y = 184.
            int buttonY = scaledHeight - 56;

            // Find a vertical location that doesn't overlap existing child widgets (sidebar/tabs).
            while (intersectsAnyWidget(widgets, buttonX, buttonY, buttonWidth, buttonHeight) && buttonY > 8) {
                // Steps upward 24 pixels at a time until the button overlaps nothing or y reaches
                // 8; from 184 the candidates are 160, 136 and so on.
                buttonY -= buttonHeight + 4;
            }

            // If the upward search ended on an overlap, the search restarts at the top and steps
            // downward, stopping at the last row that still fits above the bottom margin even if
            // that row overlaps.
            if (intersectsAnyWidget(widgets, buttonX, buttonY, buttonWidth, buttonHeight)) {
                buttonY = 8;
                while (intersectsAnyWidget(widgets, buttonX, buttonY, buttonWidth, buttonHeight) && buttonY < scaledHeight - buttonHeight - 8) {
                    buttonY += buttonHeight + 4;
                }
            }

            // The create-world screen is passed as the parent, so leaving the selection screen can
            // return to it.
            Button challengeButton = Button.builder(CREATE_WORLD_BUTTON_TEXT, button -> client.setScreenAndShow(new ChallengeSelectionScreen(screen)))
                    .bounds(buttonX, buttonY, buttonWidth, buttonHeight)
                    .build();
            widgets.add(challengeButton);
        });
    }

    /**
     * Loads three world-creation classes on a background thread, presumably so that opening the
     * create-world screen later does less class loading on the client thread.
     */
    private static void prewarmWorldCreationUi() {
        if (worldCreationPrewarmed) {
            return;
        }

        // Set before the task starts, so later title-screen inits skip even while the first
        // warm-up is still running.
        worldCreationPrewarmed = true;
        CompletableFuture.runAsync(() -> {
            try {
                Class.forName("net.minecraft.client.gui.screens.worldselection.CreateWorldScreen");
                Class.forName("net.minecraft.client.gui.screens.worldselection.WorldCreationUiState");
                Class.forName("net.minecraft.client.gui.screens.worldselection.WorldCreationContext");
            } catch (Throwable ignored) {
                // Best effort warm-up only.
            }
        });
    }

    /**
     * Inserts the library button directly under the Realms button and pushes every widget at or
     * below that row down to make room.
     */
    private static void addChallengeLibraryButtonToTitleScreen(Minecraft client, Screen screen) {
        List<AbstractWidget> widgets = Screens.getWidgets(screen);
        if (hasMainMenuChallengeButton(widgets)) {
            return;
        }

        // Without a Realms button there is no anchor and the title screen is left unchanged.
        AbstractWidget realmsButton = findWidgetByText(widgets, REALMS_BUTTON_TEXT);
        if (realmsButton == null) {
            return;
        }

        int buttonWidth = realmsButton.getWidth();
        int buttonHeight = realmsButton.getHeight();
        int buttonX = realmsButton.getX();
        // The new row is one button height plus a 4-pixel gap below Realms; e.g. Realms at y = 100
        // with height 20 gives y = 124, and widgets at y >= 124 move down by 24.
        int buttonY = realmsButton.getY() + buttonHeight + 4;
        int pushDownBy = buttonHeight + 4;

        for (AbstractWidget widget : widgets) {
            if (widget.getY() >= buttonY) {
                widget.setY(widget.getY() + pushDownBy);
            }
        }

        Button challengeLibraryButton = Button.builder(MAIN_MENU_BUTTON_TEXT, button -> client.setScreenAndShow(new ChallengeLibraryMenuScreen(screen, false)))
                .bounds(buttonX, buttonY, buttonWidth, buttonHeight)
                .build();
        widgets.add(challengeLibraryButton);
    }

    /**
     * Adds a settings button under "Return to menu" on the pause screen, only in worlds where the
     * challenge library is available.
     */
    private static void addChallengeSettingsButtonToPauseScreen(Minecraft client, Screen screen) {
        if (!ChallengeClientState.isChallengeLibraryAvailableInCurrentWorld()) {
            return;
        }

        List<AbstractWidget> widgets = Screens.getWidgets(screen);
        // The settings title text works as the duplicate marker here, so a button labelled with it
        // stops the insertion.
        if (findWidgetByText(widgets, Component.translatable("challenge-library.settings.title")) != null) {
            return;
        }

        AbstractWidget returnToMenuButton = findWidgetByText(widgets, RETURN_TO_MENU_BUTTON_TEXT);
        if (returnToMenuButton == null) {
            return;
        }

        int buttonWidth = returnToMenuButton.getWidth();
        int buttonHeight = returnToMenuButton.getHeight();
        int buttonX = returnToMenuButton.getX();
        int buttonY = returnToMenuButton.getY() + buttonHeight + 4;
        int pushDownBy = buttonHeight + 4;

        // Same shift as on the title screen: widgets at or below the new row move down by one
        // button height plus 4 pixels.
        for (AbstractWidget widget : widgets) {
            if (widget.getY() >= buttonY) {
                widget.setY(widget.getY() + pushDownBy);
            }
        }

        Button settingsButton = Button.builder(
                Component.translatable("challenge-library.settings.menu_button"),
                button -> client.setScreenAndShow(new ChallengeSettingsScreen(screen, client.getSingleplayerServer() == null))
        ).bounds(buttonX, buttonY, buttonWidth, buttonHeight).build();
        widgets.add(settingsButton);
    }

    /**
     * Returns true as soon as the candidate rectangle overlaps any widget; an empty list never
     * overlaps.
     */
    private static boolean intersectsAnyWidget(List<AbstractWidget> widgets, int x, int y, int width, int height) {
        for (AbstractWidget widget : widgets) {
            if (rectanglesOverlap(x, y, width, height, widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight())) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasCreateWorldChallengeButton(List<AbstractWidget> widgets) {
        for (AbstractWidget widget : widgets) {
            // Compares resolved strings, not Component objects, so a widget built separately with
            // the same text also counts.
            if (CREATE_WORLD_BUTTON_TEXT.getString().equals(widget.getMessage().getString())) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasMainMenuChallengeButton(List<AbstractWidget> widgets) {
        for (AbstractWidget widget : widgets) {
            if (MAIN_MENU_BUTTON_TEXT.getString().equals(widget.getMessage().getString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first widget whose rendered text matches, or null when none does.
     */
    private static AbstractWidget findWidgetByText(List<AbstractWidget> widgets, Component text) {
        String target = text.getString();
        for (AbstractWidget widget : widgets) {
            if (target.equals(widget.getMessage().getString())) {
                return widget;
            }
        }

        return null;
    }

    private static boolean rectanglesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Strict comparisons mean touching edges do not count; for example, boxes at x 0 to 10 and
        // x 10 to 20 fail because 0 + 10 > 10 is false.
        return x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2;
    }

    /**
     * Each tick while ultra fog is active, the render distance is pinned to the configured value;
     * once fog ends, the value saved on its first tick is put back once.
     */
    private static void enforceUltraFogRenderDistance(Minecraft client) {
        if (client == null || client.options == null) {
            return;
        }

        OptionInstance<Integer> renderDistanceOption = client.options.renderDistance();
        int current = renderDistanceOption.get();
        boolean ultraFogActive = ChallengeClientState.isUltraFogActive();

        if (ultraFogActive) {
            int forcedDistance = ChallengeLibraryConfig.getUltraFogRenderDistanceChunks();
            if (!ultraFogRenderDistanceForced) {
                // Captured only on the first active tick, so the forced distance never replaces
                // the player's own setting.
                previousRenderDistance = current;
                ultraFogRenderDistanceForced = true;
            }
            if (current != forcedDistance) {
                // Reapplied only when it differs, which also undoes any change the player makes in
                // options while fog is active.
                renderDistanceOption.set(forcedDistance);
            }
        } else if (ultraFogRenderDistanceForced) {
            // If nothing was saved, the current value is kept, so restoring never writes an
            // unknown distance.
            int restoredDistance = previousRenderDistance == null ? current : previousRenderDistance;
            if (current != restoredDistance) {
                renderDistanceOption.set(restoredDistance);
            }
            previousRenderDistance = null;
            ultraFogRenderDistanceForced = false;
        }
    }

    /**
     * Uses the Iris API reached through reflection to hold shaders off while ultra fog is active,
     * then restores the earlier shader state and pack once fog ends and a level is loaded.
     */
    private static void enforceUltraFogShaderDisable(Minecraft client) {
        boolean ultraFogActive = ChallengeClientState.isUltraFogActive();
        // Without Iris, or if its API cannot be reached, the method returns and does nothing.
        Object irisConfig = getIrisConfigReflective();
        if (irisConfig == null) {
            return;
        }

        try {
            java.lang.reflect.Method areShadersEnabled = irisConfig.getClass().getMethod("areShadersEnabled");
            java.lang.reflect.Method setShadersEnabledAndApply = irisConfig.getClass().getMethod("setShadersEnabledAndApply", boolean.class);

            boolean shadersEnabledNow = (Boolean) areShadersEnabled.invoke(irisConfig);

            if (ultraFogActive) {
                if (!ultraFogForcedIrisShadersOff) {
                    previousIrisShadersEnabled = shadersEnabledNow;
                    // The pack name is read through the public config first; a null or blank
                    // result falls back to Iris's internal config, which may still hold the name.
                    previousIrisShaderPackName = getIrisShaderPackNameReflective(irisConfig);
                    if (previousIrisShaderPackName == null || previousIrisShaderPackName.isBlank()) {
                        previousIrisShaderPackName = getIrisShaderPackNameFromInternalConfigReflective();
                    }
                    ultraFogForcedIrisShadersOff = true;
                }
                if (shadersEnabledNow) {
                    setShadersEnabledAndApply.invoke(irisConfig, false);
                }
                // Marked every active tick, so the restore branch runs once fog ends.
                pendingIrisShaderRestore = true;
            } else if (ultraFogForcedIrisShadersOff) {
                // A restore needs a loaded level, so with no level it stays pending and the saved
                // state is kept for a later tick.
                if (client == null || client.level == null) {
                    pendingIrisShaderRestore = true;
                    return;
                }

                if (pendingIrisShaderRestore) {
                    // A missing saved state counts as disabled, so the restore never turns shaders
                    // on without a known earlier setting.
                    boolean shadersWereEnabled = previousIrisShadersEnabled != null && previousIrisShadersEnabled;
                    // The internal config path sets pack and state, saves and reloads Iris in one
                    // step; the public API path below is used only if that fails.
                    boolean restoredViaInternal = applyIrisStateViaInternalConfigReflective(shadersWereEnabled, previousIrisShaderPackName);
                    if (!restoredViaInternal) {
                        if (shadersWereEnabled && previousIrisShaderPackName != null && !previousIrisShaderPackName.isBlank()) {
                            setIrisShaderPackNameReflective(irisConfig, previousIrisShaderPackName);
                        }
                        // The enable toggle is applied only when the live state differs from the
                        // saved one, avoiding a reload when nothing changed.
                        if (shadersEnabledNow != shadersWereEnabled) {
                            setShadersEnabledAndApply.invoke(irisConfig, shadersWereEnabled);
                        }
                    }
                    // All saved shader state is cleared after a restore, so the next fog period
                    // captures fresh values.
                    previousIrisShadersEnabled = null;
                    previousIrisShaderPackName = null;
                    ultraFogForcedIrisShadersOff = false;
                    pendingIrisShaderRestore = false;
                }
            }
        } catch (Throwable ignored) {
            // Ignore reflection errors so the mod still works without Iris or if Iris API shape changes.
        }
    }

    /**
     * Resolves IrisApi.getInstance().getConfig() by name, returning null when the class, the
     * instance or a method is missing.
     */
    private static Object getIrisConfigReflective() {
        try {
            Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object irisApi = irisApiClass.getMethod("getInstance").invoke(null);
            if (irisApi == null) {
                return null;
            }
            return irisApi.getClass().getMethod("getConfig").invoke(irisApi);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String getIrisShaderPackNameReflective(Object irisConfig) {
        if (irisConfig == null) {
            return null;
        }
        try {
            java.lang.reflect.Method getShaderPackName = irisConfig.getClass().getMethod("getShaderPackName");
            Object value = getShaderPackName.invoke(irisConfig);
            // Non-string results are treated as no name.
            return value instanceof String ? (String) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null or blank names are ignored so the pack setting is never cleared.
     */
    private static void setIrisShaderPackNameReflective(Object irisConfig, String shaderPackName) {
        if (irisConfig == null || shaderPackName == null || shaderPackName.isBlank()) {
            return;
        }
        try {
            java.lang.reflect.Method setShaderPackName = irisConfig.getClass().getMethod("setShaderPackName", String.class);
            setShaderPackName.invoke(irisConfig, shaderPackName);
        } catch (Throwable ignored) {
            // Optional; enabled state still restores if this reflective call fails.
        }
    }

    /**
     * The internal config returns an Optional; only a present, non-blank string is returned, and
     * everything else gives null.
     */
    private static String getIrisShaderPackNameFromInternalConfigReflective() {
        Object internalConfig = getIrisInternalConfigReflective();
        if (internalConfig == null) {
            return null;
        }

        try {
            java.lang.reflect.Method getShaderPackName = internalConfig.getClass().getMethod("getShaderPackName");
            Object result = getShaderPackName.invoke(internalConfig);
            if (result instanceof Optional<?> optional && optional.isPresent()) {
                Object value = optional.get();
                return value instanceof String name && !name.isBlank() ? name : null;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object getIrisInternalConfigReflective() {
        try {
            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            return irisClass.getMethod("getIrisConfig").invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns true only if setting the pack (when enabled with a name), setting the enabled flag,
     * saving and reloading all succeeded; any exception returns false so the caller falls back to
     * the public API.
     */
    private static boolean applyIrisStateViaInternalConfigReflective(boolean enabled, String shaderPackName) {
        Object internalConfig = getIrisInternalConfigReflective();
        if (internalConfig == null) {
            return false;
        }

        try {
            if (enabled && shaderPackName != null && !shaderPackName.isBlank()) {
                java.lang.reflect.Method setShaderPackName = internalConfig.getClass().getMethod("setShaderPackName", String.class);
                setShaderPackName.invoke(internalConfig, shaderPackName);
            }

            java.lang.reflect.Method setShadersEnabled = internalConfig.getClass().getMethod("setShadersEnabled", boolean.class);
            setShadersEnabled.invoke(internalConfig, enabled);

            java.lang.reflect.Method save = internalConfig.getClass().getMethod("save");
            save.invoke(internalConfig);

            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            java.lang.reflect.Method reload = irisClass.getMethod("reload");
            reload.invoke(null);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void restoreUltraFogClientOverrides(Minecraft client) {
        // Render distance is restored right away on disconnect, and only if a forced value was
        // actually saved.
        if (client != null && client.options != null && ultraFogRenderDistanceForced && previousRenderDistance != null) {
            client.options.renderDistance().set(previousRenderDistance);
        }
        previousRenderDistance = null;
        ultraFogRenderDistanceForced = false;

        // A shader restore needs a loaded level, so with saved shader state it is left pending for
        // the tick handler to finish in the next world; otherwise all shader fields are reset.
        if (ultraFogForcedIrisShadersOff && previousIrisShadersEnabled != null) {
            pendingIrisShaderRestore = true;
        } else {
            previousIrisShadersEnabled = null;
            previousIrisShaderPackName = null;
            ultraFogForcedIrisShadersOff = false;
            pendingIrisShaderRestore = false;
        }
    }
}
