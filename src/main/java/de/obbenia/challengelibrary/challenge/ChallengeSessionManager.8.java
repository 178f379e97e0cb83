package de.obbenia.challengelibrary.challenge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.obbenia.challengelibrary.ChallengeLibraryMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public final class ChallengeSessionManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The single-select field and the multi-select list are both written. Load prefers the list
     * and reads the single field only when the list is absent. The target position is stored as
     * three ints plus a flag, because 0,0,0 is a valid position and cannot mean "unset".
     */
    private record StoredState(
            String selectedChallenge,
            List<String> selectedChallenges,
            boolean started,
            boolean uhcFailed,
            long startWorldTick,
            Map<String, String> blockDropMap,
            Map<String, String> mobDropMap,
            String currentFindItemTarget,
            long findItemRoundStartTick,
            List<String> recentFindItemTargets,
            List<Long> visitedChunks,
            ActiveChunkMobChallenge activeChunkMobChallenge,
            double higherLevelBorderCenterX,
            double higherLevelBorderCenterZ,
            boolean higherLevelBorderCenterInitialized,
            boolean randomChallengesActive,
            long randomModeNextSwitchTick,
            List<String> escapedNetherPlayers,
            int findItemTargetX,
            int findItemTargetY,
            int findItemTargetZ,
            boolean findItemTargetPosSet,
            String findItemTargetSource,
            String findItemTargetEntityId,
            String findItemTargetDimension) {
    }

    public enum SourceType {
        BLOCK,
        CONTAINER,
        MOB,
        ITEM_ENTITY
    }

    public static final class Session {
        private final MinecraftServer server;

        private final Path statePath;
        private final Set<Long> visitedChunks = new HashSet<>();
        private final Deque<EntityType<?>> randomChunkMobBag = new ArrayDeque<>();
        private ActiveChunkMobChallenge activeChunkMobChallenge;
        private final Map<UUID, Long> lastChunkLockHintTick = new HashMap<>();
        private final Map<UUID, Long> lastCannotLeaveHintTick = new HashMap<>();
        private final Map<UUID, Long> cannotLeaveHintVisibleUntilTick = new HashMap<>();
        /**
         * AIR means no find-item target is set.
         */
        private Item currentFindItemTarget = Items.AIR;
        private BlockPos findItemTargetPos = null;
        private SourceType findItemTargetSource = null;
        private UUID findItemTargetEntityId = null;
        private ResourceKey<Level> findItemTargetDimension = null;
        private boolean randomFindItemRoundCompleted;
        private long findItemRoundStartTick;
        private final Map<String, String> blockDropMap = new HashMap<>();
        private final Map<String, String> mobDropMap = new HashMap<>();
        private final Deque<Item> recentFindItemTargets = new ArrayDeque<>();
        /**
         * The interval is read from config only once, when the session is created. Later config
         * changes do not affect a running session.
         */
        private long changingGravityIntervalTicks = secondsToTicks(ChallengeLibraryConfig.getChangingGravitySeconds());
        private boolean changingGravityLowGravity;
        private long changingGravityNextToggleTick;
        private final Map<UUID, Long> pendingNetherTeleportAtTick = new HashMap<>();
        private final Set<UUID> escapedNetherPlayers = new HashSet<>();
        private double higherLevelBorderCenterX;
        private double higherLevelBorderCenterZ;
        private boolean higherLevelBorderCenterInitialized;

        private Set<ChallengeType> selectedChallenges = EnumSet.of(ChallengeType.NONE);
        private boolean started;
        private boolean uhcFailed;
        private long startWorldTick;
        /**
         * -1 means no random-mode switch is scheduled. The warning tick uses the same sentinel, so
         * a warning is never matched against a missing switch.
         */
        private long randomModeNextSwitchTick = -1L;
        private long randomModeWarningAnnouncedForSwitchTick = -1L;
        private boolean randomChallengesActive;

        private void enforceChangingGravityChallenge() {
            long worldTick = server.overworld().getGameTime();
            // A next-toggle tick of 0 or less means the cycle has not started. The first call
            // always begins in normal gravity. For example, at tick 1000 with a 600-tick interval,
            // the first toggle is due at 1600.
            if (changingGravityNextToggleTick <= 0L) {
                changingGravityLowGravity = false;
                changingGravityNextToggleTick = worldTick + changingGravityIntervalTicks;
                if (ChallengeLibraryConfig.isShowExtraInfoMessages()) {
                    broadcast(Component.translatable("challenge-library.changing_gravity.state.normal")
                            .withStyle(ChallengeType.CHANGING_GRAVITY.color()));
                }
            } else if (worldTick >= changingGravityNextToggleTick) {
                changingGravityLowGravity = !changingGravityLowGravity;
                changingGravityNextToggleTick = worldTick + changingGravityIntervalTicks;
                Component message = changingGravityLowGravity
                        ? Component.translatable("challenge-library.changing_gravity.state.up")
                        : Component.translatable("challenge-library.changing_gravity.state.normal");
                if (ChallengeLibraryConfig.isShowExtraInfoMessages()) {
                    broadcast(message.copy().withStyle(ChallengeType.CHANGING_GRAVITY.color()));
                }
            }

            if (changingGravityLowGravity) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    // Players whose eyes are under water or lava lose levitation. Players only
                    // partly in liquid keep it and also get the upward push below.
                    boolean eyesInFluid = player.isEyeInFluid(FluidTags.WATER) || player.isEyeInFluid(FluidTags.LAVA);
                    if (!eyesInFluid) {
                        // The 40-tick effect is reapplied on every call while low gravity lasts.
                        // It is ambient, with no particles and no icon. Switching back to normal
                        // removes it explicitly below, rather than waiting for it to run out.
                        player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 40, 0, true, false, false));
                        // Apply direct upward velocity so players in liquid also rise naturally.
                        if (player.isInWater() || player.isInLava()) {
                            Vec3 delta = player.getDeltaMovement();
                            player.setDeltaMovement(delta.x, Math.max(delta.y, 0.15), delta.z);
                            // Marks the changed velocity so the server sends it to the client.
                            // Without this, the client would not see the push.
                            player.hurtMarked = true;
                        }
                    } else {
                        player.removeEffect(MobEffects.LEVITATION);
                    }
                }
            } else {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    player.removeEffect(MobEffects.LEVITATION);
                }
            }
        }

        private Component currentFindItemName() {
            return new ItemStack(currentFindItemTarget).getHoverName();
        }

        /**
         * Tagged mobs are discarded before the active challenge is cleared. This leaves no live
         * target mob without a challenge tracking it.
         */
        private void clearNewChunkRandomMobState() {
            discardTrackedChunkMobs();
            visitedChunks.clear();
            randomChunkMobBag.clear();
            activeChunkMobChallenge = null;
            lastChunkLockHintTick.clear();
            lastCannotLeaveHintTick.clear();
            cannotLeaveHintVisibleUntilTick.clear();
        }

        private void clearFindItemOrDieState() {
            currentFindItemTarget = Items.AIR;
            findItemRoundStartTick = 0L;
            randomFindItemRoundCompleted = false;
            clearFindItemTargetHud();
        }

        private void clearFindItemTargetHud() {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                ChallengeNetworking.sendFindItemTarget(player, Items.AIR);
            }
        }

        /**
         * AIR means no target. Clients are sent AIR so their HUD clears.
         */
        private void broadcastFindItemTargetHud() {
            if (currentFindItemTarget == Items.AIR) {
                clearFindItemTargetHud();
                return;
            }

            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                ChallengeNetworking.sendFindItemTarget(player, currentFindItemTarget);
            }
        }

        /**
         * A player joining while the challenge is inactive, or while there is no target, is sent
         * AIR. This clears any HUD left from an earlier round.
         */
        private void syncFindItemHud(ServerPlayer player) {
            if (started
                    && selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)
                    && currentFindItemTarget != Items.AIR) {
                ChallengeNetworking.sendFindItemTarget(player, currentFindItemTarget);
                return;
            }

            ChallengeNetworking.sendFindItemTarget(player, Items.AIR);
        }

        private void discardTrackedChunkMobs() {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    // Tagged mobs are found only among entities currently loaded in each level.
                    if (entity instanceof Mob mob && mob.entityTags().contains("challenge_library_chunk_target_mob")) {
                        mob.discard();
                    }
                }
            }
        }

        /**
         * Keeps only the mob whose runtime entity id matches the active chunk-mob challenge. Every
         * other tagged mob in a loaded level is discarded. When no challenge is active, all tagged
         * mobs go.
         */
        private void cleanupOrphanedChunkMobs() {
            Set<Integer> activeMobIds = new HashSet<>();
            if (activeChunkMobChallenge != null) {
                activeMobIds.add(activeChunkMobChallenge.mobEntityId());
            }

            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (entity instanceof Mob mob
                            && (mob.entityTags().contains("challenge_library_chunk_target_mob"))
                            && !activeMobIds.contains(mob.getId())) {
                        mob.discard();
                    }
                }
            }
        }

        private void loadInternal() {
            // With no state file, or with persistence disabled, the selection and random-mode flag
            // come from config and the session starts stopped.
            if (!Files.exists(statePath) || !ChallengeLibraryConfig.isPersistDataAcrossRestart()) {
                selectedChallenges.clear();
                selectedChallenges.addAll(ChallengeLibraryConfig.getSelectedChallenges());
                started = false;
                randomChallengesActive = ChallengeLibraryConfig.isRandomChallengesActive();
                randomModeNextSwitchTick = -1L;
                randomModeWarningAnnouncedForSwitchTick = -1L;
                return;
            }

            try (Reader reader = Files.newBufferedReader(statePath, StandardCharsets.UTF_8)) {
                StoredState storedState = GSON.fromJson(reader, StoredState.class);
                // Gson returns null for an empty document. The state then falls back to NONE and
                // is written back at once, which replaces the empty file.
                if (storedState == null) {
                    selectedChallenges.clear();
                    selectedChallenges.add(ChallengeType.NONE);
                    started = false;
                    randomChallengesActive = false;
                    randomModeNextSwitchTick = -1L;
                    randomModeWarningAnnouncedForSwitchTick = -1L;
                    startWorldTick = 0L;
                    save();
                    return;
                }
                selectedChallenges.clear();
                // Prefer the multi-select field; fall back to the single-select field
                if (storedState.selectedChallenges() != null) {
                    for (String id : storedState.selectedChallenges()) {
                        // Unknown ids are dropped rather than failing the whole load.
                        ChallengeType t = ChallengeType.fromId(id);
                        if (t != null) {
                            selectedChallenges.add(t);
                        }
                    }
                } else if (storedState.selectedChallenge() != null) {
                    ChallengeType t = ChallengeType.fromId(storedState.selectedChallenge());
                    if (t != null) {
                        selectedChallenges.add(t);
                    }
                }
                // The selection is never left empty. NONE fills in when every stored id was
                // unknown.
                if (selectedChallenges.isEmpty()) {
                    selectedChallenges.add(ChallengeType.NONE);
                }
                started = storedState.started();
                uhcFailed = storedState.uhcFailed();
                startWorldTick = storedState.startWorldTick();

                blockDropMap.clear();
                if (storedState.blockDropMap() != null) {
                    blockDropMap.putAll(storedState.blockDropMap());
                }

                mobDropMap.clear();
                if (storedState.mobDropMap() != null) {
                    mobDropMap.putAll(storedState.mobDropMap());
                }

                currentFindItemTarget = Items.AIR;
                if (storedState.currentFindItemTarget() != null) {
                    currentFindItemTarget = BuiltInRegistries.ITEM.getOptional(Identifier.parse(storedState.currentFindItemTarget()))
                            .orElse(Items.AIR);
                }
                findItemRoundStartTick = storedState.findItemRoundStartTick();

                recentFindItemTargets.clear();
                if (storedState.recentFindItemTargets() != null) {
                    for (String id : storedState.recentFindItemTargets()) {
                        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).orElse(Items.AIR);
                        // Unknown ids resolve to AIR and are skipped, so the recent list holds
                        // only real items.
                        if (item != Items.AIR) {
                            recentFindItemTargets.add(item);
                        }
                    }
                }

                visitedChunks.clear();
                if (storedState.visitedChunks() != null) {
                    visitedChunks.addAll(storedState.visitedChunks());
                }

                activeChunkMobChallenge = storedState.activeChunkMobChallenge();
                higherLevelBorderCenterX = storedState.higherLevelBorderCenterX();
                higherLevelBorderCenterZ = storedState.higherLevelBorderCenterZ();
                higherLevelBorderCenterInitialized = storedState.higherLevelBorderCenterInitialized();
                boolean loadedRandomActive = storedState.randomChallengesActive();
                // The pending-switch check uses > 0, because -1 marks "no switch scheduled". Both
                // conditions must hold, so a non-NONE selection with a timer is not forced into
                // Random Mode.
                if (!loadedRandomActive && storedState.randomModeNextSwitchTick() > 0L
                        && selectedChallenges.contains(ChallengeType.NONE)) {
                    // NONE with a pending switch timer counts as active Random Mode.
                    loadedRandomActive = true;
                }
                randomChallengesActive = loadedRandomActive;
                randomModeNextSwitchTick = storedState.randomModeNextSwitchTick();
                // The warning marker is not persisted. A pending switch can therefore be announced
                // again after a load.
                randomModeWarningAnnouncedForSwitchTick = -1L;

                escapedNetherPlayers.clear();
                if (storedState.escapedNetherPlayers() != null) {
                    for (String uuidStr : storedState.escapedNetherPlayers()) {
                        // Malformed UUIDs are skipped one by one, and the remaining entries still
                        // load.
                        try {
                            escapedNetherPlayers.add(UUID.fromString(uuidStr));
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Restore find-item target position
                if (storedState.findItemTargetPosSet()) {
                    findItemTargetPos = new BlockPos(
                            storedState.findItemTargetX(),
                            storedState.findItemTargetY(),
                            storedState.findItemTargetZ()
                    );
                } else {
                    findItemTargetPos = null;
                }
                if (storedState.findItemTargetSource() != null) {
                    try {
                        // An unrecognised source name leaves the source unset instead of aborting
                        // the load.
                        findItemTargetSource = SourceType.valueOf(storedState.findItemTargetSource());
                    } catch (Exception ignored) {
                        findItemTargetSource = null;
                    }
                } else {
                    findItemTargetSource = null;
                }
                if (storedState.findItemTargetEntityId() != null) {
                    try {
                        findItemTargetEntityId = UUID.fromString(storedState.findItemTargetEntityId());
                    } catch (Exception ignored) {
                        findItemTargetEntityId = null;
                    }
                } else {
                    findItemTargetEntityId = null;
                }
                if (storedState.findItemTargetDimension() != null) {
                    try {
                        findItemTargetDimension = ResourceKey.create(
                                Registries.DIMENSION,
                                Identifier.parse(storedState.findItemTargetDimension())
                        );
                    } catch (Exception ignored) {
                        findItemTargetDimension = null;
                    }
                } else {
                    findItemTargetDimension = null;
                }
            } catch (IOException | JsonSyntaxException exception) {
                ChallengeLibraryMod.LOGGER.warn("Could not load challenge state, resetting.", exception);
                selectedChallenges.clear();
                selectedChallenges.add(ChallengeType.NONE);
                started = false;
                randomChallengesActive = false;
                randomModeNextSwitchTick = -1L;
                randomModeWarningAnnouncedForSwitchTick = -1L;
                startWorldTick = 0L;
                save();
            }
        }

        /**
         * Returns the first non-NONE type in ChallengeType declaration order, since EnumSet
         * iterates that way. It returns NONE when nothing else is selected.
         */
        private Component currentRandomChallengeName() {
            ChallengeType current = selectedChallenges.stream()
                    .filter(type -> type != ChallengeType.NONE)
                    .findFirst()
                    .orElse(ChallengeType.NONE);
            return current.displayNameComponent();
        }

        /**
         * Does nothing when persistence is off, so any file already on disk is left as it was.
         */
        public void save() {
            if (!ChallengeLibraryConfig.isPersistDataAcrossRestart()) {
                return;
            }

            try {
                Files.createDirectories(statePath.getParent());
                // Opening the writer truncates the existing file. A write that fails partway
                // leaves invalid JSON, which the next load treats as a syntax error and resets.
                try (Writer writer = Files.newBufferedWriter(statePath, StandardCharsets.UTF_8)) {
                    List<String> recentItems = recentFindItemTargets.stream()
                            .map(item -> BuiltInRegistries.ITEM.getKey(item).toString())
                            .toList();
                    // With no target this writes AIR's key, and load maps it back to AIR.
                    String findItemTargetId = BuiltInRegistries.ITEM.getKey(currentFindItemTarget).toString();
                    boolean posSet = findItemTargetPos != null;
                    int tpx = posSet ? findItemTargetPos.getX() : 0;
                    int tpy = posSet ? findItemTargetPos.getY() : 0;
                    int tpz = posSet ? findItemTargetPos.getZ() : 0;
                    String targetSource = findItemTargetSource != null ? findItemTargetSource.name() : null;
                    String targetEntityId = findItemTargetEntityId != null ? findItemTargetEntityId.toString() : null;
                    String targetDim = dimensionKeyToString(findItemTargetDimension);
                    StoredState storedState = new StoredState(
                            selectedChallenges.stream().findFirst().orElse(ChallengeType.NONE).id(),
                            selectedChallenges.stream().map(ChallengeType::id).toList(),
                            started,
                            uhcFailed,
                            startWorldTick,
                            blockDropMap,
                            mobDropMap,
                            findItemTargetId,
                            findItemRoundStartTick,
                            recentItems,
                            new ArrayList<>(visitedChunks),
                            activeChunkMobChallenge,
                            higherLevelBorderCenterX,
                            higherLevelBorderCenterZ,
                            higherLevelBorderCenterInitialized,
                            randomChallengesActive,
                            randomModeNextSwitchTick,
                            escapedNetherPlayers.stream().map(UUID::toString).toList(),
                            tpx, tpy, tpz, posSet,
                            targetSource, targetEntityId, targetDim
                    );
                    GSON.toJson(storedState, writer);
                }
            } catch (IOException exception) {
                ChallengeLibraryMod.LOGGER.error("Could not save challenge state: {}", statePath, exception);
            }
        }

        private void onServerStoppingInternal() {
            // Only Random Mode sessions are marked as not started when the server stops. Other
            // started sessions keep running across a restart.
            if (randomChallengesActive && started) {
                started = false;
            }
        }

        private void teleportToNether(ServerPlayer player) {
            UUID playerId = player.getUUID();
            // A player who is already pending is skipped. This stops the titles being resent and
            // the due tick being pushed back on repeated calls.
            if (pendingNetherTeleportAtTick.containsKey(playerId)) {
                return;
            }
            // Send title to the joining player before they enter the nether
            player.connection.send(new ClientboundSetTitlesAnimationPacket(0, 8, 2));
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("challenge-library.nether_start.teleporting.title")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
            ));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("challenge-library.nether_start.teleporting.subtitle")
                            .withStyle(ChatFormatting.GRAY)
            ));
            long now = server.overworld().getGameTime();
            // The due tick comes from the overworld clock. For example, at game time 1000 the
            // entry is 1005.
            pendingNetherTeleportAtTick.put(playerId, now + 5L);
        }

        private void doTeleportToNetherNow(ServerPlayer player) {
            ServerLevel nether = server.getLevel(Level.NETHER);
            // Without a nether level the player stays put. No pending entry is touched here.
            if (nether == null) {
                return;
            }
            // Combo mode: Higher Level Bigger Border + Nether Start → spawn around the shared border center
            boolean netherBorderMode = selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)
                    && selectedChallenges.contains(ChallengeType.NETHER_START);

            // Find any other player already in the nether to spawn near
            BlockPos netherAnchor = findNetherSpawnAnchor(player);
            BlockPos spawnPos;
            // Spawn priority: near another player already in the nether, then the shared border
            // center in combo mode, then a freshly generated spawn.
            if (netherAnchor != null) {
                spawnPos = findSafeNetherSpawnNear(nether, netherAnchor.getX(), netherAnchor.getZ());
            } else if (netherBorderMode && higherLevelBorderCenterInitialized) {
                spawnPos = findSafeNetherSpawnNear(nether, Mth.floor(higherLevelBorderCenterX), Mth.floor(higherLevelBorderCenterZ));
            } else {
                spawnPos = generateSafeNetherSpawn(nether);
                // In combo mode, the first nether spawn becomes the border center. It is saved
                // immediately, so players who join later and a restart all use the same center.
                if (netherBorderMode && !higherLevelBorderCenterInitialized) {
                    higherLevelBorderCenterX = spawnPos.getX();
                    higherLevelBorderCenterZ = spawnPos.getZ();
                    higherLevelBorderCenterInitialized = true;
                    save();
                }
            }
            player.teleport(new TeleportTransition(nether,
                    Vec3.atBottomCenterOf(spawnPos),
                    Vec3.ZERO,
                    0.0f,
                    0.0f,
                    TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET)));
            grantTeleportGrace(player, 160L, 40L);
            player.connection.send(new ClientboundClearTitlesPacket(false));
        }

        /**
         * Finds the block position of another nether player to use as a spawn anchor.
         * Returns null if no other player is currently in the nether.
         */
        private BlockPos findNetherSpawnAnchor(ServerPlayer joiningPlayer) {
            // Returns the first other nether player in player-list order. Removed players are
            // ignored.
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other == joiningPlayer || other.isRemoved()) {
                    continue;
                }
                if (other.level().dimension() == Level.NETHER) {
                    return other.blockPosition();
                }
            }
            return null;
        }

        /**
         * Finds a safe nether spawn near the given x/z, scanning upward along a ring of offsets.
         * Falls back to generateSafeNetherSpawn if no safe spot is found nearby.
         */
        private BlockPos findSafeNetherSpawnNear(ServerLevel nether, int centerX, int centerZ) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Search a small ring around the anchor: offsets 0,2,-2,4,-4,6,-6,8,-8,10,-10
            int[] ring = {0, 2, -2, 4, -4, 6, -6, 8, -8, 10, -10};
            for (int dx : ring) {
                for (int dz : ring) {
                    int x = centerX + dx;
                    int z = centerZ + dz;
                    for (int y = 32; y < 100; y++) {
                        pos.set(x, y, z);
                        // The fluid check on the floor block rejects lava or water surfaces that
                        // are not air.
                        if (nether.getBlockState(pos).isAir()
                                && nether.getBlockState(pos.above()).isAir()
                                && !nether.getBlockState(pos.below()).isAir()
                                && nether.getFluidState(pos.below()).isEmpty()) {
                            // The mutable position is reused on every iteration, so an immutable
                            // copy must be returned.
                            return pos.immutable();
                        }
                    }
                }
            }
            // Fallback: general safe spawn in the nether
            return generateSafeNetherSpawn(nether);
        }

        /**
         * Does nothing when there is no anchor player or no safe position. The player keeps their
         * current facing.
         */
        private void spawnNearAnotherPlayer(ServerPlayer player) {
            if (player == null || player.isRemoved()) {
                return;
            }

            ServerPlayer anchor = findSpawnAnchorPlayer(player);
            if (anchor == null) {
                return;
            }

            ServerLevel targetLevel = anchor.level();
            BlockPos targetPos = findSafeSpawnNearAnchor(targetLevel, anchor.blockPosition());
            if (targetPos == null) {
                return;
            }

            player.teleport(new TeleportTransition(
                    targetLevel,
                    Vec3.atBottomCenterOf(targetPos),
                    Vec3.ZERO,
                    player.getYRot(),
                    player.getXRot(),
                    TeleportTransition.DO_NOTHING
            ));
            grantTeleportGrace(player, 160L, 40L);
        }

    }
}
