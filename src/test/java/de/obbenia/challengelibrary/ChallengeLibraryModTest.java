/*
 * Server-side tests of the mod. Each test gets a config reset, a fresh integrated server with Alex
 * joined and five ticks run, then drives the mod through delivered payloads, /challenge commands,
 * Fabric event invokers and server ticks. They check payload parsing and op permission, the use
 * and break refusals of several challenges, the random-mode warning and switch, and saving and
 * loading state across a restart. They also cover join messages, death, respawn and shared death,
 * ultra hardcore spectating, dragon best times and mob drops. The config is static, so it is reset
 * again after every test.
 */
package de.obbenia.challengelibrary;

import static de.obbenia.challengelibrary.challenge.ChallengeType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;
import de.obbenia.challengelibrary.challenge.ChallengeNetworking.*;
import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;
import de.obbenia.challengelibrary.challenge.ChallengeType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChallengeLibraryModTest {
    private IntegratedServer server;
    private ServerPlayer player;

    @BeforeEach
    void startGame() {
        TestGame.resetConfig();
        server = TestGame.startServer();
        player = TestGame.join(server, "Alex");
        TestGame.tick(server, 5);
    }

    @AfterEach
    void restoreConfig() {
        TestGame.resetConfig();
    }

    private ChallengeSessionManager.Session session() {
        return ChallengeSessionManager.get(server);
    }

    private Set<ChallengeType> selected() {
        return session().getSelectedChallenges();
    }

    /**
     * deliver hands the payload to the server-side receivers as if Alex had sent it.
     */
    private void send(CustomPacketPayload payload) {
        ServerPlayNetworking.deliver(player, server, payload);
    }

    /**
     * Selection and start both go through the registered command tree with Alex as the source,
     * just as typed commands would.
     */
    private void startChallenge(String id) throws CommandSyntaxException {
        TestGame.command(player, "challenge select " + id);
        TestGame.command(player, "challenge start");
    }

    private void hold(Item item) {
        player.getInventory().setItem(0, new ItemStack(item));
    }

    private InteractionResult useItem() {
        return UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND);
    }

    /**
     * Targets the block just below the player's feet.
     */
    private InteractionResult useBlock() {
        return UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(player.blockPosition().below()));
    }

    private String lastChat() {
        return player.chat.get(player.chat.size() - 1).getString();
    }

    private static List<String> texts(List<Component> lines) {
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void selectChallengesPayloadDropsUnknownIdsAndFallsBackToNone() {
        // Unknown ids are dropped from the list. When nothing known remains, the selection falls
        // back to NONE instead of staying as it was.
        send(new SelectChallengesPayload("no_jumping,bogus,ultra_fog"));
        assertEquals(EnumSet.of(NO_JUMPING, ULTRA_FOG), selected());
        send(new SelectChallengesPayload("bogus"));
        assertEquals(EnumSet.of(NONE), selected());
    }

    @Test
    void selectChallengePayloadSelectsOneAndIgnoresUnknownIds() {
        send(new SelectChallengePayload("no_tools"));
        assertEquals(EnumSet.of(NO_TOOLS), selected());
        // Unlike the multi-select payload, a single unknown id leaves the previous selection in
        // place.
        send(new SelectChallengePayload("bogus"));
        assertEquals(EnumSet.of(NO_TOOLS), selected());
    }

    @Test
    void payloadsFromANonOpAreIgnoredWhileAnOpIsOnline() {
        // Marking the server dedicated and opping a second player leaves Alex as a non-op while an
        // op is online, so neither of Alex's payloads may change anything.
        server.dedicatedServer = true;
        ServerPlayer op = TestGame.join(server, "Op");
        server.getPlayerList().op(new NameAndId(op.getGameProfile()));
        send(new SelectChallengePayload("no_tools"));
        send(new SetSharedDeathEnabledPayload(false));
        assertEquals(EnumSet.of(NONE), selected());
        assertTrue(ChallengeLibraryConfig.isSharedDeathEnabled());
    }

    @Test
    void borderIncreasePayloadSetsTheConfigAndResizesTheRunningBorder() throws CommandSyntaxException {
        startChallenge("higher_level_bigger_border");
        // With Alex at level 3, an increase of 4 must resize the running border to 14 right away,
        // not on the next level-up.
        player.experienceLevel = 3;
        send(new SetHigherLevelBorderIncreasePayload(4));
        assertEquals(4, ChallengeLibraryConfig.getHigherLevelBiggerBorderIncrease());
        assertEquals(14.0, server.overworld().getWorldBorder().getSize());
    }

    @Test
    void sharedDeathPayloadSetsTheConfig() {
        send(new SetSharedDeathEnabledPayload(false));
        assertFalse(ChallengeLibraryConfig.isSharedDeathEnabled());
        send(new SetSharedDeathEnabledPayload(true));
        assertTrue(ChallengeLibraryConfig.isSharedDeathEnabled());
    }

    @Test
    void randomChallengesPayloadSetsPoolIntervalAndActiveAndRollsFromThePool() {
        // The pool keeps only known ids and the interval is given in minutes. Activating random
        // mode at once rolls a challenge from the pool into the selection, but it does not start
        // the session.
        send(new SelectRandomChallengesPayload("no_jumping,bogus", 10, true));
        assertEquals(EnumSet.of(NO_JUMPING), ChallengeLibraryConfig.getRandomChallengesPool());
        assertEquals(10, ChallengeLibraryConfig.getRandomChallengesIntervalMinutes());
        assertTrue(ChallengeLibraryConfig.isRandomChallengesActive());
        assertEquals(EnumSet.of(NO_JUMPING), selected());
        assertFalse(session().isStarted());
        // Switching random mode off puts back the last manual selection.
        send(new SelectRandomChallengesPayload("no_jumping", 10, false));
        assertFalse(ChallengeLibraryConfig.isRandomChallengesActive());
        assertEquals(ChallengeLibraryConfig.getLastManualSelectedChallenges(), selected());
    }

    @Test
    void randomModeWarnsBeforeItsIntervalEndsAndThenSwitches() throws CommandSyntaxException {
        send(new SelectRandomChallengesPayload("no_jumping,block_cooldown", 5, true));
        // Five minutes at 1200 ticks per minute puts the switch 6000 ticks after the payload.
        long switchTick = server.overworld().getGameTime() + 5 * 1200;
        TestGame.command(player, "challenge start");
        String current = selected().iterator().next().displayNameComponent().getString();
        int before = player.chat.size();
        // Up to one tick before the switch, Alex must get exactly one chat line, the 10-second
        // warning naming the current challenge; the next tick then announces the new one.
        TestGame.tick(server, (int) (switchTick - server.overworld().getGameTime()) - 1);
        assertEquals(List.of(current + " ends in 10 seconds!"), texts(player.chat.subList(before, player.chat.size())));
        TestGame.tick(server, 1);
        assertTrue(lastChat().startsWith("New random challenge: "), lastChat());
    }

    @Test
    void useIsRefusedWhileASelectionWaitsToStart() throws CommandSyntaxException {
        // With nothing selected, both uses pass on to normal handling.
        assertEquals(InteractionResult.PASS, useItem());
        assertEquals(InteractionResult.PASS, useBlock());
        TestGame.command(player, "challenge select no_jumping");
        // A challenge that is selected but not yet started refuses every use.
        assertEquals(InteractionResult.FAIL, useItem());
        assertEquals(InteractionResult.FAIL, useBlock());
    }

    @Test
    void noToolsRefusesUsingATool() throws CommandSyntaxException {
        startChallenge("no_tools");
        hold(Items.DIAMOND_PICKAXE);
        assertEquals(InteractionResult.FAIL, useItem());
        assertEquals(InteractionResult.FAIL, useBlock());
        hold(Items.STONE);
        assertEquals(InteractionResult.PASS, useItem());
        assertEquals(InteractionResult.PASS, useBlock());
    }

    @Test
    void lockedSlotMarkerCannotBeUsed() throws CommandSyntaxException {
        startChallenge("one_inventory_slot");
        // Under one inventory slot, hotbar slot 1 holds a locked marker, so using it fails while
        // slot 0 passes.
        player.getInventory().setSelectedSlot(1);
        assertEquals(InteractionResult.FAIL, useItem());
        assertEquals(InteractionResult.FAIL, useBlock());
        player.getInventory().setSelectedSlot(0);
        assertEquals(InteractionResult.PASS, useItem());
    }

    @Test
    void blockCooldownRefusesARepeatedPlacementWithOneWarning() throws CommandSyntaxException {
        startChallenge("block_cooldown");
        hold(Items.STONE);
        assertEquals(InteractionResult.PASS, useBlock());
        int before = player.chat.size();
        // The second and third attempts are both refused, yet only one warning line is sent.
        assertEquals(InteractionResult.FAIL, useBlock());
        assertEquals(InteractionResult.FAIL, useBlock());
        List<String> warnings = texts(player.chat.subList(before, player.chat.size()));
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).endsWith(" again in 60 seconds."), warnings.get(0));
        // The first click placed nothing (as on a chest), so the next tick frees the block again;
        // a placement that lands keeps it refused.
        TestGame.tick(server, 1);
        assertEquals(InteractionResult.PASS, useBlock());
        player.level().setBlockAndUpdate(player.blockPosition(), Blocks.STONE.defaultBlockState());
        TestGame.tick(server, 1);
        assertEquals(InteractionResult.FAIL, useBlock());
    }

    @Test
    void blockBreakOutsideTheHigherLevelBorderIsRefused() throws CommandSyntaxException {
        startChallenge("higher_level_bigger_border");
        BlockPos inside = player.blockPosition();
        assertTrue(PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(
                player.level(), player, inside, player.level().getBlockState(inside), null));
        // Five blocks east already lies outside the border at the start of the run, so the BEFORE
        // event returns false.
        BlockPos outside = inside.offset(5, 0, 0);
        assertFalse(PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(
                player.level(), player, outside, player.level().getBlockState(outside), null));
    }

    @Test
    void serverStartLoadsTheSavedStateAndStoppingSavesIt() throws Exception {
        startChallenge("no_jumping");
        Path state = server.getWorldPath(LevelResource.ROOT).resolve("data/challenge-library-state.json");
        // Deleting the saved file first proves that the stopping event writes it again.
        Files.delete(state);
        ChallengeSessionManager.Session before = session();
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        assertTrue(Files.exists(state));
        // Stopping also discards the session, so the next lookup returns a new object.
        assertNotSame(before, session());

        // A new server over the same world folder must restore the selection and the started flag
        // when SERVER_STARTED fires.
        IntegratedServer restarted = new IntegratedServer(server.getWorldPath(LevelResource.ROOT));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(restarted);
        assertEquals(EnumSet.of(NO_JUMPING), ChallengeSessionManager.get(restarted).getSelectedChallenges());
        assertTrue(ChallengeSessionManager.get(restarted).isStarted());
    }

    @Test
    void joinTellsThePlayerWhatIsSelected() throws CommandSyntaxException {
        // Joining with nothing selected prints the hint, and the first payload Alex received is
        // the challenge state.
        assertTrue(texts(player.chat).contains("No challenge is selected. Choose one in the menu (O) or with /challenge select."));
        assertInstanceOf(ChallengeStatePayload.class, player.receivedPayloads.get(0));
        startChallenge("no_jumping");
        // A player who joins after the start is told which challenge is active.
        ServerPlayer late = TestGame.join(server, "Steve");
        assertTrue(texts(late.chat).stream().anyMatch(line -> line.startsWith("Active challenge: No Jumping")));
    }

    @Test
    void deathAndRespawnReachTheSessionAndSharedDeathKillsTheOthers() throws CommandSyntaxException {
        ServerPlayer steve = TestGame.join(server, "Steve");
        startChallenge("no_jumping");
        // With shared death off, Alex dying must leave Steve alive.
        ChallengeLibraryConfig.setSharedDeathEnabled(false);
        player.kill(player.level());
        assertTrue(steve.isAlive());
        TestGame.tick(server, 3);
        // The respawn restarts the challenge: the start tick becomes the current world time, and
        // the new player object receives a state payload with that tick.
        ServerPlayer respawned = respawn(player, false);
        assertTrue(texts(steve.chat).contains("Alex died. The challenge restarts."));
        long restartTick = server.overworld().getGameTime();
        assertEquals(restartTick, session().getStartWorldTick());
        assertTrue(respawned.receivedPayloads.stream().anyMatch(p -> p instanceof ChallengeStatePayload s && s.startWorldTick() == restartTick));

        ChallengeLibraryConfig.setSharedDeathEnabled(true);
        // With shared death on, Steve's death also kills the respawned Alex and tells them why.
        steve.kill(steve.level());
        assertFalse(respawned.isAlive());
        assertTrue(texts(respawned.chat).contains("Steve died, so everyone dies!"));
    }

    /**
     * Stands in for a respawn: a fresh ServerPlayer replaces the old one in the player list before
     * AFTER_RESPAWN fires, and alive true marks a respawn without death.
     */
    private ServerPlayer respawn(ServerPlayer old, boolean alive) {
        ServerPlayer fresh = new ServerPlayer(server.overworld(), old.getGameProfile());
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        players.set(players.indexOf(old), fresh);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, fresh, alive);
        return fresh;
    }

    @Test
    void ultraHardcoreDeathRespawnsTheSpectatorAtTheDeathSpot() throws CommandSyntaxException {
        startChallenge("ultra_hardcore");
        // Leaving the End through its exit portal respawns a living player: the run goes on.
        player = respawn(player, true);
        assertTrue(session().isStarted());
        assertEquals(GameType.SURVIVAL, player.gameMode());
        // The position is set right before death, so the spectator's x and z can be compared with
        // it after respawning.
        player.setPos(7.5, 0, 3.5);
        player.kill(player.level());
        ServerPlayer respawned = respawn(player, false);
        assertEquals(GameType.SPECTATOR, respawned.gameMode());
        assertEquals(List.of(7.5, 3.5), List.of(respawned.getX(), respawned.getZ()));
    }

    @Test
    void dragonKillInALongEnoughRunSavesABestTimeThatBeatsTheStoredOne() throws CommandSyntaxException {
        // A stored best of 60 seconds. A kill at the very start does not count even after nine
        // more seconds; after a restart, a kill at ten seconds saves 10, which beats 60.
        ChallengeLibraryConfig.setBestTimeSeconds(60);
        startChallenge("no_jumping");
        AdvancementHolder dragon = server.getAdvancements().get(Identifier.parse("minecraft:end/kill_dragon"));
        player.getAdvancements().award(dragon, "killed_dragon");
        TestGame.tick(server, 9 * 20);
        assertEquals(60, ChallengeLibraryConfig.getBestTimeSeconds());
        TestGame.command(player, "challenge restart");
        TestGame.tick(server, 10 * 20);
        assertEquals(60, ChallengeLibraryConfig.getBestTimeSeconds());
        player.getAdvancements().award(dragon, "killed_dragon");
        TestGame.tick(server, 1);
        assertEquals(10, ChallengeLibraryConfig.getBestTimeSeconds());
        assertEquals("New best time saved: 00:00:10", lastChat());
    }

    @Test
    void mobDeathUnderMobDropRandomizerDropsItsMappedItem() throws CommandSyntaxException {
        startChallenge("mob_drop_randomizer");
        List<Item> drops = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Both zombies are the same type, so each must drop exactly one item and the two items
            // must match.
            Mob zombie = EntityTypes.ZOMBIE.create(server.overworld(), EntitySpawnReason.EVENT);
            server.overworld().addFreshEntity(zombie);
            zombie.kill(server.overworld());
        }
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity instanceof ItemEntity item) {
                drops.add(item.getItem().getItem());
            }
        }
        assertEquals(2, drops.size());
        assertEquals(drops.get(0), drops.get(1));
    }
}
