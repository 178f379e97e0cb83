/*
 * Client-side tests that drive the mod through real screens, the O key, payloads sent from a
 * joined server player, HUD rendering and client ticks. They cover the title, pause and
 * create-world buttons into the library, the rules for opening the selection, how challenge-state
 * and description payloads are parsed, the find-item HUD, the manual and challenge timers, and the
 * ultra fog render distance. Every test starts and ends through TestGame.leaveWorld, which closes
 * any world and screen and resets all settings. As a result, no state carries from one test to the
 * next.
 */
package de.obbenia.challengelibrary;

import static de.obbenia.challengelibrary.TestGame.click;
import static de.obbenia.challengelibrary.TestGame.widget;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;
import de.obbenia.challengelibrary.challenge.ChallengeNetworking;
import de.obbenia.challengelibrary.challenge.ChallengeNetworking.ChallengeStatePayload;
import de.obbenia.challengelibrary.challenge.ChallengeNetworking.ShowDescriptionPayload;
import de.obbenia.challengelibrary.challenge.ChallengeType;
import de.obbenia.challengelibrary.client.ChallengeClientState;
import de.obbenia.challengelibrary.client.ChallengeDescriptionScreen;
import de.obbenia.challengelibrary.client.ChallengeLibraryMenuScreen;
import de.obbenia.challengelibrary.client.ChallengeSelectionScreen;
import de.obbenia.challengelibrary.client.ChallengeSettingsScreen;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChallengeLibraryClientTest {
    /**
     * init runs the mod entrypoints only once per test run, so every test instance shares this
     * client and its registered listeners.
     */
    private final Minecraft mc = TestGame.init();

    /**
     * Running both before and after each test means a failing test cannot leave a world, screen or
     * changed setting behind for the next one.
     */
    @BeforeEach
    @AfterEach
    void leaveWorld() {
        TestGame.leaveWorld();
    }

    /**
     * Starts a fresh integrated server and joins Alex; as the first player on it, Alex also
     * becomes mc.player.
     */
    private ServerPlayer joinWorld() {
        return TestGame.join(TestGame.startServer(), "Alex");
    }

    /**
     * KeyMapping.click only records the press; the following client tick is what lets the key
     * handling react to it.
     */
    private void pressO() {
        KeyMapping.click(InputConstants.KEY_O);
        mc.tick();
    }

    /**
     * Renders every registered HUD element onto a 640 by 360 surface whose collected items and
     * texts the tests inspect; DeltaTracker.ZERO adds no partial-tick offset.
     */
    private static GuiGraphicsExtractor hud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
        HudElementRegistry.render(graphics, DeltaTracker.ZERO);
        return graphics;
    }

    /**
     * The newest chat line the local player received; the list must not be empty.
     */
    private String lastMessage() {
        return mc.player.messages.get(mc.player.messages.size() - 1).getString();
    }

    @Test
    void titlePauseAndCreateWorldScreensGetButtonsToTheLibrary() {
        mc.setScreenAndShow(new TitleScreen());
        // The library button must sit exactly 24 pixels below the online button on the title
        // screen.
        assertEquals(widget(TestGame.tr("menu.online")).getY() + 24, widget(TestGame.tr("challenge-library.screen.title")).getY());
        click(TestGame.tr("challenge-library.screen.title"), 0);
        assertInstanceOf(ChallengeLibraryMenuScreen.class, mc.gui.screen());

        mc.setScreenAndShow(new PauseScreen());
        // Outside a world the pause screen offers no settings button, so the lookup returns null.
        assertNull(widget(TestGame.tr("challenge-library.settings.menu_button")));
        joinWorld();
        mc.setScreenAndShow(new PauseScreen());
        click(TestGame.tr("challenge-library.settings.menu_button"), 0);
        assertInstanceOf(ChallengeSettingsScreen.class, mc.gui.screen());

        // The empty lambda is the callback openFresh takes; the test only needs the screen's
        // Challenges button.
        CreateWorldScreen.openFresh(mc, () -> { });
        click("Challenges", 0);
        assertInstanceOf(ChallengeSelectionScreen.class, mc.gui.screen());
    }

    @Test
    void keyOOpensTheSelectionInAWorldUnlessTheMenuIsSwitchedOffOrRandomModeRuns() {
        ServerPlayer alex = joinWorld();
        // With the in-game menu switched off, pressing O leaves no screen open.
        ChallengeLibraryConfig.setAllowInGameChallengeMenu(false);
        pressO();
        assertNull(mc.gui.screen());
        ChallengeLibraryConfig.setAllowInGameChallengeMenu(true);
        // The menu is allowed again, but this state is started and has its last flag set, which is
        // the random mode the test name refers to, so O must still do nothing.
        ChallengeNetworking.sendChallengeState(alex, true, EnumSet.of(ChallengeType.NO_JUMPING), true, false, 20, true);
        pressO();
        assertNull(mc.gui.screen());
        // The state is not started, holds only NONE, allows the menu and has random mode off, so O
        // now opens the selection.
        ChallengeNetworking.sendChallengeState(alex, false, EnumSet.of(ChallengeType.NONE), true, false, 0, false);
        pressO();
        assertInstanceOf(ChallengeSelectionScreen.class, mc.gui.screen());
    }

    @Test
    void keyOIsRefusedOnAServerThatGrantsNoPermission() {
        ServerPlayer alex = joinWorld();
        LocalPlayer player = mc.player;
        // The client keeps a level and its old player after disconnecting, so only the state
        // payload below decides whether O is allowed.
        mc.disconnectFromWorld(Component.empty());
        mc.level = new ClientLevel();
        mc.player = player;
        // Here the flag that allows the menu is false, so O must post the no-permission message
        // instead of opening a screen.
        ChallengeNetworking.sendChallengeState(alex, false, EnumSet.of(ChallengeType.NONE), false, false, 0, false);
        pressO();
        assertNull(mc.gui.screen());
        assertEquals(TestGame.tr("challenge-library.menu.no_permission"), lastMessage());
    }

    @Test
    void challengeStateReachesTheClientWithoutUnknownIds() {
        ServerPlayer alex = joinWorld();
        // The raw payload carries ids as one comma-separated string; no_jumping must be applied
        // and the unknown id skipped. The remaining fields set the menu flag to false, UHC failed
        // to true, the start tick to 40 and random mode to on.
        ServerPlayNetworking.send(alex, new ChallengeStatePayload(true, "no_jumping,bogus", false, true, 40, true));
        assertTrue(ChallengeClientState.isStarted() && ChallengeClientState.isNoJumpingActive());
        assertTrue(ChallengeClientState.isUhcFailed() && ChallengeClientState.isRandomChallengesActive());
        assertFalse(ChallengeClientState.canOpenMenu());
        assertEquals(40, ChallengeClientState.getStartWorldTick());
        // A list holding only an unknown id leaves the client with no active selection.
        ServerPlayNetworking.send(alex, new ChallengeStatePayload(false, "bogus", true, false, 0, false));
        assertFalse(ChallengeClientState.hasActiveChallengeSelection());
    }

    @Test
    void findItemTargetShowsOnTheHudUntilCleared() {
        ServerPlayer alex = joinWorld();
        // Sending Items.AIR later acts as the clear signal, after which the HUD draws no item.
        ChallengeNetworking.sendFindItemTarget(alex, Items.DIAMOND);
        GuiGraphicsExtractor graphics = hud();
        assertEquals(List.of(Items.DIAMOND), graphics.items.stream().map(ItemStack::getItem).toList());
        assertTrue(graphics.texts.contains(new ItemStack(Items.DIAMOND).getHoverName().getString()));
        ChallengeNetworking.sendFindItemTarget(alex, Items.AIR);
        assertTrue(hud().items.isEmpty());
    }

    @Test
    void showDescriptionOpensTheScreenForKnownIdsOnly() {
        ServerPlayer alex = joinWorld();
        ServerPlayNetworking.send(alex, new ShowDescriptionPayload("bogus"));
        assertNull(mc.gui.screen());
        // The ultra fog description must show its chunk line with 2, the value after the settings
        // reset.
        ChallengeNetworking.sendShowDescription(alex, ChallengeType.ULTRA_FOG);
        assertInstanceOf(ChallengeDescriptionScreen.class, mc.gui.screen());
        assertNotNull(widget(TestGame.tr("challenge-library.settings.ultra_fog.chunks", 2)));
    }

    @Test
    void manualTimerStartsAndStopsUnlessAChallengeTimerRuns() {
        ServerPlayer alex = joinWorld();
        // The manual timer records the client level's game time when it starts, so that time is
        // fixed at 400 first.
        mc.level.setGameTime(400);
        ChallengeNetworking.sendManualTimerControl(alex, true);
        assertTrue(ChallengeLibraryConfig.isManualTimerRunning());
        assertEquals(400, ChallengeLibraryConfig.getManualTimerStartWorldTick());
        assertEquals(TestGame.tr("challenge-library.timer.manual.started"), lastMessage());
        ChallengeNetworking.sendManualTimerControl(alex, false);
        assertFalse(ChallengeLibraryConfig.isManualTimerRunning());
        assertEquals(TestGame.tr("challenge-library.timer.manual.stopped"), lastMessage());

        // Once a started challenge state has arrived, a manual start is refused and the blocked
        // message is shown.
        ChallengeNetworking.sendChallengeState(alex, true, EnumSet.of(ChallengeType.NO_JUMPING), true, false, 20, false);
        ChallengeNetworking.sendManualTimerControl(alex, true);
        assertFalse(ChallengeLibraryConfig.isManualTimerRunning());
        assertEquals(TestGame.tr("challenge-library.timer.manual.blocked_by_challenge"), lastMessage());
    }

    @Test
    void timerHudShowsTheManualTimersTimeWhileItRuns() {
        ServerPlayer alex = joinWorld();
        mc.level.setGameTime(400);
        ChallengeNetworking.sendManualTimerControl(alex, true);
        // Sixty-five seconds at 20 ticks each puts the game time 1300 ticks after the start, which
        // the HUD shows as 01:05.
        mc.level.setGameTime(400 + 65 * 20);
        assertEquals(List.of("01:05"), hud().texts);
    }

    @Test
    void ultraFogForcesTheRenderDistanceUntilItEnds() {
        ServerPlayer alex = joinWorld();
        // Keeps the player's own render distance, which must come back once ultra fog ends.
        int own = mc.options.renderDistance().get();
        ChallengeNetworking.sendChallengeState(alex, true, EnumSet.of(ChallengeType.ULTRA_FOG), true, false, 20, false);
        // A client tick runs before each check so the render-distance change has a chance to
        // apply.
        mc.tick();
        assertEquals(ChallengeLibraryConfig.getUltraFogRenderDistanceChunks(), mc.options.renderDistance().get());
        ChallengeNetworking.sendChallengeState(alex, false, EnumSet.of(ChallengeType.NONE), true, false, 0, false);
        mc.tick();
        assertEquals(own, mc.options.renderDistance().get());
    }

    @Test
    void timerHudShowsTheRunTimeInEachFormat() {
        IntegratedServer server = TestGame.startServer();
        ServerPlayer alex = TestGame.join(server, "Alex");
        // The run starts at world tick 100, and 3725 seconds later is 1 h 2 min 5 s. MM_SS
        // therefore shows 62:05, because minutes are not wrapped at 60.
        ChallengeNetworking.sendChallengeState(alex, true, EnumSet.of(ChallengeType.NO_JUMPING), true, false, 100, false);
        server.overworld().setGameTime(100 + 3725 * 20);
        // Time is advanced on the server's overworld here rather than on mc.level, and a client
        // tick follows before the HUD is read.
        mc.tick();
        // Map.of has no fixed order, so each format is set and then checked on its own; the format
        // name labels a failure.
        Map.of("MM_SS", "62:05", "HH_MM_SS", "01:02:05", "WORDS", "1h, 2min, 05s").forEach((format, text) -> {
            ChallengeLibraryConfig.setTimerFormat(format);
            assertEquals(List.of(text), hud().texts, format);
        });
        // With the timer disabled, the HUD must draw no text at all.
        ChallengeLibraryConfig.setTimerEnabled(false);
        assertEquals(List.of(), hud().texts);
    }
}
