package de.obbenia.challengelibrary.challenge;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ChallengeSessionManager {
    private static final ResourceKey<DamageType> STOPPED_MOVING_DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.parse("challenge-library:stopped_moving")
    );
    private static final ResourceKey<DamageType> FAILED_TO_FIND_ITEM_DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.parse("challenge-library:failed_to_find_item")
    );

    public enum SourceType {
        BLOCK,
        CONTAINER,
        MOB,
        ITEM_ENTITY
    }

    public record TargetItemCandidate(Item item, BlockPos pos, SourceType sourceType, UUID entityId, ResourceKey<Level> dimension) {
    }

    public static final class Session {
        private final MinecraftServer server;
        private Item currentFindItemTarget = Items.AIR;
        private BlockPos findItemTargetPos = null;
        private SourceType findItemTargetSource = null;
        private UUID findItemTargetEntityId = null;
        private net.minecraft.resources.ResourceKey<Level> findItemTargetDimension = null;
        private BlockPos findItemTargetCompassOffsetPos = null;
        private boolean randomFindItemRoundCompleted;
        private long findItemRoundStartTick;
        private final Map<UUID, Vec3> lastPositions = new HashMap<>();
        private final Map<UUID, Integer> stationaryTicks = new HashMap<>();
        private final Map<UUID, Long> dontStopMovingGraceUntilTick = new HashMap<>();
        private final Deque<Item> recentFindItemTargets = new ArrayDeque<>();
        private long findItemRoundDurationTicks = minutesToTicks(ChallengeLibraryConfig.getFindItemOrDieMinutes());
        private int dontStopMovingSecondsLimit = ChallengeLibraryConfig.getDontStopMovingSeconds();
        private long findItemTimerGraceUntilTick = -1L;
        private final Set<UUID> escapedNetherPlayers = new HashSet<>();

        private java.util.Set<ChallengeType> selectedChallenges = java.util.EnumSet.of(ChallengeType.NONE);
        private boolean randomChallengesActive;

        /**
         * Runs the find-the-item round for one tick: picks a target when there is none, ends the
         * round when someone holds it, and kills everyone once time and grace have both run out.
         */
        private void enforceFindTheItemOrDieChallenge() {
            ServerLevel level = resolveTargetLevel();
            if (level == null) {
                return;
            }

            boolean randomFindItemMode = this.randomChallengesActive && this.selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE);
            if (randomFindItemMode && this.randomFindItemRoundCompleted) {
                return;
            }

            // Items.AIR means no current target. A new one is picked only while at least one
            // player is alive and not removed, so an empty or all-dead server does not start the
            // timer.
            if (this.currentFindItemTarget == Items.AIR) {
                boolean hasAlivePlayer = false;
                for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                    if (!player.isAlive() || player.isRemoved()) {
                        continue;
                    }
                    hasAlivePlayer = true;
                    break;
                }

                if (!hasAlivePlayer) {
                    return;
                }

                // When picking fails, the state has already been cleared, so the next tick tries
                // again from scratch.
                if (!this.pickNextFindItemTarget(level, true, null)) {
                    return;
                }
            }

            // The first player holding the target ends the check for this tick. In random mode the
            // round simply finishes; otherwise a new target is picked in that player's level, and
            // the timer restarts.
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                if (this.hasTargetItem(player, this.currentFindItemTarget)) {
                    broadcastLocal(player, Component.translatable("challenge-library.find_item.found", player.getName(), this.currentFindItemName()).withStyle(ChatFormatting.GREEN));
                    if (randomFindItemMode) {
                        this.randomFindItemRoundCompleted = true;
                        broadcast(
                                Component.translatable("challenge-library.find_item.round_completed_random")
                                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
                        clearFindItemTargetHud();
                        this.currentFindItemTarget = Items.AIR;
                        return;
                    }
                    this.pickNextFindItemTarget(player.level(), false, player);
                    return;
                }
            }

            long worldTick = this.server.overworld().getGameTime();
            long elapsedTicks = worldTick - this.findItemRoundStartTick;
            long remainingTicks = this.findItemRoundDurationTicks - elapsedTicks;
            // Announces only on ticks where the remaining time is an exact whole minute (1200
            // ticks). For example, with a 6000-tick round, elapsed 1200 leaves 4800, which is
            // announced as 4 minutes.
            if (remainingTicks > 0L && remainingTicks % 1200L == 0L) {
                long remainingMinutes = remainingTicks / 1200L;
                broadcast(Component.translatable("challenge-library.find_item.remaining", Component.literal(String.valueOf(remainingMinutes)))
                        .withStyle(ChallengeType.FIND_THE_ITEM_OR_DIE.color()));
            }

            if (elapsedTicks < this.findItemRoundDurationTicks) {
                return;
            }

            // Even after the round time is up, nobody dies until the grace tick has passed. The
            // default of -1 never blocks this, because game time is not negative.
            if (worldTick <= this.findItemTimerGraceUntilTick) {
                return;
            }

            // Float.MAX_VALUE damage is meant to be lethal. The state is cleared afterwards, so
            // the kill is not repeated on the following ticks.
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                player.hurt(player.level().damageSources().source(FAILED_TO_FIND_ITEM_DAMAGE_TYPE), Float.MAX_VALUE);
            }
            clearFindItemOrDieState();
        }

        private void enforceDontStopMovingChallenge() {
            // Converts seconds to ticks at 20 ticks per second; a 30-second limit gives 600 ticks.
            int tickLimit = this.dontStopMovingSecondsLimit * 20;
            long worldTick = this.server.overworld().getGameTime();

            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                if (!player.isAlive()) {
                    continue;
                }

                // During grace, and while sleeping, the counter is reset and the position is
                // re-recorded. The first tick afterwards is then compared against a fresh
                // position, not an old one.
                long graceUntil = this.dontStopMovingGraceUntilTick.getOrDefault(player.getUUID(), -1L);
                if (worldTick <= graceUntil) {
                    this.stationaryTicks.remove(player.getUUID());
                    this.lastPositions.put(player.getUUID(), player.position());
                    continue;
                }

                if (player.isSleeping()) {
                    this.stationaryTicks.remove(player.getUUID());
                    this.lastPositions.put(player.getUUID(), player.position());
                    continue;
                }

                Vec3 lastPos = this.lastPositions.get(player.getUUID());
                Vec3 currentPos = player.position();
                this.lastPositions.put(player.getUUID(), currentPos);

                // A squared distance below 0.0001 means less than 0.01 blocks of movement. On a
                // player's first tick there is no stored position, so that tick never counts as
                // standing still.
                if (lastPos != null && currentPos.distanceToSqr(lastPos) < 0.0001D) {
                    int ticks = this.stationaryTicks.getOrDefault(player.getUUID(), 0) + 1;
                    this.stationaryTicks.put(player.getUUID(), ticks);

                    // Warns once per full second; for example, 40 ticks with a 30-second limit
                    // shows "2/30".
                    if (ticks % 20 == 0) {
                        int seconds = ticks / 20;
                        broadcastLocal(player, Component.translatable("challenge-library.dont_stop_moving.warning", seconds + "/" + this.dontStopMovingSecondsLimit)
                                .withStyle(ChallengeType.DONT_STOP_MOVING.color()));
                    }

                    if (ticks >= tickLimit) {
                        player.hurt(player.level().damageSources().source(STOPPED_MOVING_DAMAGE_TYPE), Float.MAX_VALUE);
                        // The counter is removed after the kill, so a respawned player starts
                        // again from zero.
                        this.stationaryTicks.remove(player.getUUID());
                    }
                } else {
                    this.stationaryTicks.remove(player.getUUID());
                }
            }
        }

        /**
         * With no players this falls back to the overworld. Under NETHER_START, a living player
         * still in the Nether who has not escaped takes priority, then any living player, and last
         * of all the first player even if dead.
         */
        private net.minecraft.server.level.ServerLevel resolveTargetLevel() {
            java.util.List<ServerPlayer> players = this.server.getPlayerList().getPlayers();
            if (players.isEmpty()) {
                return this.server.overworld();
            }

            if (this.selectedChallenges.contains(ChallengeType.NETHER_START)) {
                for (ServerPlayer player : players) {
                    if (!player.isAlive() || player.isRemoved()) {
                        continue;
                    }
                    if (player.level().dimension() == Level.NETHER && !this.escapedNetherPlayers.contains(player.getUUID())) {
                        return player.level();
                    }
                }
            }

            for (ServerPlayer player : players) {
                if (player.isAlive() && !player.isRemoved()) {
                    return player.level();
                }
            }

            return players.getFirst().level();
        }

        /**
         * Returns false only when no candidate exists at all, after clearing the round state.
         * Items among the recent targets are skipped unless every candidate is a recent one.
         */
        private boolean pickNextFindItemTarget(net.minecraft.server.level.ServerLevel level, boolean firstTarget, ServerPlayer finder) {
            int searchRadius = getFindItemSearchRadius();
            java.util.List<TargetItemCandidate> candidates = buildNearbyItemPool(level, searchRadius, searchRadius);
            java.util.List<TargetItemCandidate> freshCandidates = new java.util.ArrayList<>();
            for (TargetItemCandidate c : candidates) {
                if (!this.recentFindItemTargets.contains(c.item())) {
                    freshCandidates.add(c);
                }
            }
            if (freshCandidates.isEmpty() && !candidates.isEmpty()) {
                freshCandidates = candidates;
            }

            if (freshCandidates.isEmpty()) {
                broadcast(Component.translatable("challenge-library.find_item.no_item_for_dimension")
                        .withStyle(ChallengeType.FIND_THE_ITEM_OR_DIE.color()));
                clearFindItemOrDieState();
                return false;
            }

            java.util.List<net.minecraft.world.item.Item> itemCandidatesOnly = new java.util.ArrayList<>();
            for (TargetItemCandidate c : freshCandidates) {
                itemCandidatesOnly.add(c.item());
            }
            Item preferred = pickPreferredFindItemForNetherStart(level, itemCandidatesOnly, finder);
            TargetItemCandidate selected = null;
            // AIR from the preference helper means there is no preference, and the draw is random
            // instead. When mob sources exist, a random pick has a 30% chance of being limited to
            // them.
            if (preferred != Items.AIR) {
                for (TargetItemCandidate c : freshCandidates) {
                    if (c.item() == preferred) {
                        selected = c;
                        break;
                    }
                }
            }
            if (selected == null) {
                java.util.List<TargetItemCandidate> mobCandidates = new java.util.ArrayList<>();
                for (TargetItemCandidate c : freshCandidates) {
                    if (c.sourceType() == SourceType.MOB) {
                        mobCandidates.add(c);
                    }
                }
                if (!mobCandidates.isEmpty() && level.getRandom().nextFloat() < 0.3f) {
                    selected = mobCandidates.get(level.getRandom().nextInt(mobCandidates.size()));
                } else {
                    selected = freshCandidates.get(level.getRandom().nextInt(freshCandidates.size()));
                }
            }

            this.currentFindItemTarget = selected.item();
            this.findItemTargetPos = selected.pos();
            this.findItemTargetSource = selected.sourceType();
            this.findItemTargetEntityId = selected.entityId();
            this.findItemTargetDimension = selected.dimension();

            // The compass points to a spot up to 20 blocks away horizontally, with a vertical
            // shift of -4 to 4. The int casts round toward zero, so the offset is never more than
            // 20 blocks.
            double angle = level.getRandom().nextDouble() * 2.0 * Math.PI;
            double distance = level.getRandom().nextDouble() * 20.0;
            int dx = (int) (Math.cos(angle) * distance);
            int dz = (int) (Math.sin(angle) * distance);
            int dy = level.getRandom().nextInt(9) - 4;
            this.findItemTargetCompassOffsetPos = selected.pos().offset(dx, dy, dz);

            this.recentFindItemTargets.addLast(this.currentFindItemTarget);
            if (this.recentFindItemTargets.size() > 10) { // 循环去重池大小 10
                this.recentFindItemTargets.removeFirst();
            }
            // The round start uses overworld game time, the same clock the timer check reads.
            this.findItemRoundStartTick = this.server.overworld().getGameTime();
            this.randomFindItemRoundCompleted = false;
            broadcastFindItemTargetHud();
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                updateItemCompassesInInventory(player);
            }

            // Only the first target hands out compasses; later targets just announce the change.
            if (firstTarget) {
                broadcast(Component.translatable("challenge-library.find_item.new_target", currentFindItemName())
                        .withStyle(ChallengeType.FIND_THE_ITEM_OR_DIE.color()));
                giveItemCompassToAll();
                return true;
            }

            if (finder != null) {
                broadcast(Component.translatable("challenge-library.find_item.next_target", finder.getName(), currentFindItemName())
                        .withStyle(ChatFormatting.GOLD));
            } else {
                broadcast(Component.translatable("challenge-library.find_item.new_target", currentFindItemName())
                        .withStyle(ChatFormatting.GOLD));
            }
            return true;
        }

        private java.util.List<TargetItemCandidate> buildNearbyItemPool(net.minecraft.server.level.ServerLevel level) {
            // The default radius of 50 matches the radius used outside random mode.
            return buildNearbyItemPool(level, 50, 50);
        }

        /**
         * In random mode a round lasts the random-challenge interval, not the find-item duration.
         */
        private long resolveFindItemRoundDurationTicksForCurrentSelection() {
            boolean randomFindItemMode = this.randomChallengesActive && this.selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE);
            int minutes = randomFindItemMode ? ChallengeLibraryConfig.getRandomChallengesIntervalMinutes()
                    : ChallengeLibraryConfig.getFindItemOrDieMinutes();
            return minutesToTicks(minutes);
        }

        private int getFindItemSearchRadius() {
            boolean randomFindItemMode = this.randomChallengesActive && this.selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE);
            return randomFindItemMode ? ChallengeLibraryConfig.getRandomFindItemSearchRadius() : 50;
        }

        private java.util.List<TargetItemCandidate> buildNearbyItemPool(net.minecraft.server.level.ServerLevel level, int radius) {
            return buildNearbyItemPool(level, radius, radius);
        }
    }
}
