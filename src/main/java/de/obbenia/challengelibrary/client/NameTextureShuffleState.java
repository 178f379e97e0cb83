/*
 * Swaps each item's drawn texture and shown name for those of other items while the name/texture
 * shuffle challenge is active on the client. Two lookup tables, each a shuffle of all non-air
 * registry items, are built lazily by ensureMapping from a seed tied to the current world or
 * server. reset empties them so the next lookup rebuilds them. remapStack (texture) and
 * mappedNameFor (name) apply the tables only while the challenge is active and skip locked-slot
 * markers, while mappedTextureItem looks up the texture table unconditionally.
 */
package de.obbenia.challengelibrary.client;

import de.obbenia.challengelibrary.challenge.OneInventorySlotChallenge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NameTextureShuffleState {
	private static final long BASE_SEED = 5644210210798649932L;
	/**
	 * Built once at class load, so its order is the index space that both shuffled lists and both
	 * maps line up with.
	 */
	private static final List<Item> ITEM_POOL = BuiltInRegistries.ITEM.stream()
		.filter(item -> item != Items.AIR)
		.toList();
	private static final Map<Item, Item> TEXTURE_ITEM_MAP = new IdentityHashMap<>();
	private static final Map<Item, Item> NAME_ITEM_MAP = new IdentityHashMap<>();
	private static boolean initialized = false;

	private NameTextureShuffleState() {
	}

	/**
	 * Returns the very same instance when nothing changes, and otherwise a copy holding the
	 * texture partner with the same count.
	 */
	public static ItemStack remapStack(ItemStack original) {
		if (original == null || original.isEmpty() || !ChallengeClientState.isNameTextureShuffleActive()) {
			return original;
		}
		if (OneInventorySlotChallenge.isLockedSlotMarker(original)) {
			return original;
		}

		Item mapped = mappedTextureItem(original.getItem());
		if (mapped == original.getItem()) {
			return original;
		}

		return original.transmuteCopy(mapped, original.getCount());
	}

	public static Item mappedTextureItem(Item original) {
		if (original == null || original == Items.AIR) {
			return original;
		}
		ensureMapping();
		return TEXTURE_ITEM_MAP.getOrDefault(original, original);
	}

	public static Component mappedNameFor(ItemStack original) {
		if (original == null || original.isEmpty() || !ChallengeClientState.isNameTextureShuffleActive()) {
			return original == null ? Component.empty() : original.getItem().getName(original);
		}
		if (OneInventorySlotChallenge.isLockedSlotMarker(original)) {
			return original.getHoverName();
		}
		// A name the player gave the stack wins over the shuffle.
		if (original.getCustomName() != null) {
			return original.getHoverName();
		}
		ensureMapping();
		Item mappedNameItem = NAME_ITEM_MAP.getOrDefault(original.getItem(), original.getItem());
		ItemStack nameStack = original.transmuteCopy(mappedNameItem, original.getCount());
		return mappedNameItem.getName(nameStack);
	}

	public static synchronized void reset() {
		TEXTURE_ITEM_MAP.clear();
		NAME_ITEM_MAP.clear();
		initialized = false;
	}

	private static synchronized void ensureMapping() {
		// Rebuilds when never built or when either table no longer covers the whole pool, as after
		// reset emptied them.
		if (initialized && TEXTURE_ITEM_MAP.size() == ITEM_POOL.size() && NAME_ITEM_MAP.size() == ITEM_POOL.size()) {
			return;
		}

		TEXTURE_ITEM_MAP.clear();
		NAME_ITEM_MAP.clear();

		long seed = computeSeed();
		// XORing two different constants gives the shuffles separate random streams, so an item's
		// name partner and texture partner are picked independently.
		List<Item> textureShuffled = createDerangement(seed ^ 0x5a5a5a5aL);
		List<Item> nameShuffled = createDerangement(seed ^ 0xa5a5a5a5L);
		for (int i = 0; i < ITEM_POOL.size(); i++) {
			Item key = ITEM_POOL.get(i);
			TEXTURE_ITEM_MAP.put(key, textureShuffled.get(i));
			NAME_ITEM_MAP.put(key, nameShuffled.get(i));
		}
		initialized = true;
	}

	private static List<Item> createDerangement(long seed) {
		List<Item> shuffled = new ArrayList<>(ITEM_POOL);
		Random random = new Random(seed);
		// Reshuffles up to 64 times until no item sits at its own index, so every item maps to a
		// different one.
		for (int attempts = 0; attempts < 64; attempts++) {
			Collections.shuffle(shuffled, random);
			boolean hasFixedPoint = false;
			for (int i = 0; i < ITEM_POOL.size(); i++) {
				if (ITEM_POOL.get(i) == shuffled.get(i)) {
					hasFixedPoint = true;
					break;
				}
			}
			if (!hasFixedPoint) {
				return shuffled;
			}
		}

		// Fallback: rotate the list by one position.
		for (int i = 0; i < shuffled.size() - 1; i++) {
			Collections.swap(shuffled, i, i + 1);
		}
		return shuffled;
	}

	private static long computeSeed() {
		Minecraft minecraft = Minecraft.getInstance();
		long seed = BASE_SEED;
		if (minecraft == null) {
			return seed;
		}

		// Singleplayer mixes in the world seed, so a world keeps its mapping across sessions. On a
		// server the address string's hash goes into both halves, so the same address string gives
		// the same mapping.
		if (minecraft.getSingleplayerServer() != null) {
			seed ^= minecraft.getSingleplayerServer().overworld().getSeed();
		} else {
			ServerData serverData = minecraft.getCurrentServer();
			if (serverData != null && serverData.ip != null) {
				seed ^= ((long) serverData.ip.hashCode() << 32) ^ serverData.ip.hashCode();
			}
		}

		return seed;
	}
}
