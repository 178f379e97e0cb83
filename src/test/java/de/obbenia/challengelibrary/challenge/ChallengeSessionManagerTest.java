/*
 * Drives ChallengeSessionManager and its Session directly on a fresh integrated server with the
 * player Alex, covering both the run lifecycle and the effect of each challenge type. Tests pick a
 * type with select(), or select and start it with run(), then advance the world with TestGame.tick
 * and check the player, the world and the payloads sent. Because the world is ticked five times
 * during setup, a run started right away has start tick 5. Config is reset before and after each
 * test, since several tests change settings that the session reads.
 */
package de.obbenia.challengelibrary.challenge;

import static de.obbenia.challengelibrary.challenge.ChallengeType.*;
import static org.junit.jupiter.api.Assertions.*;

import de.obbenia.challengelibrary.TestGame;
import de.obbenia.challengelibrary.challenge.ChallengeNetworking.FindItemTargetPayload;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.StreamSupport;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChallengeSessionManagerTest {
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

    /**
     * Replaces the whole selection with this one type, so select(NONE) stops a run and clears it.
     */
    private void select(ChallengeType type) {
        session().selectChallenges(EnumSet.of(type));
    }

    /**
     * Fails the test at once if the start is refused, for example because of a conflict or a
     * selection that is not allowed.
     */
    private void run(ChallengeType type) {
        select(type);
        assertTrue(session().start());
    }

    @Test
    void selectWaitsStartRunsOnceAndStopEndsTheRun() {
        select(NO_JUMPING);
        assertTrue(ChallengeSessionManager.isChallengeWaitingToStart(server));
        assertFalse(session().stop());
        assertFalse(session().resume());
        assertTrue(session().start());
        assertFalse(session().start());
        assertTrue(ChallengeSessionManager.isNoJumpingRunning(server));
        assertEquals(5, session().getStartWorldTick());
        assertTrue(session().stop());
        assertFalse(ChallengeSessionManager.isNoJumpingRunning(server));

        select(NONE);
        assertFalse(ChallengeSessionManager.isChallengeWaitingToStart(server));
        // Because of short-circuiting, later calls only run while earlier ones return false, and
        // the assertion holds only if every call returns false with NONE selected.
        assertFalse(session().start() || session().resume() || session().restart() || session().stop());
    }

    @Test
    void withoutPersistenceTheNextSessionStartsWithNoSelection() {
        run(NO_JUMPING);
        ChallengeLibraryConfig.setPersistDataAcrossRestart(false);
        // With persistence off, stopping the server drops the selection, so the session read
        // afterwards holds only NONE.
        ChallengeSessionManager.onServerStopping(server);
        assertEquals(EnumSet.of(NONE), session().getSelectedChallenges());
    }

    @Test
    void failedUltraHardcoreRunAcceptsOnlyNone() {
        // Starting Ultra Hardcore turns on hardcore in the world data. The player's death ends the
        // run and turns hardcore off again.
        run(ULTRA_HARDCORE);
        assertTrue(server.getWorldData().isHardcore());
        player.kill(player.level());
        assertFalse(session().isStarted());
        assertFalse(server.getWorldData().isHardcore());

        // After a failed run, selecting another challenge leaves NONE and sends the failure
        // message. Only an explicit NONE selection lifts that block.
        select(NO_JUMPING);
        assertEquals(EnumSet.of(NONE), session().getSelectedChallenges());
        assertEquals(Component.translatable("challenge-library.uhc.failed").getString(), lastChat(player));
        select(NONE);
        select(NO_JUMPING);
        assertEquals(EnumSet.of(NO_JUMPING), session().getSelectedChallenges());
    }

    @Test
    void waitingSelectionFreezesWorldAndPlayersUntilStart() {
        // With nothing selected, the freeze leaves the default walking speed of 0.1.
        ChallengeSessionManager.enforcePreStartFreeze(player);
        assertEquals(0.1F, player.getAbilities().getWalkingSpeed());

        select(NO_JUMPING);
        // One tick lets the freeze take effect before the game time is recorded. The three ticks
        // after it must not advance the game time.
        TestGame.tick(server, 1);
        long time = server.overworld().getGameTime();
        TestGame.tick(server, 3);
        assertTrue(server.tickRateManager().isFrozen());
        assertEquals(time, server.overworld().getGameTime());
        assertEquals(0.0F, player.getAbilities().getWalkingSpeed());
        assertTrue(player.hasEffect(MobEffects.MINING_FATIGUE));
        // The player is moved to x=9, and the next frozen tick puts them back to x=0.
        player.setPos(9, 0, 0);
        TestGame.tick(server, 1);
        assertEquals(0.0, player.getX());

        assertTrue(session().start());
        // One tick after the start, the tick freeze, the zero walking speed and mining fatigue are
        // all lifted.
        TestGame.tick(server, 1);
        assertFalse(server.tickRateManager().isFrozen());
        assertEquals(0.1F, player.getAbilities().getWalkingSpeed());
        assertFalse(player.hasEffect(MobEffects.MINING_FATIGUE));
    }

    @Test
    void oneInventorySlotFillsSlotsOneToThirtyFiveWithMarkers() {
        player.getInventory().setItem(0, new ItemStack(Items.DIRT));
        run(ONE_INVENTORY_SLOT);
        // An item placed in slot 7 and hotbar slot 4 being selected after the start show that the
        // tick overwrites slots 1 to 35 with markers and forces the selection back to slot 0. Slot
        // 0 keeps its dirt.
        player.getInventory().setItem(7, new ItemStack(Items.OBSIDIAN));
        player.getInventory().setSelectedSlot(4);
        TestGame.tick(server, 1);
        assertTrue(player.getInventory().getItem(0).is(Items.DIRT));
        for (int slot = 1; slot < 36; slot++) {
            assertTrue(OneInventorySlotChallenge.isLockedSlotMarker(player.getInventory().getItem(slot)), "slot " + slot);
        }
        assertEquals(0, player.getInventory().getSelectedSlot());

        // Clearing the selection empties every marker slot again.
        select(NONE);
        for (int slot = 1; slot < 36; slot++) {
            assertTrue(player.getInventory().getItem(slot).isEmpty(), "slot " + slot);
        }
    }

    @Test
    void dontStopMovingKillsOnlyThePlayerWhoStandsStill() {
        // Shared death is turned off so that only the player who stands still dies, not Steve as
        // well.
        ChallengeLibraryConfig.setSharedDeathEnabled(false);
        ServerPlayer steve = TestGame.join(server, "Steve");
        run(DONT_STOP_MOVING);
        // Alex never moves. Alex is still alive 60 ticks after the start and dead after the 61st,
        // and the death message goes to Steve's chat too.
        walk(steve, 60);
        assertTrue(player.isAlive());
        walk(steve, 1);
        assertFalse(player.isAlive());
        assertTrue(steve.isAlive());
        assertEquals("Alex died: Alex stood still for too long. Challenges: Don't Stop Moving", lastChat(steve));
    }

    private static String lastChat(ServerPlayer player) {
        return player.chat.get(player.chat.size() - 1).getString();
    }

    /**
     * Moves the walker 0.1 blocks along x before every single tick, so each tick sees a change of
     * position.
     */
    private void walk(ServerPlayer walker, int ticks) {
        for (int i = 0; i < ticks; i++) {
            walker.setPos(walker.getX() + 0.1, 0, 0);
            TestGame.tick(server, 1);
        }
    }

    @Test
    void findTheItemTargetsAPlacedBlockMovesOnWhenHeldAndKillsWhenTimeIsUp() {
        // Obsidian at x=45 and dirt at x=-45 are the only placed blocks the target can be chosen
        // from, and the assertions below depend on that.
        server.overworld().setBlockAndUpdate(new BlockPos(45, 0, 0), Blocks.OBSIDIAN.defaultBlockState());
        server.overworld().setBlockAndUpdate(new BlockPos(-45, 0, 0), Blocks.DIRT.defaultBlockState());
        run(FIND_THE_ITEM_OR_DIE);
        TestGame.tick(server, 1);
        Item first = target();
        assertTrue(first == Items.OBSIDIAN || first == Items.DIRT, String.valueOf(first));
        // The item compass must point within 20 blocks of the chosen block horizontally and within
        // 4 vertically.
        assertCompassNear(first == Items.OBSIDIAN ? 45 : -45);

        // Holding the current target makes the next tick switch to the other block and point the
        // compass at it.
        player.getInventory().add(new ItemStack(first));
        TestGame.tick(server, 1);
        Item next = target();
        assertEquals(first == Items.OBSIDIAN ? Items.DIRT : Items.OBSIDIAN, next);
        assertCompassNear(next == Items.OBSIDIAN ? 45 : -45);

        // 10 × 1200 ticks is ten minutes at 20 ticks a second, which matches the default limit of
        // 10 minutes, so the player dies without having found the second item.
        TestGame.tick(server, 10 * 1200);
        assertEquals("Alex died: Alex did not find the item in time. Challenges: Find the Item or Die", lastChat(player));
    }

    /**
     * Uses the last FindItemTargetPayload the player received. An id that does not resolve becomes
     * AIR, so the caller's comparison fails with a message instead of throwing.
     */
    private Item target() {
        FindItemTargetPayload last = null;
        for (Object payload : player.receivedPayloads) {
            if (payload instanceof FindItemTargetPayload p) {
                last = p;
            }
        }
        assertNotNull(last);
        return BuiltInRegistries.ITEM.getOptional(Identifier.parse(last.itemId())).orElse(Items.AIR);
    }

    /**
     * Checks only the first compass among slots 0 to 35 that has a lodestone tracker. If none is
     * found the test fails.
     */
    private void assertCompassNear(int x) {
        for (int slot = 0; slot < 36; slot++) {
            LodestoneTracker tracker = player.getInventory().getItem(slot).get(DataComponents.LODESTONE_TRACKER);
            if (player.getInventory().getItem(slot).is(Items.COMPASS) && tracker != null) {
                BlockPos pos = tracker.target().orElseThrow().pos();
                assertTrue(Math.abs(pos.getX() - x) <= 20 && Math.abs(pos.getZ()) <= 20 && Math.abs(pos.getY()) <= 4, pos.toString());
                return;
            }
        }
        fail("no item compass");
    }

    @Test
    void noToolsClearsAToolFromACraftingResultSlotOnly() {
        run(NO_TOOLS);
        // A separate container stands in for a crafting grid, and its slot 0 is wrapped in a
        // ResultSlot added to the player's open menu.
        Inventory craftingGrid = new Inventory();
        craftingGrid.setItem(0, new ItemStack(Items.DIAMOND_PICKAXE));
        player.containerMenu.slots.add(new ResultSlot(craftingGrid, 0));
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND_PICKAXE));
        TestGame.tick(server, 1);
        // The tick empties the result slot, but the same pickaxe in the player's own inventory
        // stays.
        assertTrue(craftingGrid.getItem(0).isEmpty());
        assertTrue(player.getInventory().getItem(0).is(Items.DIAMOND_PICKAXE));
    }

    @Test
    void blockCooldownRefusesTheSameBlockUntilTheCooldownIsOver() {
        ServerPlayer steve = TestGame.join(server, "Steve");
        run(BLOCK_COOLDOWN);
        // The cooldown is tracked per player and per block. After Alex places stone, only Alex's
        // stone is refused; Alex's dirt and Steve's stone are still allowed.
        assertTrue(session().canPlaceBlock(player, Blocks.STONE));
        session().onBlockPlaced(player, Blocks.STONE, player.blockPosition());
        assertFalse(session().canPlaceBlock(player, Blocks.STONE));
        assertTrue(session().canPlaceBlock(player, Blocks.DIRT));
        assertTrue(session().canPlaceBlock(steve, Blocks.STONE));
        ServerLevel overworld = server.overworld();
        // The game time is set directly rather than ticked. After 1199 ticks 1 tick remains, and
        // at 1200 placing is allowed again, so the cooldown here lasts 1200 ticks.
        overworld.setGameTime(overworld.getGameTime() + 1199);
        assertFalse(session().canPlaceBlock(player, Blocks.STONE));
        assertEquals(1, session().getBlockCooldownRemainingTicks(player, Blocks.STONE));
        overworld.setGameTime(overworld.getGameTime() + 1);
        assertTrue(session().canPlaceBlock(player, Blocks.STONE));
    }

    @Test
    void higherLevelBorderGrowsWithThePlayersLevels() {
        player.setPos(10.5, 0, 10.5);
        ServerPlayer steve = TestGame.join(server, "Steve");
        run(HIGHER_LEVEL_BIGGER_BORDER);
        TestGame.tick(server, 1);
        // The border that is checked belongs to the Nether, although both players stand in the
        // overworld.
        WorldBorder border = server.getLevel(Level.NETHER).getWorldBorder();
        assertEquals(2.0, border.getSize());
        assertEquals(10.0, border.getCenterX());

        player.experienceLevel = 2;
        steve.experienceLevel = 1;
        TestGame.tick(server, 1);
        // With levels 2 and 1 the border is 5 wide and centred on x=10.5. Half of 5 is 2.5, so in
        // x it spans 8.0 to 13.0: the column at x=8 lies inside, while the column at x=13 starts
        // on the edge and counts as outside.
        assertEquals(5.0, border.getSize());
        assertEquals(10.5, border.getCenterX());
        assertTrue(ChallengeSessionManager.canBreakBlockForHigherLevelBorder(server, new BlockPos(8, 0, 12)));
        assertFalse(ChallengeSessionManager.canBreakBlockForHigherLevelBorder(server, new BlockPos(13, 0, 10)));
        assertFalse(ChallengeSessionManager.canBreakBlockForHigherLevelBorder(server, new BlockPos(10, 0, 7)));

        select(NONE);
        // Once no challenge is running, blocks can be broken at any position, even far outside the
        // border.
        assertTrue(ChallengeSessionManager.canBreakBlockForHigherLevelBorder(server, new BlockPos(500, 0, 500)));
    }

    @Test
    void changingGravityTogglesLevitationAtItsInterval() {
        // 10 seconds is 200 ticks. There is no levitation after 200 ticks, it is on after tick
        // 201, and it is off again 200 ticks later.
        ChallengeLibraryConfig.setChangingGravitySeconds(10);
        run(CHANGING_GRAVITY);
        TestGame.tick(server, 200);
        assertFalse(player.hasEffect(MobEffects.LEVITATION));
        TestGame.tick(server, 1);
        assertTrue(player.hasEffect(MobEffects.LEVITATION));
        TestGame.tick(server, 200);
        assertFalse(player.hasEffect(MobEffects.LEVITATION));
    }

    @Test
    void newChunkRandomMobSpawnsAMobAndHoldsThePlayerInItsChunk() {
        ServerLevel level = server.overworld();
        // A 16 × 16 stone floor under chunk (0, 0) gives the spawned mob ground to stand on.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                level.setBlockAndUpdate(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState());
            }
        }
        player.setPos(8, 0, 8);
        run(NEW_CHUNK_RANDOM_MOB);
        TestGame.tick(server, 1);
        List<Mob> mobs = chunkMobs(level);
        assertEquals(1, mobs.size());
        assertEquals(0, mobs.get(0).chunkPosition().x());
        assertEquals(0, mobs.get(0).chunkPosition().z());

        // x=40 is in chunk 2. One tick later the player is back in chunk 0, and no second tagged
        // mob has appeared.
        player.setPos(40, 0, 8);
        TestGame.tick(server, 1);
        assertEquals(0, player.chunkPosition().x());
        assertEquals(1, chunkMobs(level).size());
    }

    /**
     * Counts only mobs carrying the tag that marks the chunk's target mob, so other entities in
     * the level are ignored.
     */
    private static List<Mob> chunkMobs(ServerLevel level) {
        return StreamSupport.stream(level.getAllEntities().spliterator(), false)
                .filter(e -> e instanceof Mob && e.entityTags().contains("challenge_library_chunk_target_mob"))
                .map(e -> (Mob) e).toList();
    }

    @Test
    void netherStartSendsAnOverworldPlayerToTheNether() {
        run(NETHER_START);
        // Five ticks are allowed for the move. The player must end up in the Nether standing on
        // obsidian.
        TestGame.tick(server, 5);
        assertEquals(Level.NETHER, player.level().dimension());
        assertEquals(Blocks.OBSIDIAN, player.level().getBlockState(player.blockPosition().below()).getBlock());
    }

    @Test
    void blockDropRandomizerMapsABlockToOneItemKeptInTheState() {
        run(BLOCK_DROP_RANDOMIZER);
        List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(Items.DIRT, 2), new ItemStack(Items.FLINT)));
        // The two input stacks are replaced by one stack of a mapped item, with the count 2 taken
        // from the dirt stack.
        session().modifyBlockDrops(server.overworld(), Blocks.DIRT.defaultBlockState(), drops);
        assertEquals(1, drops.size());
        assertEquals(2, drops.get(0).getCount());
        List<ItemStack> again = new ArrayList<>();
        // Even an empty drop list gets the mapped item, and the mapping for dirt stays the same on
        // the second call.
        session().modifyBlockDrops(server.overworld(), Blocks.DIRT.defaultBlockState(), again);
        assertEquals(drops.get(0).getItem(), again.get(0).getItem());

        // The mapping is still the same after the server stops, so it must be kept in the saved
        // state.
        ChallengeSessionManager.onServerStopping(server);
        List<ItemStack> afterRestart = new ArrayList<>();
        session().modifyBlockDrops(server.overworld(), Blocks.DIRT.defaultBlockState(), afterRestart);
        assertEquals(drops.get(0).getItem(), afterRestart.get(0).getItem());

        // After stop, the drops are passed through unchanged.
        assertTrue(session().stop());
        List<ItemStack> plain = new ArrayList<>(List.of(new ItemStack(Items.DIRT)));
        session().modifyBlockDrops(server.overworld(), Blocks.DIRT.defaultBlockState(), plain);
        assertTrue(plain.get(0).is(Items.DIRT));
    }

    @Test
    void serverStartRepairsPlayerDataWithANaNPositionOrMotionOrTooMuchHealthAndLeavesSoundDataAlone() throws Exception {
        // The world folder is created inside the test game folder, holding one broken and one
        // valid player file. Firing SERVER_STARTED for a server on that folder makes the repair
        // run.
        Path world = Files.createTempDirectory(TestGame.GAME_DIR, "world");
        Path dir = Files.createDirectories(world.resolve("playerdata"));
        NbtIo.writeCompressed(playerData(Double.NaN, Double.NaN, 5000.0F), dir.resolve("bad.dat"));
        NbtIo.writeCompressed(playerData(5.0, 0.5, 20.0F), dir.resolve("good.dat"));
        byte[] good = Files.readAllBytes(dir.resolve("good.dat"));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(new IntegratedServer(world));

        CompoundTag bad = NbtIo.readCompressed(dir.resolve("bad.dat"), NbtAccounter.unlimitedHeap());
        // The NaN x becomes 0 while y=70 and z=3 are kept, the NaN motion becomes all zeros and
        // health 5000 is capped at 20. The valid file must remain identical byte for byte.
        assertEquals(List.of(DoubleTag.valueOf(0.0), DoubleTag.valueOf(70.0), DoubleTag.valueOf(3.0)), bad.getList("Pos").orElseThrow());
        assertEquals(List.of(DoubleTag.valueOf(0.0), DoubleTag.valueOf(0.0), DoubleTag.valueOf(0.0)), bad.getList("Motion").orElseThrow());
        assertEquals(20.0F, bad.getFloatOr("Health", 0.0F));
        assertArrayEquals(good, Files.readAllBytes(dir.resolve("good.dat")));
    }

    /**
     * Builds a minimal player record with the four keys the repair looks at or must keep: Health,
     * Pos, Motion and Rotation.
     */
    private static CompoundTag playerData(double x, double motionX, float health) {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Health", health);
        tag.put("Pos", list(DoubleTag.valueOf(x), DoubleTag.valueOf(70.0), DoubleTag.valueOf(3.0)));
        tag.put("Motion", list(DoubleTag.valueOf(motionX), DoubleTag.valueOf(0.0), DoubleTag.valueOf(0.0)));
        tag.put("Rotation", list(FloatTag.valueOf(90.0F), FloatTag.valueOf(10.0F)));
        return tag;
    }

    private static ListTag list(Tag... tags) {
        ListTag list = new ListTag();
        list.addAll(List.of(tags));
        return list;
    }
}
