/*
 * Checks the client-side state that the mod's mixins consult, using an integrated server where the
 * player "Alex" joins before each test and disconnects after it. Client flags come from
 * ChallengeClientState, which sync fills directly and which a session started on the server
 * through startOnServer overrides: a running server session wins over a synced state that says
 * nothing has started. Further tests cover the UltraFogCullingState volume, the disabled tool
 * check, the one inventory slot click rules, and the name and texture shuffle in
 * NameTextureShuffleState.
 */
package de.obbenia.challengelibrary.client;

import static de.obbenia.challengelibrary.challenge.ChallengeType.*;
import static org.junit.jupiter.api.Assertions.*;

import de.obbenia.challengelibrary.TestGame;
import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;
import de.obbenia.challengelibrary.challenge.ChallengeType;
import de.obbenia.challengelibrary.challenge.OneInventorySlotChallenge;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MixinLogicTest {
    private IntegratedServer server;
    private ServerPlayer player;

    @BeforeEach
    void enterWorld() {
        server = TestGame.startServer();
        player = TestGame.join(server, "Alex");
        // ChallengeClientState is used statically, so it is reset to keep flags synced by an
        // earlier test from leaking in.
        ChallengeClientState.reset();
    }

    @AfterEach
    void leaveWorld() {
        // TestGame.init returns the client here; disconnecting leaves the world joined in
        // enterWorld.
        TestGame.init().disconnectFromWorld(Component.empty());
    }

    private void startOnServer(ChallengeType... types) {
        ChallengeSessionManager.Session session = ChallengeSessionManager.get(server);
        // EnumSet.of(first, rest) repeats types[0], which the set ignores. At least one type is
        // required, or types[0] throws.
        session.selectChallenges(EnumSet.of(types[0], types));
        session.start();
    }

    private static void sync(boolean started, ChallengeType... types) {
        // Writes the client state with the given started flag and set; the remaining arguments
        // stay the same for every call.
        ChallengeClientState.update(started, EnumSet.of(types[0], types), true, false, 0L, false);
    }

    /**
     * The order is no jumping, ultra fog, then name texture shuffle.
     */
    private static boolean[] clientFlags() {
        return new boolean[] {ChallengeClientState.isNoJumpingActive(), ChallengeClientState.isUltraFogActive(),
                ChallengeClientState.isNameTextureShuffleActive()};
    }

    @Test
    void clientFlagsComeFromSyncedStateOrIntegratedServer() {
        // Flags are true only when the synced state is started and holds the matching challenge.
        // NO_TOOLS alone sets none of them.
        assertArrayEquals(new boolean[] {false, false, false}, clientFlags());
        sync(true, NO_JUMPING, ULTRA_FOG, NAME_TEXTURE_SHUFFLE);
        assertArrayEquals(new boolean[] {true, true, true}, clientFlags());
        sync(false, NO_JUMPING, ULTRA_FOG, NAME_TEXTURE_SHUFFLE);
        assertArrayEquals(new boolean[] {false, false, false}, clientFlags());
        sync(true, NO_TOOLS);
        assertArrayEquals(new boolean[] {false, false, false}, clientFlags());

        // With the session running on the integrated server, the flags stay true even though the
        // synced state says not started with NONE.
        startOnServer(NO_JUMPING, ULTRA_FOG, NAME_TEXTURE_SHUFFLE);
        sync(false, NONE);
        assertArrayEquals(new boolean[] {true, true, true}, clientFlags());
        // One tick places the fog volume around the player: the player's position is inside it and
        // a point 40 blocks along x is outside.
        TestGame.tick(server, 1);
        assertTrue(UltraFogCullingState.isActive());
        assertTrue(UltraFogCullingState.containsPoint(player.getX(), player.getY(), player.getZ()));
        assertFalse(UltraFogCullingState.containsPoint(player.getX() + 40, player.getY(), player.getZ()));
    }

    @Test
    void ultraFogVolumeIsTheFourBlockCellAroundThePlayer() {
        // For a centre at (-1.5, 64.7, 5.0), the asserts pin the bounds. x runs from -4 inclusive
        // to 0 exclusive and z from 4 inclusive to 8 exclusive. y covers 60 and 68.99 but not 69.
        UltraFogCullingState.set(true, -1.5, 64.7, 5.0);
        assertTrue(UltraFogCullingState.containsPoint(-4.0, 60.0, 4.0));
        assertTrue(UltraFogCullingState.containsPoint(-0.01, 68.99, 7.99));
        assertFalse(UltraFogCullingState.containsPoint(0.0, 64.0, 5.0));
        assertFalse(UltraFogCullingState.containsPoint(-2.0, 69.0, 5.0));
        assertFalse(UltraFogCullingState.containsPoint(-2.0, 64.0, 3.99));
        // A box that overlaps the volume counts, but one whose maximum x is exactly -4.0 only
        // touches the lower x bound and does not.
        assertTrue(UltraFogCullingState.intersectsBox(-10, 0, -10, -3.5, 61, 4.5));
        assertFalse(UltraFogCullingState.intersectsBox(-10, 0, -10, -4.0, 100, 100));
        assertFalse(UltraFogCullingState.intersectsBox(100, 60, 4, 101, 61, 5));

        // When inactive, every point and box counts as inside, so nothing is culled.
        UltraFogCullingState.set(false, -1.5, 64.7, 5.0);
        assertTrue(UltraFogCullingState.containsPoint(100, 0, 100));
        assertTrue(UltraFogCullingState.intersectsBox(100, 60, 4, 101, 61, 5));
    }

    @Test
    void classMatchedToolsAreDisabledButNotAnEmptyStack() {
        // Shears count as a disabled tool, but the empty stack does not.
        assertTrue(ChallengeSessionManager.isDisabledToolItem(new ItemStack(Items.SHEARS)));
        assertFalse(ChallengeSessionManager.isDisabledToolItem(ItemStack.EMPTY));
    }

    @Test
    void lockedSlotsRefuseClicksAndSlotZeroStaysFree() {
        startOnServer(ONE_INVENTORY_SLOT);
        assertTrue(ChallengeSessionManager.isOneInventorySlotRunning(server));
        Inventory inventory = player.getInventory();
        inventory.setItem(0, new ItemStack(Items.DIRT));
        // Slot 0 is the free slot: a plain pickup there is allowed, but a quick move from it and
        // any click on slot 35 are blocked.
        assertFalse(OneInventorySlotChallenge.shouldBlockContainerClick(player, 0, ContainerInput.PICKUP, 0));
        assertTrue(OneInventorySlotChallenge.shouldBlockContainerClick(player, 0, ContainerInput.QUICK_MOVE, 0));
        assertTrue(OneInventorySlotChallenge.shouldBlockContainerClick(player, 35, ContainerInput.PICKUP, 0));
        // A locked slot stays blocked while it holds an item.
        inventory.setItem(1, new ItemStack(Items.DIRT));
        assertTrue(OneInventorySlotChallenge.shouldBlockContainerClick(player, 1, ContainerInput.PICKUP, 0));
        // A swap on slot 0 with 3 as the last argument is blocked, whether or not inventory slot 3
        // is empty.
        assertTrue(OneInventorySlotChallenge.shouldBlockContainerClick(player, 0, ContainerInput.SWAP, 3));
        inventory.setItem(3, ItemStack.EMPTY);
        assertTrue(OneInventorySlotChallenge.shouldBlockContainerClick(player, 0, ContainerInput.SWAP, 3));
        // While the cursor carries the stack from inventory slot 2, even a pickup on slot 0 is
        // blocked.
        player.containerMenu.setCarried(inventory.getItem(2));
        assertTrue(OneInventorySlotChallenge.shouldBlockContainerClick(player, 0, ContainerInput.PICKUP, 0));
    }

    @Test
    void shuffleIsStableDerangedAndSparesNamedStacksAndMarkers() {
        ItemStack stick = new ItemStack(Items.STICK, 3);
        // Before any sync the shuffle is off, and remapStack returns the very same stack.
        assertSame(stick, NameTextureShuffleState.remapStack(stick));
        sync(true, NAME_TEXTURE_SHUFFLE);
        List<Item> items = BuiltInRegistries.ITEM.stream().filter(item -> item != Items.AIR).toList();
        List<Object> first = mapping(items);
        // After reset, the mapping is built again and must equal the first one, so it does not
        // vary between builds.
        NameTextureShuffleState.reset();
        assertEquals(first, mapping(items));

        // A remapped stack takes the mapped texture item and keeps its count of 3.
        ItemStack remapped = NameTextureShuffleState.remapStack(stick);
        assertEquals(NameTextureShuffleState.mappedTextureItem(Items.STICK), remapped.getItem());
        assertEquals(3, remapped.getCount());

        stick.set(DataComponents.CUSTOM_NAME, Component.literal("Wand"));
        // A custom name is kept as shown instead of being given a shuffled name.
        assertEquals("Wand", NameTextureShuffleState.mappedNameFor(stick).getString());
        // enforce leaves a stack in slot 1 that the shuffle does not touch: remapStack returns it
        // unchanged and its shown name is its own hover name.
        OneInventorySlotChallenge.enforce(player);
        ItemStack marker = player.getInventory().getItem(1);
        assertSame(marker, NameTextureShuffleState.remapStack(marker));
        assertEquals(marker.getHoverName().getString(), NameTextureShuffleState.mappedNameFor(marker).getString());
    }

    /**
     * Builds one list, in registry order, that alternates each item's mapped texture item and
     * mapped name, so comparing two lists checks both at once.
     */
    private static List<Object> mapping(List<Item> items) {
        List<Object> result = new ArrayList<>();
        for (Item item : items) {
            Item texture = NameTextureShuffleState.mappedTextureItem(item);
            ItemStack stack = new ItemStack(item);
            String name = NameTextureShuffleState.mappedNameFor(stack).getString();
            // No item may keep its own texture or its own name; this is the deranged property the
            // test name refers to.
            assertNotSame(item, texture);
            assertNotEquals(item.getName(stack).getString(), name);
            result.add(texture);
            result.add(name);
        }
        return result;
    }
}
