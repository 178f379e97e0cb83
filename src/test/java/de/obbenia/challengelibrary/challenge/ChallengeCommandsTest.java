/*
 * Runs the /challenge and /timer commands against a fresh integrated server, with one joined
 * player named Alex, and checks what each command changes and what it reports. Each test resets
 * the config, starts the server and ticks five times before any command runs. The config is reset
 * again afterwards, so a setting changed in one test does not carry into the next. Chat feedback
 * is read through run(), thrown refusals through refusal(), and the session state straight from
 * ChallengeSessionManager.
 */
package de.obbenia.challengelibrary.challenge;

import static de.obbenia.challengelibrary.challenge.ChallengeType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import de.obbenia.challengelibrary.TestGame;
import de.obbenia.challengelibrary.challenge.ChallengeNetworking.ManualTimerControlPayload;
import de.obbenia.challengelibrary.challenge.ChallengeNetworking.ShowDescriptionPayload;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChallengeCommandsTest {
    private IntegratedServer server;
    private ServerPlayer player;

    @BeforeEach
    void startGame() {
        TestGame.resetConfig();
        // A new server is started for every test, so the session and the selection always begin
        // empty (NONE).
        server = TestGame.startServer();
        player = TestGame.join(server, "Alex");
        TestGame.tick(server, 5);
    }

    @AfterEach
    void restoreConfig() {
        TestGame.resetConfig();
    }

    /**
     * Returns the newest chat line sent to the player, so it only works for commands that report
     * in chat rather than throw. A command that sends nothing would make the index -1 and throw.
     */
    private String run(String line) throws CommandSyntaxException {
        TestGame.command(player, line);
        return player.chat.get(player.chat.size() - 1).getString();
    }

    /**
     * Some failures, such as a conflicting or unknown id or a missing permission, throw
     * CommandSyntaxException. Others, such as "No challenge is selected.", are ordinary chat
     * feedback that run() reads, so each test picks the helper that matches.
     */
    private String refusal(String line) {
        return assertThrows(CommandSyntaxException.class, () -> TestGame.command(player, line)).getMessage();
    }

    private ChallengeSessionManager.Session session() {
        return ChallengeSessionManager.get(server);
    }

    private Set<ChallengeType> selected() {
        return session().getSelectedChallenges();
    }

    @Test
    void selectTogglesClearsWithNoneAndRefusesConflictsAndUnknownIds() throws CommandSyntaxException {
        // Selecting an id that is already chosen removes it again. Removing the last one leaves
        // the selection as NONE rather than empty, and the id "none" clears everything at once.
        TestGame.command(player, "challenge select no_jumping");
        TestGame.command(player, "challenge select ultra_fog");
        assertEquals(EnumSet.of(NO_JUMPING, ULTRA_FOG), selected());
        TestGame.command(player, "challenge select no_jumping");
        assertEquals(EnumSet.of(ULTRA_FOG), selected());
        TestGame.command(player, "challenge select ultra_fog");
        assertEquals(EnumSet.of(NONE), selected());

        TestGame.command(player, "challenge select no_jumping");
        TestGame.command(player, "challenge select none");
        assertEquals(EnumSet.of(NONE), selected());

        TestGame.command(player, "challenge select find_the_item_or_die");
        // A refused selection throws and leaves the earlier selection as it was, which the next
        // assertion checks.
        assertEquals("Find the Item or Die cannot be combined with Mob Drop Randomizer.",
                refusal("challenge select mob_drop_randomizer"));
        assertEquals(EnumSet.of(FIND_THE_ITEM_OR_DIE), selected());
        assertTrue(refusal("challenge select bogus").startsWith("Unknown challenge. Valid ids: none, one_inventory_slot"));
    }

    @Test
    void selectAndStartAreRefusedToANonOpWhileAnOpIsOnline() throws CommandSyntaxException {
        // The flag is set on the test server so that the permission check applies. Alex is not op
        // while an op is online, so Alex is refused both select and start, and the refused select
        // leaves NONE. Only the op's own select goes through.
        server.dedicatedServer = true;
        ServerPlayer op = TestGame.join(server, "Op");
        server.getPlayerList().op(new NameAndId(op.getGameProfile()));
        assertEquals("You are not allowed to control the challenge.", refusal("challenge select no_jumping"));
        assertEquals(EnumSet.of(NONE), selected());
        TestGame.command(op, "challenge select no_jumping");
        assertEquals("You are not allowed to control the challenge.", refusal("challenge start"));
        assertFalse(session().isStarted());
    }

    @Test
    void startNeedsASelectionStartsOnceAndResumesAStoppedRun() throws CommandSyntaxException {
        assertEquals("No challenge is selected.", run("challenge start"));
        TestGame.command(player, "challenge select no_jumping");
        assertEquals("Challenge started.", run("challenge start"));
        assertTrue(session().isStarted());
        // The start tick is kept so the resume below can be checked against it. Stopping and
        // waiting three ticks must not move it.
        long startTick = session().getStartWorldTick();
        assertEquals("The challenge is already running.", run("challenge start"));
        TestGame.command(player, "challenge stop");
        TestGame.tick(server, 3);
        assertEquals("Challenge resumed.", run("challenge start"));
        assertEquals(startTick, session().getStartWorldTick());
    }

    @Test
    void stopNeedsARunningChallenge() throws CommandSyntaxException {
        TestGame.command(player, "challenge select no_jumping");
        // Stop on a selected but not yet started challenge is answered in chat. A successful stop
        // keeps the selection, so a later start can resume it.
        assertEquals("No challenge is running.", run("challenge stop"));
        TestGame.command(player, "challenge start");
        assertEquals("Challenge stopped.", run("challenge stop"));
        assertFalse(session().isStarted());
        assertEquals(EnumSet.of(NO_JUMPING), selected());
    }

    @Test
    void restartAndResetStartAFreshRun() throws CommandSyntaxException {
        assertEquals("No challenge is selected.", run("challenge restart"));
        TestGame.command(player, "challenge select no_jumping");
        TestGame.command(player, "challenge start");
        // The two names behave the same. Each one, four ticks into a run, sets the start tick to
        // the current game time, which shows the run started over instead of resuming.
        for (String line : List.of("challenge restart", "challenge reset")) {
            TestGame.tick(server, 4);
            assertEquals("Challenge restarted.", run(line));
            assertTrue(session().isStarted());
            assertEquals(server.overworld().getGameTime(), session().getStartWorldTick());
        }
    }

    @Test
    void offStopsTheRunAndClearsTheSelection() throws CommandSyntaxException {
        TestGame.command(player, "challenge select no_jumping");
        TestGame.command(player, "challenge start");
        // Unlike stop, off also drops the selection back to NONE.
        assertEquals("Challenge selection cleared.", run("challenge off"));
        assertFalse(session().isStarted());
        assertEquals(EnumSet.of(NONE), selected());
    }

    @Test
    void statusNamesTheSelectionAndWhetherItRuns() throws CommandSyntaxException {
        TestGame.command(player, "challenge select no_jumping");
        TestGame.command(player, "challenge select ultra_fog");
        // Display names are joined with ", " in the order shown here, followed by "(waiting to
        // start)" or "(running)".
        assertEquals("Challenges: No Jumping, Ultra Fog (waiting to start)", run("challenge status"));
        TestGame.command(player, "challenge start");
        assertEquals("Challenges: No Jumping, Ultra Fog (running)", run("challenge status"));
    }

    @Test
    void describeSendsTheDescriptionOfAKnownChallengeOnly() throws CommandSyntaxException {
        // The command's integer result is checked as well. A known id returns 1 and sends a
        // ShowDescriptionPayload with that id. An unknown id returns 0, sends no payload and
        // throws nothing.
        assertEquals(1, TestGame.command(player, "challenge describe no_tools"));
        assertEquals(new ShowDescriptionPayload("no_tools"), player.receivedPayloads.get(player.receivedPayloads.size() - 1));
        int sent = player.receivedPayloads.size();
        assertEquals(0, TestGame.command(player, "challenge describe bogus"));
        assertEquals(sent, player.receivedPayloads.size());
    }

    @Test
    void compassGivesTheItemCompass() throws CommandSyntaxException {
        assertEquals("Item Compass given.", run("challenge compass"));
        // The fresh player's slot 0 is empty, so the compass lands there with its custom hover
        // name.
        assertTrue(player.getInventory().getItem(0).is(Items.COMPASS));
        assertEquals("Item Compass", player.getInventory().getItem(0).getHoverName().getString());
    }

    @Test
    void sharedDeathConfigTakesAllFourSpellings() throws CommandSyntaxException {
        // Each pair holds an argument form and the word expected in the reply. The six forms are a
        // bare boolean, enable or disable, and "enabled" followed by a boolean. Each case is
        // checked against both the chat and the stored config value.
        String[][] cases = {
            {"false", "disabled"}, {"true", "enabled"}, {"disable", "disabled"}, {"enable", "enabled"},
            {"enabled false", "disabled"}, {"enabled true", "enabled"}};
        for (String[] c : cases) {
            assertEquals("Shared death " + c[1] + ".", run("challenge config shareddeath " + c[0]));
            assertEquals(c[1].equals("enabled"), ChallengeLibraryConfig.isSharedDeathEnabled());
        }
    }

    @Test
    void timerStartIsRefusedWhileAChallengeRunsAndStopIsAlwaysSent() throws CommandSyntaxException {
        TestGame.command(player, "timer start");
        // With no challenge running, timer start sends ManualTimerControlPayload(true) to the
        // player.
        assertEquals(new ManualTimerControlPayload(true), player.receivedPayloads.get(player.receivedPayloads.size() - 1));
        TestGame.command(player, "challenge select no_jumping");
        TestGame.command(player, "challenge start");
        int sent = player.receivedPayloads.size();
        assertEquals("The timer cannot be controlled while a challenge is running.", run("timer start"));
        // While a challenge runs, timer start only answers in chat, so the payload count stays the
        // same. Timer stop is not refused and still sends false.
        assertEquals(sent, player.receivedPayloads.size());
        TestGame.command(player, "timer stop");
        assertEquals(new ManualTimerControlPayload(false), player.receivedPayloads.get(player.receivedPayloads.size() - 1));
    }
}
