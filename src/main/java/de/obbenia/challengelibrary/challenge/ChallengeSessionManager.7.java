package de.obbenia.challengelibrary.challenge;

import de.obbenia.challengelibrary.ChallengeLibraryMod;
import de.obbenia.challengelibrary.mixin.PrimaryLevelDataAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.Vec3;

public final class ChallengeSessionManager {
    /**
     * Speeds captured at the first freeze so they can be restored afterwards.
     */
    private record MovementSpeed(float walking, float flying) {
    }
    /**
     * mobEntityId is the runtime entity id looked up per level; entityTypeId is a registry id
     * string.
     */
    private record ActiveChunkMobChallenge(int chunkX, int chunkZ, int mobEntityId, String entityTypeId) {
    }

    private static final DateTimeFormatter DEBUG_LOG_LINE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Built once when the class loads: every summonable entity type except the ender dragon.
     */
    private static final List<EntityType<?>> RANDOM_CHUNK_MOB_POOL =
            BuiltInRegistries.ENTITY_TYPE.stream()
                    .filter(type -> type != EntityTypes.ENDER_DRAGON)
                    .filter(EntityType::canSummon)
                    .toList();

    public static final class Session {
        private final MinecraftServer server;
        private final Path debugLogPath;
        private final Map<UUID, Vec3> frozenPositions = new HashMap<>();
        private final Map<UUID, MovementSpeed> frozenMovementSpeeds = new HashMap<>();
        private final Map<UUID, Long> lastChunkLockHintTick = new HashMap<>();
        private final Map<UUID, Long> lastCannotLeaveHintTick = new HashMap<>();
        private final Map<UUID, Long> cannotLeaveHintVisibleUntilTick = new HashMap<>();
        private Item currentFindItemTarget = Items.AIR;
        private final Map<UUID, Vec3> lastPositions = new HashMap<>();
        private final Map<UUID, Integer> stationaryTicks = new HashMap<>();
        private boolean changingGravityLowGravity;
        private long changingGravityNextToggleTick;
        private final Map<UUID, Map<Block, Long>> lastBlockPlacedTick = new HashMap<>();

        /**
         * Defaults to NONE alone, meaning nothing is selected.
         */
        private Set<ChallengeType> selectedChallenges = EnumSet.of(ChallengeType.NONE);
        private boolean started;
        private boolean uhcFailed;
        private long startWorldTick;
        private long lastChallengeStateSyncTick = -1L;
        private boolean randomChallengesActive;

        // Fisher-Yates shuffle of the mob pool using the level's random source.
        private static Deque<EntityType<?>> createShuffledChunkMobBag(ServerLevel level) {
            List<EntityType<?>> shuffled = new ArrayList<>(RANDOM_CHUNK_MOB_POOL);
            for (int i = shuffled.size() - 1; i > 0; i--) {
                // j ranges over 0..i inclusive, so an element may stay in place; an empty pool
                // yields an empty deque.
                int j = level.getRandom().nextInt(i + 1);
                EntityType<?> temp = shuffled.get(i);
                shuffled.set(i, shuffled.get(j));
                shuffled.set(j, temp);
            }
            return new ArrayDeque<>(shuffled);
        }

        private Mob getTrackedMob(ActiveChunkMobChallenge active) {
            // The first level in which the id resolves to a Mob wins; null if no level has it as a
            // Mob.
            for (ServerLevel level : this.server.getAllLevels()) {
                Entity tracked = level.getEntity(active.mobEntityId());
                if (tracked instanceof Mob mob) {
                    return mob;
                }
            }
            return null;
        }

        private void highlightTrackedMob(Mob mob) {
            // 40 ticks of ambient glowing with no particles or icon; it has to be reapplied within
            // 2 seconds to keep the mob outlined.
            mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, true, false, false));
        }

        private void enforceMobInsideChunk(Mob mob, int chunkX, int chunkZ) {
            ChunkPos mobChunk = mob.chunkPosition();
            if (mobChunk.x() == chunkX && mobChunk.z() == chunkZ) {
                return;
            }

            // Clamped to block centres 0.5..15.5 inside the chunk, e.g. chunkX = -2 gives X in
            // [-31.5, -16.5]; only X and Z move, Y is kept.
            double minX = chunkX * 16.0 + 0.5;
            double maxX = chunkX * 16.0 + 15.5;
            double minZ = chunkZ * 16.0 + 0.5;
            double maxZ = chunkZ * 16.0 + 15.5;
            double clampedX = Mth.clamp(mob.getX(), minX, maxX);
            double clampedZ = Mth.clamp(mob.getZ(), minZ, maxZ);
            mob.snapTo(clampedX, mob.getY(), clampedZ, mob.getYRot(), mob.getXRot());
            // Zeroed so leftover momentum does not push the mob straight back across the edge next
            // tick.
            mob.setDeltaMovement(0.0, 0.0, 0.0);
        }

        private void enforceChunkLock(ServerPlayer player, int lockedChunkX, int lockedChunkZ, ServerLevel lockedLevel) {
            ChunkPos playerChunk = player.chunkPosition();
            ServerLevel playerLevel = player.level();
            boolean sameChunk = playerChunk.x() == lockedChunkX && playerChunk.z() == lockedChunkZ;
            boolean sameLevel = playerLevel == lockedLevel;
            if (sameChunk && sameLevel) {
                // All throttles in this class use the overworld game time, whatever dimension the
                // player is in.
                if (this.server.overworld().getGameTime() % 10L == 0L) {
                    showChunkBorderParticles(player, lockedChunkX, lockedChunkZ);
                }
                return;
            }

            double minX = lockedChunkX * 16.0 + 0.5;
            double maxX = lockedChunkX * 16.0 + 15.5;
            double minZ = lockedChunkZ * 16.0 + 0.5;
            double maxZ = lockedChunkZ * 16.0 + 15.5;
            double targetX = Mth.clamp(player.getX(), minX, maxX);
            double targetZ = Mth.clamp(player.getZ(), minZ, maxZ);
            double targetY = player.getY();

            // Squared chunk distance: a side neighbour (1) or diagonal neighbour (1 + 1 = 2) keeps
            // the player's Y; anything farther, or another dimension, needs a fresh standing
            // height.
            if (!sameLevel || playerChunk.distanceSquared(new ChunkPos(lockedChunkX, lockedChunkZ)) > 2) {
                BlockPos safeFeet = findSafeStandingPos(lockedLevel, Mth.floor(targetX), Mth.floor(targetZ));
                if (safeFeet != null) {
                    targetY = safeFeet.getY();
                } else {
                    BlockPos surface = lockedLevel.getHeightmapPos(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            new BlockPos((int) targetX, 0, (int) targetZ)
                    );
                    targetY = surface.getY() + 1.0;
                }
            }

            player.teleport(new TeleportTransition(
                    lockedLevel,
                    new Vec3(targetX, targetY, targetZ),
                    Vec3.ZERO,
                    player.getYRot(),
                    player.getXRot(),
                    TeleportTransition.DO_NOTHING
            ));
            grantTeleportGrace(player, 160L, 40L);
            // Cleared after the teleport so momentum does not carry the player out of the chunk
            // again.
            player.setDeltaMovement(0.0, 0.0, 0.0);
            showChunkBorderParticles(player, lockedChunkX, lockedChunkZ);
            showChunkCannotLeaveHint(player);
        }

        private void showChunkLockHint(ServerPlayer player, ActiveChunkMobChallenge active) {
            long worldTick = this.server.overworld().getGameTime();
            Long lastHint = this.lastChunkLockHintTick.get(player.getUUID());
            // Throttled to at most one chat hint per player every 60 ticks.
            if (lastHint != null && worldTick - lastHint < 60L) {
                return;
            }

            this.lastChunkLockHintTick.put(player.getUUID(), worldTick);
            // Unknown ids fall back to a literal name; a malformed id string makes
            // Identifier.parse throw instead.
            Component mobName = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(active.entityTypeId()))
                    .map(EntityType::getDescription)
                    .orElse(Component.literal("Unknown"));
            player.sendSystemMessage(Component.translatable(
                    "challenge-library.chunk_mob.actionbar",
                    mobName
            ).withStyle(ChallengeType.NEW_CHUNK_RANDOM_MOB.color()));
        }

        private void showChunkCannotLeaveHint(ServerPlayer player) {
            long worldTick = this.server.overworld().getGameTime();
            Long lastHint = this.lastCannotLeaveHintTick.get(player.getUUID());
            if (lastHint != null && worldTick - lastHint < 60L) {
                return;
            }

            this.lastCannotLeaveHintTick.put(player.getUUID(), worldTick);
            // The overlay is cleared 20 ticks later by updateCannotLeaveHintOverlays; the 60-tick
            // throttle still applies separately.
            this.cannotLeaveHintVisibleUntilTick.put(player.getUUID(), worldTick + 20L);
            player.sendOverlayMessage(Component.translatable("challenge-library.chunk_mob.cannot_leave")
                    .withStyle(ChatFormatting.RED));
        }

        private void updateCannotLeaveHintOverlays() {
            if (this.cannotLeaveHintVisibleUntilTick.isEmpty()) {
                return;
            }

            long worldTick = this.server.overworld().getGameTime();
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                Long visibleUntil = this.cannotLeaveHintVisibleUntilTick.get(player.getUUID());
                // Entries of players who are not online stay in the map until that player is seen
                // again after the deadline.
                if (visibleUntil != null && worldTick >= visibleUntil) {
                    player.sendOverlayMessage(Component.empty());
                    this.cannotLeaveHintVisibleUntilTick.remove(player.getUUID());
                }
            }
        }

        private void showChunkBorderParticles(ServerPlayer player, int chunkX, int chunkZ) {
            ServerLevel level = player.level();
            double y = player.getY() + 0.2;
            int minX = chunkX * 16;
            int maxX = minX + 15;
            int minZ = chunkZ * 16;
            int maxZ = minZ + 15;
            // Eight particles per side at block centres, 2 blocks apart, drawn on the outermost
            // blocks of the chunk and sent only to this player.
            for (int step = 0; step < 16; step += 2) {
                double x = minX + step + 0.5;
                double z = minZ + step + 0.5;
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, x, y, minZ + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, x, y, maxZ + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, minX + 0.5, y, z, 1, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, maxX + 0.5, y, z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        private void freezePlayers() {
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                freezePlayer(player, false);
            }
        }

        private void freezePlayer(ServerPlayer player, boolean forceClientResync) {
            // computeIfAbsent keeps the first captured position and speeds; calling this every
            // tick must not overwrite the saved speeds with the zeros set further down, or
            // unfreezing would restore 0.
            Vec3 lockPosition = this.frozenPositions.computeIfAbsent(player.getUUID(), ignored -> player.position());
            this.frozenMovementSpeeds.computeIfAbsent(player.getUUID(), ignored -> new MovementSpeed(
                    player.getAbilities().getWalkingSpeed(),
                    player.getAbilities().getFlyingSpeed()
            ));

            // Any drift from the lock position, or a forced resync, snaps the client back; NaN
            // components fall back to 0 so a bad value cannot be sent.
            if (forceClientResync || player.distanceToSqr(lockPosition) > 0.0) {
                float yaw = Float.isNaN(player.getYRot()) ? 0.0F : player.getYRot();
                float pitch = Float.isNaN(player.getXRot()) ? 0.0F : player.getXRot();
                double x = Double.isNaN(lockPosition.x) ? 0.0 : lockPosition.x;
                double y = Double.isNaN(lockPosition.y) ? 0.0 : lockPosition.y;
                double z = Double.isNaN(lockPosition.z) ? 0.0 : lockPosition.z;
                player.connection.teleport(x, y, z, yaw, pitch);
            }
            // The held slot is pinned to 0, and the client is told explicitly because changing the
            // slot server-side alone does not update it.
            if (player.getInventory().getSelectedSlot() != 0) {
                player.getInventory().setSelectedSlot(0);
                player.connection.send(new ClientboundSetHeldSlotPacket(0));
            }
            if (player.getAbilities().getWalkingSpeed() != 0.0F || player.getAbilities().getFlyingSpeed() != 0.0F) {
                player.getAbilities().setWalkingSpeed(0.0F);
                player.getAbilities().setFlyingSpeed(0.0F);
                player.onUpdateAbilities();
            }
            player.setDeltaMovement(0.0, 0.0, 0.0);
            player.setOnGround(true);
            player.resetFallDistance();

            // Effects last 40 ticks (2 seconds), so freezing has to be reapplied within that
            // window to stay continuous.
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 255, true, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 40, 5, true, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 5, true, false, false));
        }

        private void showTimer() {
        }

        private void clearFreezeEffects() {
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                // These effects are removed whatever their source, not only the ones freezePlayer
                // applied.
                player.removeEffect(MobEffects.SLOWNESS);
                player.removeEffect(MobEffects.MINING_FATIGUE);
                player.removeEffect(MobEffects.WEAKNESS);
                // Restores the speeds captured at the first freeze; sanitizeMovementSpeeds then
                // catches players with no saved entry or with saved values outside (0, 1].
                MovementSpeed saved = this.frozenMovementSpeeds.remove(player.getUUID());
                if (saved != null) {
                    player.getAbilities().setWalkingSpeed(saved.walking());
                    player.getAbilities().setFlyingSpeed(saved.flying());
                    player.onUpdateAbilities();
                }
                sanitizeMovementSpeeds(player);
            }
            // Entries for players who were offline during this loop are dropped here, so their
            // saved speeds are never restored.
            this.frozenPositions.clear();
            this.frozenMovementSpeeds.clear();
        }

        private void playStartCameraAnimation() {
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                // Eight ticks of maximum slowness.
                player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 255, true, false, false));
            }
        }

        private void updateWorldHardcoreFlag() {
            // Hardcore is on only while a started session includes ULTRA_HARDCORE; other world
            // data types are left untouched.
            boolean shouldBeHardcore = this.started && this.selectedChallenges.contains(ChallengeType.ULTRA_HARDCORE);
            if (!(this.server.getWorldData() instanceof PrimaryLevelData primaryData)) {
                return;
            }

            LevelSettings current = primaryData.getLevelSettings();
            LevelSettings.DifficultySettings currentDifficulty = current.difficultySettings();
            // Returns early when nothing changes, so the settings are not rebuilt and the log is
            // not written every call.
            if (currentDifficulty.hardcore() == shouldBeHardcore) {
                return;
            }

            // Copies every other field unchanged; only the hardcore flag differs from the current
            // settings.
            LevelSettings updated = new LevelSettings(
                    current.levelName(),
                    current.gameType(),
                    new LevelSettings.DifficultySettings(
                            currentDifficulty.difficulty(),
                            shouldBeHardcore,
                            currentDifficulty.locked()
                    ),
                    current.allowCommands(),
                    current.dataConfiguration()
            );
            ((PrimaryLevelDataAccessor) primaryData).challengeLibrary$setSettings(updated);
            debug("updateWorldHardcoreFlag -> " + shouldBeHardcore);
        }

        private void sanitizeMovementSpeeds(ServerPlayer player) {
            float walking = player.getAbilities().getWalkingSpeed();
            float flying = player.getAbilities().getFlyingSpeed();
            // Valid range is (0, 1]; zero counts as invalid, so a player still frozen at speed 0
            // gets reset by this check.
            boolean invalidWalking = !Float.isFinite(walking) || walking <= 0.0F || walking > 1.0F;
            boolean invalidFlying = !Float.isFinite(flying) || flying <= 0.0F || flying > 1.0F;
            if (!invalidWalking && !invalidFlying) {
                return;
            }

            // Both speeds are reset together even if only one is invalid; 0.1 and 0.05 are the
            // vanilla walking and flying defaults.
            player.getAbilities().setWalkingSpeed(0.1F);
            player.getAbilities().setFlyingSpeed(0.05F);
            player.onUpdateAbilities();
            debug("sanitizeMovementSpeeds -> " + player.getGameProfile().name());
        }

        private void debug(String message) {
            String line = "[" + LocalDateTime.now().format(DEBUG_LOG_LINE_STAMP) + "] " + message + System.lineSeparator();
            try {
                // Directories are created and the file reopened for every line; write failures are
                // only logged, never thrown.
                Files.createDirectories(this.debugLogPath.getParent());
                Files.writeString(
                        this.debugLogPath,
                        line,
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND
                );
            } catch (IOException exception) {
                ChallengeLibraryMod.LOGGER.debug("Could not write challenge debug log {}", this.debugLogPath, exception);
            }
        }

        private void revokeDragonAdvancement() {
            Identifier dragonAdvancementId = Identifier.parse("minecraft:end/kill_dragon");
            AdvancementHolder advancement = this.server.getAdvancements().get(dragonAdvancementId);
            if (advancement == null) {
                return;
            }

            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
                // Revokes each completed criterion for online players only; players who are
                // offline keep the advancement.
                for (String criterion : progress.getCompletedCriteria()) {
                    player.getAdvancements().revoke(advancement, criterion);
                }
            }
        }

        private void sendIntro(ServerPlayer player) {
            // NONE in the set suppresses the intro even if other challenges are also selected.
            if (this.selectedChallenges.contains(ChallengeType.NONE)) {
                return;
            }

            String key = this.selectedChallenges.size() > 1
                    ? "challenge-library.session.selected.plural"
                    : "challenge-library.session.selected";
            player.sendSystemMessage(Component.translatable(key, createColoredNamesWithButtons(this.selectedChallenges)).withStyle(ChatFormatting.WHITE));
            player.sendSystemMessage(createStartButton());
            // Resets the find-item HUD target to AIR for this player.
            ChallengeNetworking.sendFindItemTarget(player, Items.AIR);
        }

        private void broadcast(Component text) {
            this.server.getPlayerList().broadcastSystemMessage(text, false);
        }

        private void broadcastLocal(ServerPlayer player, Component text) {
            player.sendSystemMessage(text);
        }

        private static MutableComponent createStartButton() {
            return Component.translatable("challenge-library.session.start_button").withStyle(style -> style
                    .withColor(ChatFormatting.GREEN)
                    .withBold(true)
                    .withClickEvent(new ClickEvent.RunCommand("/challenge start"))
                    .withHoverEvent(new HoverEvent.ShowText(Component.translatable("challenge-library.session.start_button_hover")))
            );
        }

        /**
         * Runs the same command as the start button; only the label and hover text differ.
         */
        private static MutableComponent createContinueButton() {
            return Component.translatable("challenge-library.session.continue_button").withStyle(style -> style
                    .withColor(ChatFormatting.GREEN)
                    .withBold(true)
                    .withClickEvent(new ClickEvent.RunCommand("/challenge start"))
                    .withHoverEvent(new HoverEvent.ShowText(Component.translatable("challenge-library.session.continue_button_hover")))
            );
        }

        /**
         * Sent per player because isAllowed depends on the player.
         */
        private void syncChallengeState(ServerPlayer player) {
            ChallengeNetworking.sendChallengeState(
                    player,
                    this.started,
                    this.selectedChallenges,
                    isAllowed(player),
                    this.uhcFailed,
                    this.startWorldTick,
                    this.randomChallengesActive
            );
        }

        private void syncChallengeStateToAll() {
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                syncChallengeState(player);
            }
        }

        private void syncChallengeStatePeriodically() {
            long worldTick = this.server.overworld().getGameTime();
            // The -1 sentinel forces a sync on the first call; after that the strict comparison
            // syncs every 101 ticks, e.g. at 0, 101, 202.
            if (this.lastChallengeStateSyncTick < 0L || worldTick - this.lastChallengeStateSyncTick > 100L) {
                this.lastChallengeStateSyncTick = worldTick;
                syncChallengeStateToAll();
                // The find-item target check runs on the same cadence, so a lost target is noticed
                // up to 101 ticks late.
                if (this.started && this.selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)) {
                    broadcastFindItemTargetHud();
                    ServerLevel level = resolveTargetLevel();
                    if (level != null && this.currentFindItemTarget != Items.AIR && !isTargetItemStillPresent(level)) {
                        Item lostItem = this.currentFindItemTarget;
                        broadcast(Component.translatable(
                                        "challenge-library.find_item.target_lost",
                                        new ItemStack(lostItem).getHoverName())
                                .withStyle(ChatFormatting.RED));
                        // Announces the lost item before picking a replacement, because
                        // currentFindItemTarget is about to change.
                        pickNextFindItemTarget(level, false, null);
                    }
                }
            }
        }

        private void clearChallengeArtifacts() {
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                OneInventorySlotChallenge.clearLockedSlotMarkers(player);
            }
            clearNewChunkRandomMobState();
            clearFindItemOrDieState();
            clearDontStopMovingState();
            clearChangingGravityState();
            clearBlockCooldownState();

            for (ServerLevel level : this.server.getAllLevels()) {
                WorldBorder border = level.getWorldBorder();
                // Overwrites the border in every level, including a border set outside the
                // challenges.
                border.setCenter(0.0, 0.0);
                border.setSize(2.9999984E7);
                border.setWarningBlocks(5);
                border.setWarningTime(15);
            }
        }

        private void clearBlockCooldownState() {
            this.lastBlockPlacedTick.clear();
        }

        private void clearDontStopMovingState() {
            this.stationaryTicks.clear();
            this.lastPositions.clear();
        }

        private void clearChangingGravityState() {
            this.changingGravityLowGravity = false;
            this.changingGravityNextToggleTick = 0L;
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                // Removes levitation from all online players, whatever its source.
                player.removeEffect(MobEffects.LEVITATION);
            }
        }

    }
}
