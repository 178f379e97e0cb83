package de.obbenia.challengelibrary.challenge;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the challenge run state for one server. Session is the per-server state object.
 */
public final class ChallengeSessionManager {

    /**
     * Its fields are mutated from server callbacks and tick(). Those callbacks change state and
     * save() it before syncing clients and broadcasting.
     */
    public static final class Session {

        private final MinecraftServer server;
        private final Map<UUID, Vec3> frozenPositions = new HashMap<>();
        /**
         * AIR means no find-item target is set. It gates the HUD on resume and the compass on
         * join.
         */
        private net.minecraft.world.item.Item currentFindItemTarget = net.minecraft.world.item.Items.AIR;
        /**
         * Null means this session is not forcing a freeze. Otherwise it holds the server's own
         * frozen flag from before the forced freeze began, so it can be put back later.
         */
        private Boolean previousTickFreezeState;
        private final Map<UUID, DeathSnapshot> lastDeathSnapshots = new HashMap<>();

        // Loaded from config; refreshed on start and resume
        private long findItemRoundDurationTicks = minutesToTicks(ChallengeLibraryConfig.getFindItemOrDieMinutes());
        private int dontStopMovingSecondsLimit = ChallengeLibraryConfig.getDontStopMovingSeconds();
        private long changingGravityIntervalTicks = secondsToTicks(ChallengeLibraryConfig.getChangingGravitySeconds());

        // Death handling
        private final Set<UUID> forceSpectatorOnRespawn = new HashSet<>();

        // Nether start challenge tracking
        private final java.util.Map<UUID, Long> pendingNetherTeleportAtTick = new java.util.HashMap<>();
        private final java.util.Set<UUID> netherVisitedPlayers = new java.util.HashSet<>();
        private final java.util.Map<UUID, Long> netherEscapeSuppressedUntilTick = new java.util.HashMap<>();
        private final java.util.Map<UUID, Long> overworldSinceTick = new java.util.HashMap<>();

        // Block Cooldown challenge tracking
        private long blockCooldownTicks = secondsToTicks(ChallengeLibraryConfig.getBlockCooldownSeconds());

        // Escape the nether challenge tracking
        private final java.util.Set<UUID> escapedNetherPlayers = new java.util.HashSet<>();

        // Higher Level Bigger Border tracking
        private boolean higherLevelBorderCenterInitialized;
        /**
         * A value of -1 means not yet computed for this run. start(), resume() and restart() reset
         * both fields.
         */
        private double lastHigherLevelBorderDiameter = -1.0;
        private int lastHigherLevelBorderLevel = -1;

        // Best time tracking
        private boolean bestTimeSavedForCurrentRun = false;

        // Death tracking for current run
        private int runDeaths = 0;

        /**
         * NONE marks "no challenge". While it is in the set, start(), resume(), stop() and
         * restart() all return false.
         */
        private Set<ChallengeType> selectedChallenges = EnumSet.of(ChallengeType.NONE);
        private boolean started;
        private boolean uhcFailed;
        private long startWorldTick;
        private boolean isResettingAfterDeath;
        private boolean randomChallengesActive;

        /**
         * A player's dimension, position and rotation at the moment of death.
         */
        private record DeathSnapshot(
                net.minecraft.resources.ResourceKey<Level> dimension,
                Vec3 position,
                float yaw,
                float pitch
        ) {
            private static DeathSnapshot capture(ServerPlayer player) {
                return new DeathSnapshot(
                        player.level().dimension(),
                        player.position(),
                        player.getYRot(),
                        player.getXRot()
                );
            }
        }


        // ---- Session Control ----

        public boolean start() {
            // Refresh settings from config
            this.findItemRoundDurationTicks = resolveFindItemRoundDurationTicksForCurrentSelection();
            this.dontStopMovingSecondsLimit = ChallengeLibraryConfig.getDontStopMovingSeconds();
            this.changingGravityIntervalTicks = secondsToTicks(ChallengeLibraryConfig.getChangingGravitySeconds());
            this.blockCooldownTicks = secondsToTicks(ChallengeLibraryConfig.getBlockCooldownSeconds());

            // Config values are refreshed before this guard, so even a refused start picks up new
            // durations. uhcFailed blocks start() but not resume().
            if (selectedChallenges.contains(ChallengeType.NONE) || started || uhcFailed) {
                return false;
            }

            started = true;
            startWorldTick = server.overworld().getGameTime();
            // Reset the best time flag and level tracking for this run
            this.lastHigherLevelBorderDiameter = -1.0;
            this.lastHigherLevelBorderLevel = -1;
            this.bestTimeSavedForCurrentRun = false;
            
            // Reset the higher level border center for this run
            this.higherLevelBorderCenterInitialized = false;
            
            // Reset escape tracking for new run
            this.escapedNetherPlayers.clear();
            
            updateWorldHardcoreFlag();
            clearFreezeEffects();
            clearChallengeArtifacts();

            frozenPositions.clear();
            revokeDragonAdvancement();

            // Play the start camera animation
            playStartCameraAnimation();

            // Teleport all players to Nether if Nether Start is active
            if (selectedChallenges.contains(ChallengeType.NETHER_START)) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    if (player.level().dimension() != Level.NETHER) {
                        teleportToNether(player);
                    }
                }
            }

            if (selectedChallenges.contains(ChallengeType.ONE_INVENTORY_SLOT)) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    OneInventorySlotChallenge.enforce(player);
                }
            }

            save();

            debug("start -> selected=" + selectedChallenges + ", worldTick=" + startWorldTick);

            syncChallengeStateToAll();

            broadcast(Component.translatable(
                    "challenge-library.session.started",
                    Component.literal(selectedChallenges.stream()
                            .map(c -> c.displayNameComponent().getString())
                            .collect(Collectors.joining(", "))
                    )
            ).withStyle(ChatFormatting.GREEN));
            return true;
        }

        public boolean resume() {
            // Refresh settings from config
            this.findItemRoundDurationTicks = resolveFindItemRoundDurationTicksForCurrentSelection();
            this.dontStopMovingSecondsLimit = ChallengeLibraryConfig.getDontStopMovingSeconds();
            this.changingGravityIntervalTicks = secondsToTicks(ChallengeLibraryConfig.getChangingGravitySeconds());
            this.blockCooldownTicks = secondsToTicks(ChallengeLibraryConfig.getBlockCooldownSeconds());

            if (selectedChallenges.contains(ChallengeType.NONE) || started) {
                return false;
            }

            // A start tick of 0 means there is no run to continue. restart() and both UHC paths
            // set it to 0, which forces a fresh start().
            if (startWorldTick <= 0L) {
                return false;
            }

            started = true;
            this.lastHigherLevelBorderDiameter = -1.0;
            this.lastHigherLevelBorderLevel = -1;
            this.bestTimeSavedForCurrentRun = false;
            updateWorldHardcoreFlag();
            clearFreezeEffects();
            frozenPositions.clear();

            // The HUD is re-sent only when a target was already chosen before the pause.
            if (selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE) && currentFindItemTarget != net.minecraft.world.item.Items.AIR) {
                broadcastFindItemTargetHud();
            }

            if (selectedChallenges.contains(ChallengeType.ONE_INVENTORY_SLOT)) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    OneInventorySlotChallenge.enforce(player);
                }
            }

            save();

            debug("resume -> selected=" + selectedChallenges + ", worldTick=" + server.overworld().getGameTime());

            syncChallengeStateToAll();

            broadcast(Component.translatable(
                    "challenge-library.session.resumed",
                    Component.literal(selectedChallenges.stream()
                            .map(c -> c.displayNameComponent().getString())
                            .collect(Collectors.joining(", ")))
            ).withStyle(ChatFormatting.GREEN));
            return true;
        }

        public boolean stop() {
            // A session that is not running cannot be stopped. A NONE selection is never stopped.
            if (selectedChallenges.contains(ChallengeType.NONE) || !started) {
                return false;
            }

            started = false;
            this.bestTimeSavedForCurrentRun = false;
            updateWorldHardcoreFlag();

            if (selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)) {
                clearFindItemTargetHud();
            }

            save();
            debug("stop -> selected=" + selectedChallenges + ", worldTick=" + server.overworld().getGameTime());

            syncChallengeStateToAll();

            broadcast(Component.translatable(
                    "challenge-library.session.stopped",
                    Component.literal(selectedChallenges.stream()
                            .map(c -> c.displayNameComponent().getString())
                            .collect(Collectors.joining(", ")))
            ).withStyle(ChatFormatting.RED));

            broadcast(createContinueButton());
            return true;
        }

        public boolean restart() {
            if (selectedChallenges.contains(ChallengeType.NONE)) {
                return false;
            }

            boolean wasStarted = started;

            // Stopping first lets stop() clear the find-item HUD and broadcast the stop. An
            // unstarted session skips this step.
            if (wasStarted) {
                if (!stop()) {
                    return false;
                }
            }

            // Clear old challenge state completely

            clearChallengeArtifacts();
            clearFreezeEffects();
            frozenPositions.clear();

            this.lastHigherLevelBorderDiameter = -1.0;
            this.lastHigherLevelBorderLevel = -1;
            this.higherLevelBorderCenterInitialized = false;
            this.bestTimeSavedForCurrentRun = false;
            this.runDeaths = 0;

            // Ensure next start is a fresh start, not a resume
            startWorldTick = 0L;

            save();
            // Returns false, after the reset and save above, if uhcFailed is set or the selection
            // is NONE.
            return start();
        }

        public void onPlayerRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive) {
            grantTeleportGrace(newPlayer, 160L, 40L);

            // remove() returns true only once per entry. The forced spectator switch therefore
            // applies to the single respawn after a UHC death. It returns before the started check
            // because that death has already stopped the session.
            if (forceSpectatorOnRespawn.remove(newPlayer.getUUID())) {
                restoreRespawnedPlayerToDeathDimension(oldPlayer, newPlayer);
                newPlayer.setGameMode(GameType.SPECTATOR);
                newPlayer.sendSystemMessage(Component.translatable("challenge-library.ultra_hardcore.spectator").withStyle(ChatFormatting.RED));
                debug("onPlayerRespawn -> forced spectator after UHC death: " + newPlayer.getGameProfile().name());
                return;
            }

            // Captured before any teleport, so the border and spawn-placement checks below use the
            // dimension the player respawned in.
            boolean needsImmediateNetherTransfer = selectedChallenges.contains(ChallengeType.NETHER_START)
                    && !escapedNetherPlayers.contains(newPlayer.getUUID())
                    && newPlayer.level().dimension() == Level.OVERWORLD;

            // Send players who respawn in the Overworld back to the Nether.
            if (selectedChallenges.contains(ChallengeType.NETHER_START)
                    && !escapedNetherPlayers.contains(newPlayer.getUUID())
                    && newPlayer.level().dimension() == Level.OVERWORLD) {
                long now = server.overworld().getGameTime();
                // Opens a 120-tick window (6 s at 20 TPS) during which overworld presence is not
                // counted as an escape. Example: now = 5000 gives suppression until tick 5120.
                netherEscapeSuppressedUntilTick.put(newPlayer.getUUID(), now + 120L);
                teleportToNether(newPlayer);
            }

            // Keep the player inside the higher level border when no nether transfer is pending.
            if (!needsImmediateNetherTransfer && selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
                enforceSpawnInsideHigherLevelBorder(newPlayer);
            }

            // Place the player near another player when no nether transfer is pending.
            if (!needsImmediateNetherTransfer) {
                spawnNearAnotherPlayer(newPlayer);
            }

            // Re-apply at end in case spawnNearAnotherPlayer moved the player.
            if (!needsImmediateNetherTransfer && selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
                enforceSpawnInsideHigherLevelBorder(newPlayer);
            }

            // Border and spawn placement above run even when no run is active. Everything below
            // applies only to a running session.
            if (!started || selectedChallenges.contains(ChallengeType.NONE)) {
                return;
            }

            if (selectedChallenges.contains(ChallengeType.ONE_INVENTORY_SLOT)) {
                OneInventorySlotChallenge.enforce(newPlayer);
            }

            // Nether start applies to every respawn of a player who has not escaped yet.
            if (selectedChallenges.contains(ChallengeType.NETHER_START)
                && !escapedNetherPlayers.contains(newPlayer.getUUID())) {
                long now = server.overworld().getGameTime();
                netherEscapeSuppressedUntilTick.put(newPlayer.getUUID(), now + 120L);
                teleportToNether(newPlayer);
            }

            // Handle UHC death immediately, no delay
            if (selectedChallenges.contains(ChallengeType.ULTRA_HARDCORE)) {
                started = false;
                selectedChallenges = EnumSet.of(ChallengeType.NONE);
                startWorldTick = 0L;
                isResettingAfterDeath = false;
                updateWorldHardcoreFlag();
                clearFreezeEffects();
                clearChallengeArtifacts();
                frozenPositions.clear();
                save();

                syncChallengeStateToAll();
                syncChallengeState(newPlayer);
                
                restoreRespawnedPlayerToDeathDimension(oldPlayer, newPlayer);
                newPlayer.setGameMode(GameType.SPECTATOR);
                newPlayer.sendSystemMessage(Component.translatable("challenge-library.ultra_hardcore.spectator").withStyle(ChatFormatting.RED));
                broadcast(Component.translatable("challenge-library.session.stopped", ChallengeType.ULTRA_HARDCORE.displayNameComponent()).withStyle(ChatFormatting.RED));
                broadcast(Component.translatable("challenge-library.uhc.failed").withStyle(ChatFormatting.RED));
                debug("onPlayerRespawn -> forced spectator for UHC: " + newPlayer.getGameProfile().name());
                return;
            }

            // Handle other challenges - use delayed reset
            if (isResettingAfterDeath) {
                startWorldTick = server.overworld().getGameTime();
                clearFreezeEffects();
                clearChallengeArtifacts();
                frozenPositions.clear();
                revokeDragonAdvancement();
                applyChallengeRules();
                save();

                debug("onPlayerRespawn reset-after-death -> old=" + oldPlayer.getGameProfile().name() + ", new=" + newPlayer.getGameProfile().name());
                broadcast(Component.translatable(
                        "challenge-library.session.restart_after_death",
                        oldPlayer.getName()
                ).withStyle(ChatFormatting.RED));
                isResettingAfterDeath = false;
            }
        }

        public void onPlayerDeath(ServerPlayer player, net.minecraft.world.damagesource.DamageSource damageSource) {
            // Captured before any early return, so every death has a snapshot, even when no run is
            // active.
            lastDeathSnapshots.put(player.getUUID(), DeathSnapshot.capture(player));

            // Track deaths for current run (only if the run is actually started)
            if (started) {
                this.runDeaths++;
            }

            // Returns while a reset after death is pending, so each death cascade triggers only
            // one reset and one set of messages. runDeaths is still incremented above for every
            // death in a running session.
            if (!started || selectedChallenges.contains(ChallengeType.NONE) || isResettingAfterDeath) {
                return;
            }

            // Get the death message to show what killed them
            net.minecraft.network.chat.Component deathMessage = damageSource.getLocalizedDeathMessage(player);
            
            // Get the active challenges for the death message
            net.minecraft.network.chat.Component activeChallenges = Component.literal(selectedChallenges.stream()
                    .map(c -> c.displayNameComponent().getString())
                    .collect(Collectors.joining(", ")));

            // Construct the detailed death message: [Player] [Death Message] [Active Challenges]
            broadcast(Component.translatable(
                    "challenge-library.session.death_details",
                    player.getName(),
                    deathMessage,
                    activeChallenges
            ).withStyle(ChatFormatting.DARK_RED));

            if (selectedChallenges.contains(ChallengeType.ULTRA_HARDCORE)) {
                // Force this player to be put into spectator upon respawn.
                forceSpectatorOnRespawn.add(player.getUUID());

                // Immediately stop everything, then wait for normal vanilla respawn.
                started = false;
                selectedChallenges = EnumSet.of(ChallengeType.NONE);
                uhcFailed = true;
                startWorldTick = 0L;
                isResettingAfterDeath = false;
                updateWorldHardcoreFlag();
                clearFreezeEffects();
                clearChallengeArtifacts();
                frozenPositions.clear();
                save();

                syncChallengeStateToAll();
                debug("onPlayerDeath UHC -> " + player.getGameProfile().name());
                return;
            }

            // Set before the other players are killed. Their deaths then reach onPlayerDeath with
            // this flag true and return early. That prevents a new shared-death broadcast and kill
            // loop for each victim.
            isResettingAfterDeath = true;
            // From here on, the run resets on the next respawn even when shared death is disabled.
            debug("onPlayerDeath -> " + player.getGameProfile().name());

            if (!ChallengeLibraryConfig.isSharedDeathEnabled()) {
                return; // Don't show warning + don't kill if shared death is disabled
            }

            // Show warning only for multiplayer worlds
            if (server.getPlayerList().getPlayerCount() > 1) {
                broadcast(Component.translatable(
                        "challenge-library.session.shared_death",
                        player.getName()
                ).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            }

            // Kill all other living players now
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                // Compared by identity. Players who are already dead are skipped.
                if (other != player && other.isAlive()) {
                    other.kill(other.level());
                }
            }
        }

        public void onPlayerJoin(ServerPlayer player) {
            // Sends the current tick-rate and frozen state to the joining player.
            server.tickRateManager().updateJoiningPlayer(player);
            grantTeleportGrace(player, 160L, 40L);

            updateController();
            sanitizeMovementSpeeds(player);
            debug("onPlayerJoin -> " + player.getGameProfile().name() + ", started=" + started + ", selected=" + selectedChallenges);

            syncChallengeState(player);

            if (selectedChallenges.contains(ChallengeType.NONE)) {
                if (!randomChallengesActive) {
                    player.sendSystemMessage(Component.translatable("challenge-library.session.none_active_hint"));
                }
                return;
            }

            boolean needsImmediateNetherTransfer = selectedChallenges.contains(ChallengeType.NETHER_START)
                    && !escapedNetherPlayers.contains(player.getUUID())
                    && player.level().dimension() == Level.OVERWORLD;

            // Nether start: immediately place newly joined overworld players in the Nether
            if (selectedChallenges.contains(ChallengeType.NETHER_START)
                && !escapedNetherPlayers.contains(player.getUUID())
                && player.level().dimension() == Level.OVERWORLD) {
                long now = server.overworld().getGameTime();
                netherEscapeSuppressedUntilTick.put(player.getUUID(), now + 120L);
                teleportToNether(player);
            }

            // Keep the player inside the higher level border when no nether transfer is pending.
            if (!needsImmediateNetherTransfer && selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
                enforceSpawnInsideHigherLevelBorder(player);
            }

            // Place the player near another player when no nether transfer is pending.
            if (!needsImmediateNetherTransfer) {
                spawnNearAnotherPlayer(player);
            }

            // Re-apply at end in case spawnNearAnotherPlayer moved the player.
            if (!needsImmediateNetherTransfer && selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
                enforceSpawnInsideHigherLevelBorder(player);
            }

            if (!started) {
                // Resume a paused random-mode run instead of restarting it
                if (randomChallengesActive && !selectedChallenges.contains(ChallengeType.NONE) && startWorldTick > 0L) {
                    this.resume();
                    return;
                }
                if (ChallengeLibraryConfig.isAutoStartOnWorldJoin() && !selectedChallenges.contains(ChallengeType.NONE)) {
                    start();
                    return;
                }
                // Send intro but don't give compass if not started
                sendIntro(player);
                // Sends AIR so the client shows no find-item target before the run starts.
                ChallengeNetworking.sendFindItemTarget(player, net.minecraft.world.item.Items.AIR);
            } else {
                String key = selectedChallenges.size() > 1
                        ? "challenge-library.session.active.plural"
                        : "challenge-library.session.active";
                
                player.sendSystemMessage(Component.translatable(key, createColoredNamesWithButtons(selectedChallenges)).withStyle(ChatFormatting.WHITE));

                if (randomChallengesActive) {
                    player.sendSystemMessage(Component.translatable("challenge-library.random_mode.current_running", 
                            currentRandomChallengeName().copy().withStyle(ChatFormatting.AQUA))
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
                }

                // Re-apply Nether Start redirection after joins.
                if (selectedChallenges.contains(ChallengeType.NETHER_START)
                        && player.level().dimension() == Level.OVERWORLD
                        && !escapedNetherPlayers.contains(player.getUUID())) {
                    long now = server.overworld().getGameTime();
                    netherEscapeSuppressedUntilTick.put(player.getUUID(), now + 120L);
                    teleportToNether(player);
                }

                syncFindItemHud(player);
                
                // Give compass only if active and Find the Item or Die is selected
                if (selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE) && currentFindItemTarget != net.minecraft.world.item.Items.AIR) {
                    giveItemCompass(player);
                }

                // Clear startup freeze effects when rejoining an already-running session.
                player.removeEffect(MobEffects.SLOWNESS);
                player.removeEffect(MobEffects.MINING_FATIGUE);
                player.removeEffect(MobEffects.WEAKNESS);
            }
        }

        /**
         * Tick order matters. The freeze state is synced before the NONE check, so the world
         * unfreezes as soon as the selection becomes NONE. One-slot enforcement also runs while
         * the session is not started.
         */
        public void tick() {
            updateController();

            // Freeze the world while a selected challenge waits to start.
            syncWorldFreezeState();

            tickPendingNetherTeleports();
            tickRandomMode();

            if (selectedChallenges.contains(ChallengeType.ONE_INVENTORY_SLOT)) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    OneInventorySlotChallenge.enforce(player);
                }
            }

            if (selectedChallenges.contains(ChallengeType.NONE)) {
                return;
            }

            // While a selection waits to start, only player freezing and periodic state sync run.
            if (!started) {
                freezePlayers();
                syncChallengeStatePeriodically();
                return;
            }

            if (selectedChallenges.contains(ChallengeType.NO_TOOLS)) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    enforceNoToolsForPlayer(player);
                }
            }

            if (selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
                enforceHigherLevelBiggerBorder();
            }

            applyChallengeRules();
            updateFindItemTargetOutline();
            updateCannotLeaveHintOverlays();
            showTimer();
            trySaveBestTimeOnDragonKill();
            syncChallengeStatePeriodically();

            if (selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    updateItemCompassesInInventory(player);
                }
            }

            // Track Nether Start: mark players who have been in nether, track when they return to Overworld
            if (selectedChallenges.contains(ChallengeType.NETHER_START)) {
                long now = server.overworld().getGameTime();
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    UUID playerId = player.getUUID();
                    
                    // Track if they've been in the nether
                    if (player.level().dimension() == Level.NETHER) {
                        netherVisitedPlayers.add(playerId);
                        overworldSinceTick.remove(playerId); // Reset timer while in nether
                        continue;
                    }
                    
                    // If in overworld and they've been in nether before but not escaped yet
                    if (player.level().dimension() == Level.OVERWORLD 
                        && netherVisitedPlayers.contains(playerId) 
                        && !escapedNetherPlayers.contains(playerId)) {

                        // Ignore overworld ticks while the suppression window is active.
                        Long suppressedUntil = netherEscapeSuppressedUntilTick.get(playerId);
                        // While the window is open, the overworld timer does not start. The entry
                        // is dropped once the window has passed.
                        if (suppressedUntil != null && now < suppressedUntil) {
                            continue;
                        }
                        netherEscapeSuppressedUntilTick.remove(playerId);

                        // Start timer if not started
                        long since = overworldSinceTick.computeIfAbsent(playerId, k -> now);
                        
                        // Only trigger escape if they've been in overworld for at least 2 seconds (40 ticks)
                        if (now - since >= 40L) {
                            escapedNetherPlayers.add(playerId);
                            broadcast(Component.translatable(
                                "challenge-library.nether_start.escaped",
                                player.getName()
                            ).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));

                            // Save immediately so their escaped status is persisted
                            save();
                        }
                    }
                }
            }
        }

        private void tickPendingNetherTeleports() {
            if (pendingNetherTeleportAtTick.isEmpty()) {
                return;
            }

            long now = server.overworld().getGameTime();
            // Uses an explicit iterator so entries can be removed during the loop without a
            // ConcurrentModificationException.
            java.util.Iterator<java.util.Map.Entry<UUID, Long>> it = pendingNetherTeleportAtTick.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<UUID, Long> entry = it.next();
                UUID playerId = entry.getKey();
                long dueTick = entry.getValue();

                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                // Entries for players who are offline or removed are discarded, not kept for a
                // later join.
                if (player == null || player.isRemoved()) {
                    it.remove();
                    continue;
                }

                if (now < dueTick) {
                    continue;
                }

                // The entry is removed before the teleport, so each scheduled teleport runs at
                // most once.
                it.remove();
                doTeleportToNetherNow(player);
            }
        }

        private void syncWorldFreezeState() {
            boolean shouldFreezeWorld = !started
                    && !selectedChallenges.contains(ChallengeType.NONE);

            if (shouldFreezeWorld) {
                // The prior flag is recorded only on the first frozen tick. Without this null
                // check, the second tick would record our own "true", and unfreezing would never
                // happen.
                if (previousTickFreezeState == null) {
                    previousTickFreezeState = server.tickRateManager().isFrozen();
                }
                server.tickRateManager().setFrozen(true);
                return;
            }

            // Runs once when freezing stops, for example when the run starts or the selection
            // becomes NONE. It restores the recorded flag and clears it so later ticks leave the
            // tick rate manager alone.
            if (previousTickFreezeState != null) {
                server.tickRateManager().setFrozen(previousTickFreezeState);
                previousTickFreezeState = null;
            }
        }
    }
}
