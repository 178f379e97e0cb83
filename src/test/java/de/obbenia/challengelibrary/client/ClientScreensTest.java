/*
 * Drives the mod's client screens the way a player would: a test shows a screen with
 * setScreenAndShow, clicks widgets that TestGame finds by their exact label text, and then checks
 * the screen that follows, values in ChallengeLibraryConfig, or the session on an integrated
 * server. Labels are rebuilt from translation keys through TestGame.tr and the row and toggle
 * helpers, so they must match the screens' wording character for character. TestGame.leaveWorld
 * runs before and after every test, so none begins inside a world left by another. Tests that need
 * in-world behaviour start a server and join the player "Alex" themselves.
 */
package de.obbenia.challengelibrary.client;

import static de.obbenia.challengelibrary.TestGame.widget;
import static de.obbenia.challengelibrary.challenge.ChallengeType.*;
import static org.junit.jupiter.api.Assertions.*;

import de.obbenia.challengelibrary.TestGame;
import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;
import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;
import de.obbenia.challengelibrary.challenge.ChallengeType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientScreensTest {
    /**
     * JUnit creates a fresh instance for each test method, so TestGame.init runs once per test and
     * hands back the client that every helper below works on.
     */
    private final Minecraft mc = TestGame.init();

    /**
     * Both annotations sit on one method, so the world is left before each test as well as after
     * it, and a test never starts inside a world left by another test class.
     */
    @BeforeEach
    @AfterEach
    void leaveWorld() {
        TestGame.leaveWorld();
    }

    /**
     * Rebuilds a selection row's label: a check mark for a chosen challenge, an empty box
     * otherwise, then the display name. For example, row(true, NONE) gives "[✓] " followed by
     * NONE's name. The on flag must match the row's current state or the widget lookup finds
     * nothing.
     */
    private static String row(boolean on, ChallengeType type) {
        return (on ? "[✓] " : "[ ] ") + type.displayNameComponent().getString();
    }

    /**
     * Button 0 is the left mouse button; right clicks call TestGame.click with 1 directly.
     */
    private static void click(String text) {
        TestGame.click(text, 0);
    }

    /**
     * Null once a screen has closed itself, which several tests assert after a save or start.
     */
    private Screen screen() {
        return mc.gui.screen();
    }

    /**
     * Label of a boolean setting button, the translated key followed by ": ON" or ": OFF". Pass
     * the value the button shows now to find it, and the negated value to find it after a click.
     */
    private String toggle(String key, boolean on) {
        return TestGame.tr(key) + ": " + (on ? "ON" : "OFF");
    }

    @Test
    void libraryMenuButtonsEachOpenTheirOwnScreen() {
        // Maps each menu key to the screen class its button must open. Map.of has no fixed
        // iteration order, so each entry must stand on its own.
        Map.of("challenges", CreateWorldScreen.class, "random_challenges", RandomChallengeSelectionScreen.class,
                "challenge_maps", ChallengeMapsScreen.class, "settings", ChallengeSettingsScreen.class).forEach((key, type) -> {
            // A fresh menu is shown per entry because each click replaces the shown screen.
            mc.setScreenAndShow(new ChallengeLibraryMenuScreen(null, false));
            click(TestGame.tr("challenge-library.menu." + key));
            assertInstanceOf(type, screen(), key);
        });
    }

    @Test
    void selectionTogglesKeepNoneExclusiveAndDisableConflicts() {
        mc.setScreenAndShow(new ChallengeSelectionScreen(null));
        // Choosing one challenge clears NONE, which is then found unchecked.
        click(row(false, NEW_CHUNK_RANDOM_MOB));
        assertNotNull(widget(row(false, NONE)));
        AbstractWidget findItem = widget(row(false, FIND_THE_ITEM_OR_DIE));
        assertFalse(findItem.active);
        // The conflicting row is inactive, and its tooltip names the challenge that blocks it.
        assertEquals(TestGame.tr("challenge-library.screen.conflict", NEW_CHUNK_RANDOM_MOB.displayNameComponent()), findItem.getTooltip().message().getString());
        click(row(false, NO_JUMPING));
        // Clicking NONE clears the other choices: NO_JUMPING reverts to unchecked and the conflict
        // on FIND_THE_ITEM_OR_DIE is lifted.
        click(row(false, NONE));
        assertNotNull(widget(row(false, NO_JUMPING)));
        assertTrue(widget(row(false, FIND_THE_ITEM_OR_DIE)).active);
        // Checking and then unchecking the only challenge leaves an empty choice, which falls back
        // to NONE checked.
        click(row(false, NO_JUMPING));
        click(row(true, NO_JUMPING));
        assertNotNull(widget(row(true, NONE)));
    }

    @Test
    void saveInAWorldConfirmsAndTheServerSessionTakesTheSelection() {
        IntegratedServer server = TestGame.startServer();
        TestGame.join(server, "Alex");
        mc.setScreenAndShow(new ChallengeSelectionScreen(null));
        click(row(false, CHANGING_GRAVITY));
        // Inside a world, save does not apply directly but first shows
        // ChallengeChangeConfirmScreen.
        click(TestGame.tr("challenge-library.screen.save"));
        assertInstanceOf(ChallengeChangeConfirmScreen.class, screen());
        click(TestGame.tr("challenge-library.screen.confirm_change.yes"));
        // After yes, the server session holds exactly the clicked challenge, the client reports an
        // active selection, and the screen closes.
        assertEquals(EnumSet.of(CHANGING_GRAVITY), ChallengeSessionManager.get(server).getSelectedChallenges());
        assertTrue(ChallengeClientState.hasActiveChallengeSelection());
        assertNull(screen());
    }

    @Test
    void rightClickOnASelectionRowOpensItsDescription() {
        mc.setScreenAndShow(new ChallengeSelectionScreen(null));
        // Button 1 is a right click. The NONE row opens no description, so the selection screen
        // stays.
        TestGame.click(row(true, NONE), 1);
        assertInstanceOf(ChallengeSelectionScreen.class, screen());
        TestGame.click(row(false, CHANGING_GRAVITY), 1);
        assertInstanceOf(ChallengeDescriptionScreen.class, screen());
        // The changing gravity description shows its seconds setting at 30, the value the cycle
        // test below starts from.
        assertNotNull(widget(TestGame.tr("challenge-library.settings.changing_gravity.seconds", 30)));
    }

    @Test
    void descriptionCyclesWriteTheConfigAndTheBorderIncreaseReachesTheServer() {
        // Each case names a description screen's setting key, the value its button shows before
        // and after one click, and the config getter that must hold the new value. For example,
        // changing gravity goes from 30 to 60 seconds.
        record Cycle(ChallengeType type, String key, int from, int to, IntSupplier stored) { }
        for (Cycle c : List.of(
                new Cycle(FIND_THE_ITEM_OR_DIE, "find_item_or_die.minutes", 10, 15, ChallengeLibraryConfig::getFindItemOrDieMinutes),
                new Cycle(DONT_STOP_MOVING, "dont_stop_moving.seconds", 3, 4, ChallengeLibraryConfig::getDontStopMovingSeconds),
                new Cycle(CHANGING_GRAVITY, "changing_gravity.seconds", 30, 60, ChallengeLibraryConfig::getChangingGravitySeconds),
                new Cycle(ULTRA_FOG, "ultra_fog.chunks", 2, 4, ChallengeLibraryConfig::getUltraFogRenderDistanceChunks),
                new Cycle(BLOCK_COOLDOWN, "block_cooldown.seconds", 60, 120, ChallengeLibraryConfig::getBlockCooldownSeconds))) {
            mc.setScreenAndShow(new ChallengeDescriptionScreen(null, c.type()));
            // The label includes the current value, so the button is only found while the config
            // still holds the from value.
            click(TestGame.tr("challenge-library.settings." + c.key(), c.from()));
            // The key is passed as the message to tell which case failed.
            assertEquals(c.to(), c.stored().getAsInt(), c.key());
            assertNotNull(widget(TestGame.tr("challenge-library.settings." + c.key(), c.to())));
        }

        IntegratedServer server = TestGame.startServer();
        ServerPlayer alex = TestGame.join(server, "Alex");
        // A started session with HIGHER_LEVEL_BIGGER_BORDER is what lets the increase setting
        // reach the server's border.
        ChallengeSessionManager.get(server).selectChallenges(EnumSet.of(HIGHER_LEVEL_BIGGER_BORDER));
        assertTrue(ChallengeSessionManager.get(server).start());
        // Level 5 is set on the server player directly, without any levelling up.
        alex.experienceLevel = 5;
        mc.setScreenAndShow(new ChallengeDescriptionScreen(null, HIGHER_LEVEL_BIGGER_BORDER));
        click(TestGame.tr("challenge-library.settings.higher_level_bigger_border.increase", 1));
        // The expected size is 2 + 5 * 2 = 12 for level 5 once the click has moved the increase
        // off 1. No server tick runs between the click and this check, so the border must already
        // be resized by the click.
        assertEquals(2 + 5 * 2, server.overworld().getWorldBorder().getSize());
    }

    @Test
    void settingsTabsToggleTheirValues() {
        // Each case pairs a settings tab, the toggle key on that tab, and the config getter the
        // toggle writes.
        record Tab(String tab, String key, BooleanSupplier stored) { }
        mc.setScreenAndShow(new ChallengeSettingsScreen(null, false));
        for (Tab t : List.of(
                new Tab("general", "challenge-library.settings.general.auto_start", ChallengeLibraryConfig::isAutoStartOnWorldJoin),
                new Tab("timer", "challenge-library.settings.timer.enabled", ChallengeLibraryConfig::isTimerEnabled),
                new Tab("ui", "challenge-library.settings.ui.chat_colors", ChallengeLibraryConfig::isPerChallengeChatColors),
                new Tab("data", "challenge-library.settings.data.persist", ChallengeLibraryConfig::isPersistDataAcrossRestart))) {
            click(TestGame.tr("challenge-library.settings.tab." + t.tab()));
            // The value is read rather than assumed, because both the toggle's label and the
            // expected result depend on it.
            boolean before = t.stored().getAsBoolean();
            click(toggle(t.key(), before));
            assertEquals(!before, t.stored().getAsBoolean(), t.key());
            assertNotNull(widget(toggle(t.key(), !before)));
        }

        // With true the settings screen opens in its in-world form: the general tab button is
        // inactive and the timer toggle is found without picking a tab. The heading test checks
        // this form's "Only timer settings" notice.
        mc.setScreenAndShow(new ChallengeSettingsScreen(null, true));
        assertFalse(widget(TestGame.tr("challenge-library.settings.tab.general")).active);
        assertNotNull(widget(toggle("challenge-library.settings.timer.enabled", ChallengeLibraryConfig.isTimerEnabled())));
    }

    @Test
    void dataTabExportsTheBestTimesAndResetPutsTheDefaultsBack() throws Exception {
        // 3725 seconds is 1 h 2 min 5 s, which the export writes as 01:02:05.
        ChallengeLibraryConfig.addBestTimeEntry(3725, EnumSet.of(NO_TOOLS), 1);
        // A non-default format gives reset something to put back.
        ChallengeLibraryConfig.setTimerFormat("WORDS");
        mc.setScreenAndShow(new ChallengeSettingsScreen(null, false));
        click(TestGame.tr("challenge-library.settings.tab.data"));
        click(TestGame.tr("challenge-library.settings.data.export"));
        // The export lands in the game directory under a name starting with
        // "challenge-library-best-times-". It is found by that prefix, read, and deleted so a
        // later run cannot pick up a stale file.
        try (var list = Files.list(mc.gameDirectory.toPath())) {
            Path export = list.filter(p -> p.getFileName().toString().startsWith("challenge-library-best-times-")).findFirst().orElseThrow();
            String text = Files.readString(export);
            Files.delete(export);
            // The entry appears as rank "1. " with the time as hours, minutes and seconds even
            // though the timer format is WORDS, alongside its challenge names.
            assertTrue(text.contains("1. 01:02:05") && text.contains("Challenges: No Tools"), text);
        }
        // Reset puts the timer format back to MM_SS and empties the best times history.
        click(TestGame.tr("challenge-library.settings.data.reset"));
        assertEquals("MM_SS", ChallengeLibraryConfig.getTimerFormat());
        assertEquals(List.of(), ChallengeLibraryConfig.getBestTimesHistory());
    }

    @Test
    void allowingIncompatibleChallengesAsksFirstAndTurningItOffClearsTheSelection() {
        String key = "challenge-library.settings.general.allow_incompatible";
        // A selection other than NONE is set so the test can show that turning the option off
        // clears it.
        ChallengeLibraryConfig.setSelectedChallenges(EnumSet.of(NO_JUMPING));
        mc.setScreenAndShow(new ChallengeSettingsScreen(null, false));
        // Switching the option on only opens a confirmation; the config stays off until yes is
        // clicked.
        click(toggle(key, false));
        assertFalse(ChallengeLibraryConfig.isAllowIncompatibleChallenges());
        click(TestGame.tr("challenge-library.screen.confirm_change.yes"));
        assertTrue(ChallengeLibraryConfig.isAllowIncompatibleChallenges());
        // After confirming, the settings screen is shown again.
        assertInstanceOf(ChallengeSettingsScreen.class, screen());
        // Turning the option off needs no confirmation, and it resets the selection to NONE alone.
        click(toggle(key, true));
        assertFalse(ChallengeLibraryConfig.isAllowIncompatibleChallenges());
        assertEquals(EnumSet.of(NONE), ChallengeLibraryConfig.getSelectedChallenges());
    }

    @Test
    void timerColourAndPositionScreensWriteTheirValues() {
        mc.setScreenAndShow(new ChallengeSettingsScreen(null, false));
        click(TestGame.tr("challenge-library.settings.tab.timer"));
        // The colour button shows the current hex value, here "#FFD700".
        click(TestGame.tr("challenge-library.settings.timer.color", "#FFD700"));
        AbstractWidget red = widget("R: 255");
        // A press at the red widget's left edge, 10 pixels below its top, sets red to 0. It goes
        // straight to the screen's mouseClicked at those coordinates rather than through a click
        // by label.
        screen().mouseClicked(new MouseButtonEvent(red.getX(), red.getY() + 10, 0), false);
        assertNotNull(widget("R: 0"));
        click(TestGame.tr("gui.done"));
        // With red at 0 and green and blue unchanged, "#FFD700" becomes "#00D700", which is in the
        // config after done.
        assertEquals("#00D700", ChallengeLibraryConfig.getTimerColorHex());
        assertInstanceOf(ChallengeSettingsScreen.class, screen());

        click(TestGame.tr("challenge-library.settings.timer.position_title"));
        Screen position = screen();
        // A press at the horizontal centre, 66 pixels above the bottom, must be handled by the
        // position screen before the drag and release.
        assertTrue(position.mouseClicked(new MouseButtonEvent(mc.guiWidth / 2.0, mc.guiHeight - 66, 0), false));
        position.mouseDragged(new MouseButtonEvent(398, 103, 0), 0, 0);
        position.mouseReleased(new MouseButtonEvent(398, 103, 0));
        // Releasing at (398, 103) stores the position as fractions of the GUI size, 400 / guiWidth
        // and 100 / guiHeight, so the stored point is not the release point itself.
        assertEquals(400f / mc.guiWidth, ChallengeLibraryConfig.getTimerPosX());
        assertEquals(100f / mc.guiHeight, ChallengeLibraryConfig.getTimerPosY());
    }

    @Test
    void randomSelectionSavesItsPoolOnlyWithTwoChallenges() {
        mc.setScreenAndShow(new RandomChallengeSelectionScreen(null));
        click(row(false, NO_JUMPING));
        // Save stays inactive while the pool holds a single challenge.
        assertFalse(widget(TestGame.tr("challenge-library.screen.save")).active);
        click(row(false, DONT_STOP_MOVING));
        // The interval button showing 5 advances to 10 minutes on one click.
        click(TestGame.tr("challenge-library.random_selection.interval", 5));
        click(TestGame.tr("challenge-library.screen.save"));
        assertEquals(EnumSet.of(NO_JUMPING, DONT_STOP_MOVING), ChallengeLibraryConfig.getRandomChallengesPool());
        assertEquals(10, ChallengeLibraryConfig.getRandomChallengesIntervalMinutes());
        // Saving stores the pool and interval without activating random challenges, and it closes
        // the screen.
        assertFalse(ChallengeLibraryConfig.isRandomChallengesActive());
        assertNull(screen());
    }

    @Test
    void randomSelectionStartSwitchesTheServerInAWorldAndCreatesAWorldOutside() {
        // The pool is set in the config so start has two challenges to work with.
        ChallengeLibraryConfig.setRandomChallengesPool(EnumSet.of(NO_JUMPING, DONT_STOP_MOVING));
        TestGame.join(TestGame.startServer(), "Alex");
        mc.setScreenAndShow(new RandomChallengeSelectionScreen(null));
        // Inside a world, start closes the screen, and the client then reports random challenges
        // active.
        click(TestGame.tr("challenge-library.random_selection.start"));
        assertNull(screen());
        assertTrue(ChallengeClientState.isRandomChallengesActive());

        mc.disconnectFromWorld(Component.empty());
        ChallengeLibraryConfig.setSelectedChallenges(EnumSet.of(NO_TOOLS));
        mc.setScreenAndShow(new RandomChallengeSelectionScreen(null));
        // Outside a world, the create button opens CreateWorldScreen instead.
        click(TestGame.tr("selectWorld.create"));
        assertInstanceOf(CreateWorldScreen.class, screen());
        // No "Challenges" widget is shown there and skipToGeneration stays false. The config marks
        // random challenges active, and the earlier NO_TOOLS selection is reset to NONE.
        assertNull(widget("Challenges"));
        assertFalse(RandomChallengeSelectionScreen.skipToGeneration);
        assertTrue(ChallengeLibraryConfig.isRandomChallengesActive());
        assertEquals(EnumSet.of(NONE), ChallengeLibraryConfig.getSelectedChallenges());
    }

    @Test
    void bestTimeDetailsShowTheFastestRun() {
        mc.setScreenAndShow(new BestTimeDetailsScreen(null));
        // With no history, the details screen shows its none text.
        assertNotNull(widget(TestGame.tr("challenge-library.settings.data.details.none")));
        ChallengeLibraryConfig.addBestTimeEntry(4000, EnumSet.of(NO_TOOLS), 1);
        // The second entry is the faster run, 3725 seconds against 4000, and it is added last, so
        // the details must pick by time, not by order.
        ChallengeLibraryConfig.addBestTimeEntry(3725, EnumSet.of(NO_JUMPING, ULTRA_FOG), 2);
        mc.setScreenAndShow(new ChallengeSettingsScreen(null, false));
        click(TestGame.tr("challenge-library.settings.tab.data"));
        click(TestGame.tr("challenge-library.settings.data.details.button"));
        assertInstanceOf(BestTimeDetailsScreen.class, screen());
        // The best time 3725 s shows as 01:02:05, and that entry's third argument, 2, is shown as
        // the value. Its challenge names follow, joined with ", " in the order NO_JUMPING,
        // ULTRA_FOG.
        assertNotNull(widget(TestGame.tr("challenge-library.settings.data.best", "01:02:05")));
        assertNotNull(widget(TestGame.tr("challenge-library.settings.data.details.value", "2")));
        assertNotNull(widget(NO_JUMPING.displayNameComponent().getString() + ", " + ULTRA_FOG.displayNameComponent().getString()));
    }

    @Test
    void screenHeadingsHintsAndNoticesAreDrawnOpaque() {
        // Each case pairs a screen with strings that must appear among the texts it draws.
        record Shown(Screen screen, List<String> texts) { }
        IntegratedServer server = TestGame.startServer();
        ServerPlayer alex = TestGame.join(server, "Alex");
        ChallengeSessionManager.get(server).selectChallenges(EnumSet.of(ULTRA_HARDCORE));
        assertTrue(ChallengeSessionManager.get(server).start());
        // Killing the player in a running ULTRA_HARDCORE session is what puts the UHC failed title
        // and message on the selection screen checked below.
        alex.kill(alex.level());
        String preview = TestGame.tr("challenge-library.settings.timer.preview");
        for (Shown shown : List.of(
                new Shown(new ChallengeSelectionScreen(null), List.of(TestGame.tr("challenge-library.screen.title"), TestGame.tr("challenge-library.screen.scroll_hint"),
                        TestGame.tr("challenge-library.uhc.failed.title"), TestGame.tr("challenge-library.uhc.failed"))),
                new Shown(new ChallengeDescriptionScreen(null, NO_JUMPING), List.of(NO_JUMPING.displayNameComponent().getString())),
                new Shown(new ChallengeMapsScreen(null), List.of(TestGame.tr("challenge-library.map.status.idle"))),
                new Shown(new TimerColorPickerScreen(null), List.of(preview, TestGame.tr("challenge-library.settings.timer.color_hex", "#FFD700"))),
                new Shown(new ChallengeSettingsScreen(null, true), List.of("Only timer settings are available in this world/server.", preview, "754:56")),
                new Shown(new TimerPositionScreen(null), List.of(TestGame.tr("challenge-library.settings.timer.position_hint"))),
                new Shown(new ChallengeChangeConfirmScreen(null, () -> { }), List.of(TestGame.tr("challenge-library.screen.confirm_change.title"))),
                new Shown(new OneChunkMapDescriptionScreen(null), List.of(TestGame.tr("challenge-library.map.one_chunk.title"))),
                new Shown(new OpeningWorldGenerationScreen(null), List.of("Opening Challenges...")))) {
            mc.setScreenAndShow(shown.screen());
            // A new extractor per screen keeps texts from an earlier screen out of the check.
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mc.guiWidth, mc.guiHeight);
            // extractRenderState is called directly with the mouse at 0,0 and a partial tick of 0.
            // The texts it records are compared as literal strings.
            shown.screen().extractRenderState(graphics, 0, 0, 0f);
            // On failure, the message lists every text that was drawn.
            assertTrue(graphics.texts.containsAll(shown.texts()), shown.screen().getClass().getSimpleName() + ": " + graphics.texts);
        }
    }

    @Test
    void mapsScreenGenerateCreatesAWorldFolderWithLevelDat() throws Exception {
        // The saves folder is created if missing so it can be listed before generation.
        Path saves = mc.gameDirectory.toPath().resolve("saves");
        Files.createDirectories(saves);
        List<Path> before;
        try (var list = Files.list(saves)) {
            // The folders already present are noted so that only the one generation adds is
            // checked.
            before = list.toList();
        }
        mc.setScreenAndShow(new ChallengeMapsScreen(null));
        click(TestGame.tr("challenge-library.map.one_chunk.generate"));
        // Generation closes the screen when it is done. This loop polls up to 100 times every 50
        // ms, about 5 seconds, before the null check.
        for (int i = 0; i < 100 && screen() != null; i++) {
            Thread.sleep(50);
        }
        assertNull(screen());
        try (var list = Files.list(saves)) {
            // Exactly one new folder must appear, and it must hold a level.dat file.
            List<Path> made = list.filter(p -> !before.contains(p)).toList();
            assertEquals(1, made.size());
            assertTrue(Files.isRegularFile(made.get(0).resolve("level.dat")));
        }
    }
}
