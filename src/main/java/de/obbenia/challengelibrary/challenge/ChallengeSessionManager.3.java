package de.obbenia.challengelibrary.challenge;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public final class ChallengeSessionManager {

    /**
     * Damage type used to kill players who fail a random find-item round.
     */
    private static final ResourceKey<DamageType> FAILED_TO_FIND_ITEM_DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.parse("challenge-library:failed_to_find_item")
    );

    public static final class Session {
        private final MinecraftServer server;
        private Item currentFindItemTarget = Items.AIR;
        private boolean randomFindItemRoundCompleted;
        private final Map<String, String> blockDropMap = new HashMap<>();
        private final Map<String, String> mobDropMap = new HashMap<>();
        /**
         * Both durations are read from the config once, when the session is created.
         */
        private long findItemRoundDurationTicks = minutesToTicks(ChallengeLibraryConfig.getFindItemOrDieMinutes());

        private final Map<UUID, Map<Block, Long>> lastBlockPlacedTick = new HashMap<>();
        private final Map<UUID, Long> lastBlockCooldownMessageTick = new HashMap<>();
        private long blockCooldownTicks = secondsToTicks(ChallengeLibraryConfig.getBlockCooldownSeconds());
        private double higherLevelBorderCenterX;
        private double higherLevelBorderCenterZ;
        private boolean higherLevelBorderCenterInitialized;
        /**
         * -1 means no border has been applied since the last reset.
         */
        private double lastHigherLevelBorderDiameter = -1;
        private int lastHigherLevelBorderLevel = -1;
        private Set<ChallengeType> selectedChallenges = EnumSet.of(ChallengeType.NONE);
        private boolean started;
        private long startWorldTick;
        private long randomModeNextSwitchTick = -1;
        private long randomModeWarningAnnouncedForSwitchTick = -1;
        private boolean randomChallengesActive;
        private UUID backupControllerUuid;

        private void tickRandomMode() {
            if (!randomChallengesActive) {
                return;
            }
            long worldTick = server.overworld().getGameTime();
            // Only NONE selected means random mode has no rolled challenge yet. One is rolled
            // unstarted, then either started at once or offered through the start button.
            if (selectedChallenges.contains(ChallengeType.NONE)) {
                rollRandomChallenge(false);
                if (ChallengeLibraryConfig.isAutoStartOnWorldJoin()) {
                    start();
                } else {
                    broadcast(createStartButton());
                }
                randomModeNextSwitchTick = worldTick + minutesToTicks(ChallengeLibraryConfig.getRandomChallengesIntervalMinutes());
                save();
                return;
            }
            // The switch timer only runs once the session has started.
            if (!started) {
                return;
            }
            // A non-positive switch tick (-1 after a reset) gets a fresh full interval and a
            // cleared warning marker.
            if (randomModeNextSwitchTick <= 0) {
                randomModeNextSwitchTick = worldTick + minutesToTicks(ChallengeLibraryConfig.getRandomChallengesIntervalMinutes());
                randomModeWarningAnnouncedForSwitchTick = -1;
            }
            long ticksUntilSwitch = randomModeNextSwitchTick - worldTick;
            // The warning covers the last 200 ticks before a switch. Comparing against the switch
            // tick makes it fire once per switch, not on every tick in that window.
            if (ticksUntilSwitch <= 200 && ticksUntilSwitch > 0 && randomModeWarningAnnouncedForSwitchTick != randomModeNextSwitchTick) {
                broadcast(Component.translatable("challenge-library.random_mode.switch_warning",
                                currentRandomChallengeName().copy().withStyle(ChatFormatting.AQUA))
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                randomModeWarningAnnouncedForSwitchTick = randomModeNextSwitchTick;
            }

            if (worldTick >= randomModeNextSwitchTick) {
                // An unfinished find-item round with a real target kills every living player
                // through the custom damage type before the switch. Float.MAX_VALUE covers any
                // health.
                if (selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)
                        && !randomFindItemRoundCompleted
                        && currentFindItemTarget != Items.AIR) {
                    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                        if (player.isAlive() && !player.isRemoved()) {
                            player.hurt(
                                    player.level().damageSources().source(FAILED_TO_FIND_ITEM_DAMAGE_TYPE),
                                    Float.MAX_VALUE
                            );
                        }
                    }
                    // The find-item state is cleared so the old target does not carry over into
                    // the next roll.
                    clearFindItemOrDieState();
                }

                // The new challenge starts immediately because the session was already running.
                rollRandomChallenge(true);
                randomModeNextSwitchTick = worldTick + minutesToTicks(ChallengeLibraryConfig.getRandomChallengesIntervalMinutes());
                randomModeWarningAnnouncedForSwitchTick = -1;
                save();
            }
        }

        private void rollRandomChallenge(boolean startNow) {
            Set<ChallengeType> pool = ChallengeLibraryConfig.getRandomChallengesPool();
            // NETHER_START and NONE are never rolled. An empty pool leaves the selection and
            // started state unchanged.
            pool.remove(ChallengeType.NETHER_START);
            pool.remove(ChallengeType.NONE);
            if (pool.isEmpty()) {
                return;
            }
            List<ChallengeType> list = pool.stream().toList();
            ChallengeType next = list.get(server.overworld().getRandom().nextInt(list.size()));
            // Artifacts of the previous challenge are cleared before the selection is replaced.
            clearChallengeArtifacts();
            selectedChallenges = EnumSet.of(next);
            started = startNow;
            // The start tick is only set once (while still <= 0), so it keeps the original start
            // across switches.
            if (startNow && startWorldTick <= 0) {
                startWorldTick = server.overworld().getGameTime();
            }
            // A random find-item round lasts exactly one switch interval, so it ends at the next
            // switch. The warning is red for intervals under 10 minutes.
            if (next == ChallengeType.FIND_THE_ITEM_OR_DIE) {
                int interval = ChallengeLibraryConfig.getRandomChallengesIntervalMinutes();
                findItemRoundDurationTicks = minutesToTicks(interval);
                randomFindItemRoundCompleted = false;
                broadcast(Component.translatable("challenge-library.random_mode.find_item_warning", interval)
                        .withStyle(interval < 10 ? ChatFormatting.RED : ChatFormatting.GOLD, ChatFormatting.BOLD));
            } else {
                // Any other challenge restores the configured find-item duration for later manual
                // use.
                findItemRoundDurationTicks = minutesToTicks(ChallengeLibraryConfig.getFindItemOrDieMinutes());
                randomFindItemRoundCompleted = false;
            }
            broadcast(Component.translatable("challenge-library.random_mode.switched",
                            next.displayNameComponent().copy().withStyle(ChatFormatting.AQUA))
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
            syncChallengeStateToAll();
        }

        /**
         * Reads the current randomChallengesActive config value (no param) and applies the side-effects.
         */
        public void onRandomModeSettingChanged() {
            randomChallengesActive = ChallengeLibraryConfig.isRandomChallengesActive();
            if (randomChallengesActive) {
                // The config shows NONE without overwriting the last manual selection, which the
                // disable branch restores.
                ChallengeLibraryConfig.setSelectedChallengesWithoutUpdatingManual(EnumSet.of(ChallengeType.NONE));
                long worldTick = server.overworld().getGameTime();
                randomModeNextSwitchTick = worldTick + minutesToTicks(ChallengeLibraryConfig.getRandomChallengesIntervalMinutes());
                randomModeWarningAnnouncedForSwitchTick = -1;
                broadcast(Component.translatable("challenge-library.random_mode.started",
                                ChallengeLibraryConfig.getRandomChallengesIntervalMinutes())
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                // The rolled challenge is not started yet; the next lines start it or offer a
                // start button.
                rollRandomChallenge(false);
                if (ChallengeLibraryConfig.isAutoStartOnWorldJoin()) {
                    start();
                } else {
                    broadcast(createStartButton());
                }
            } else {
                randomModeNextSwitchTick = -1;
                randomModeWarningAnnouncedForSwitchTick = -1;
                // Turning random mode off stops the session and returns to the last manual
                // selection.
                started = false;
                selectedChallenges = EnumSet.copyOf(ChallengeLibraryConfig.getLastManualSelectedChallenges());
                ChallengeLibraryConfig.setSelectedChallengesWithoutUpdatingManual(selectedChallenges);
            }
            save();
            syncChallengeStateToAll();
        }

        private void enforceNoToolsForPlayer(ServerPlayer player) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (!isDisabledToolItem(stack)) {
                    continue;
                }
                // Disabled tools in the inventory have any damage reset to zero.
                if (stack.isDamageableItem() && stack.getDamageValue() != 0) {
                    stack.setDamageValue(0);
                }
            }

            boolean changedCraftingResult = false;
            for (Slot slot : player.containerMenu.slots) {
                // Only crafting result slots are checked, so a disabled tool can be crafted but
                // never taken.
                if (!(slot instanceof ResultSlot)) {
                    continue;
                }
                ItemStack stack = slot.getItem();
                if (!isDisabledToolItem(stack)) {
                    continue;
                }
                slot.setByPlayer(ItemStack.EMPTY);
                changedCraftingResult = true;
            }
            // Changes are sent to the client only when a result slot was actually cleared.
            if (changedCraftingResult) {
                player.containerMenu.broadcastChanges();
            }
        }

        private void enforceHigherLevelBiggerBorder() {
            // In nether mode the center can still be unset after this call when nobody is in the
            // nether. The border is then left as it is and the next call tries again.
            ensureHigherLevelBorderCenterInitialized();
            if (!higherLevelBorderCenterInitialized) {
                return;
            }
            int increasePerLevel = ChallengeLibraryConfig.getHigherLevelBiggerBorderIncrease();
            int totalLevel = getTotalPlayerLevels();
            // Two blocks plus the per-level increase for every summed level. For example, players
            // at levels 2, 5 and 0 with an increase of 4 give 2 + 7 * 4 = 30 blocks.
            double diameter = 2.0D + (double) totalLevel * increasePerLevel;
            // The growth message appears only when a previous level is known (not -1) and the
            // total has risen. The first apply after a reset and any shrink stay silent.
            if (lastHigherLevelBorderLevel >= 0 && totalLevel > lastHigherLevelBorderLevel) {
                if (ChallengeLibraryConfig.isShowExtraInfoMessages()) {
                    broadcast(Component.translatable("challenge-library.higher_level_bigger_border.grown",
                                    (int) diameter,
                                    totalLevel)
                            .withStyle(ChatFormatting.GREEN));
                }
            }
            lastHigherLevelBorderLevel = totalLevel;
            lastHigherLevelBorderDiameter = diameter;
            double vanillaBorderDiameter = diameter;
            double borderCenterX = getHigherLevelBorderCenterForDiameterX(vanillaBorderDiameter);
            double borderCenterZ = getHigherLevelBorderCenterForDiameterZ(vanillaBorderDiameter);
            // Every dimension gets the same center and size, with no coordinate scaling between
            // overworld and nether.
            for (ServerLevel level : server.getAllLevels()) {
                WorldBorder border = level.getWorldBorder();
                border.setCenter(borderCenterX, borderCenterZ);
                border.setSize(vanillaBorderDiameter);
                // With a border only a few blocks wide, any nonzero warning distance would keep
                // players in the warning zone all the time.
                border.setWarningBlocks(0);
            }
        }

        /**
         * Compute the target border diameter for this level-based challenge:
         * base 2.0 + increase per total player level.
         */
        private double computeHigherLevelBorderDiameter(int increasePerLevel) {
            return 2.0D + (double) getTotalPlayerLevels() * increasePerLevel;
        }

        /** Sum of {@code experienceLevel} of every online player on the server. */
        private int getTotalPlayerLevels() {
            int totalLevel = 0;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Negative levels count as zero.
                totalLevel += Math.max(0, player.experienceLevel);
            }
            return totalLevel;
        }
        private void ensureHigherLevelBorderCenterInitialized() {
            if (higherLevelBorderCenterInitialized) {
                return;
            }

            // With both the border and nether start challenges running, the center comes from the
            // first player found in the nether. Without one, nothing is set and nothing is saved.
            boolean netherBorderMode = started
                    && selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)
                    && selectedChallenges.contains(ChallengeType.NETHER_START);
            if (netherBorderMode) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    if (player.level().dimension() == Level.NETHER) {
                        higherLevelBorderCenterX = player.blockPosition().getX();
                        higherLevelBorderCenterZ = player.blockPosition().getZ();
                        higherLevelBorderCenterInitialized = true;
                        save();
                        return;
                    }
                }
                return;
            }

            // Otherwise the center is the block position of the first online player, or the origin
            // when nobody is online. Once set, it stays fixed until the flag is cleared.
            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            if (!players.isEmpty()) {
                ServerPlayer player = players.getFirst();
                higherLevelBorderCenterX = player.blockPosition().getX();
                higherLevelBorderCenterZ = player.blockPosition().getZ();
            } else {
                higherLevelBorderCenterX = 0.0D;
                higherLevelBorderCenterZ = 0.0D;
            }
            higherLevelBorderCenterInitialized = true;
            // The center is saved so the border does not jump to a different player after a
            // reload.
            save();
        }

        private double getHigherLevelBorderCenterForDiameterX(double diameter) {
            return higherLevelBorderCenterX + borderCenterOffsetForDiameter(diameter);
        }

        private double getHigherLevelBorderCenterForDiameterZ(double diameter) {
            return higherLevelBorderCenterZ + borderCenterOffsetForDiameter(diameter);
        }

        /**
         * An odd whole diameter moves the center half a block so that both edges fall on block
         * boundaries. With a center block of 10, diameter 5 gives center 10.5 and spans x 8 to 13,
         * which is exactly five blocks. Diameter 4 keeps center 10 and spans 8 to 12.
         */
        private static double borderCenterOffsetForDiameter(double diameter) {
            int wholeDiameter = (int) Math.round(diameter);
            return (wholeDiameter & 1) == 0 ? 0.0D : 0.5D;
        }

        /**
         * Resets cached diameter and level and re-applies the border if the challenge is running.
         */
        private void onHigherLevelBorderSettingChanged() {
            lastHigherLevelBorderDiameter = -1;
            lastHigherLevelBorderLevel = -1;
            if (started && selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
                enforceHigherLevelBiggerBorder();
                save();
            }
        }

        private void enforceSpawnInsideHigherLevelBorder(ServerPlayer player) {
            if (!(player.level() instanceof ServerLevel serverLevel)) {
                return;
            }
            ensureHigherLevelBorderCenterInitialized();

            int increasePerLevel = ChallengeLibraryConfig.getHigherLevelBiggerBorderIncrease();
            double diameter = computeHigherLevelBorderDiameter(increasePerLevel);
            double centerX = getHigherLevelBorderCenterForDiameterX(diameter);
            double centerZ = getHigherLevelBorderCenterForDiameterZ(diameter);
            // The clamp range is inset by half a block so the player's center ends up in the
            // middle of an edge block. For example, center 10.5 and diameter 5 give half 2.5 and x
            // limited to 8.5 through 12.5.
            double half = diameter / 2.0;
            double minX = centerX - half + 0.5;
            double maxX = centerX + half - 0.5;
            double minZ = centerZ - half + 0.5;
            double maxZ = centerZ + half - 0.5;

            double targetX = Mth.clamp(player.getX(), minX, maxX);
            double targetZ = Mth.clamp(player.getZ(), minZ, maxZ);
            int targetBlockX = Mth.floor(targetX);
            int targetBlockZ = Mth.floor(targetZ);
            // When no standing position is found (null), the target falls back to one block above
            // the heightmap surface. It is never lower than one block above the level's minimum Y.
            BlockPos safeFeet = findSafeStandingPos(serverLevel, targetBlockX, targetBlockZ);
            double targetY;
            if (safeFeet != null) {
                targetY = safeFeet.getY();
            } else {
                BlockPos surface = serverLevel.getHeightmapPos(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        new BlockPos(targetBlockX, serverLevel.getMinY(), targetBlockZ)
                );
                targetY = Math.max(serverLevel.getMinY() + 1.0, surface.getY() + 1.0);
            }
            // A teleport happens only for a horizontal shift of more than 0.01 blocks or when the
            // player is over two blocks below the target height. Players above the ground are not
            // pulled down.
            boolean needsCorrection = Math.abs(targetX - player.getX()) > 0.01
                    || Math.abs(targetZ - player.getZ()) > 0.01
                    || player.getY() < targetY - 2.0;
            if (!needsCorrection) {
                return;
            }
            // The player arrives with zero velocity and keeps the current yaw and pitch.
            player.teleport(new TeleportTransition(
                    serverLevel,
                    new Vec3(targetX, targetY, targetZ),
                    Vec3.ZERO,
                    player.getYRot(),
                    player.getXRot(),
                    TeleportTransition.DO_NOTHING
            ));
            grantTeleportGrace(
                    player,
                    160L,
                    40L
            );
        }

        /**
         * Auf dedizierten Servern wird, wenn kein Admin online ist, ein zufälliger Spieler als
         * Backup-Controller gewählt und der neue Zustand allen Clients mitgeteilt.
         */
        private void updateController() {
            UUID previousController = backupControllerUuid;
            // Outside a dedicated server there is never a backup controller; a leftover one is
            // cleared and announced.
            if (!server.isDedicatedServer()) {
                if (backupControllerUuid != null) {
                    backupControllerUuid = null;
                    syncChallengeStateToAll();
                }
                return;
            }
            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            if (players.isEmpty()) {
                if (backupControllerUuid != null) {
                    backupControllerUuid = null;
                    syncChallengeStateToAll();
                }
                return;
            }

            boolean anyAdminOnline = false;
            for (ServerPlayer p : players) {
                if (server.getPlayerList().isOp(new NameAndId(p.getGameProfile()))) {
                    anyAdminOnline = true;
                    break;
                }
            }

            if (anyAdminOnline) {
                if (backupControllerUuid != null) {
                    backupControllerUuid = null;
                    syncChallengeStateToAll();
                }
                return;
            }

            // A backup controller is kept for as long as it stays online.
            if (backupControllerUuid != null) {
                ServerPlayer current = server.getPlayerList().getPlayer(backupControllerUuid);
                if (current != null) {
                    return;
                }
            }

            // A random online player becomes the new backup controller.
            ServerPlayer newController = players.get(server.overworld().getRandom().nextInt(players.size()));
            backupControllerUuid = newController.getUUID();
            debug("updateController -> new backup controller: " + newController.getGameProfile().name());
            newController.sendSystemMessage(Component.translatable("challenge-library.session.new_controller")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            // Everyone is synced only when the controller actually changed; the new controller
            // always gets its own sync.
            if (!Objects.equals(previousController, backupControllerUuid)) {
                syncChallengeStateToAll();
            }
            syncChallengeState(newController);
        }

        /**
         * Prüft, ob ein Spieler die Challenges steuern darf.
         * Auf Singleplayer: immer wahr. Auf Server: nur Ops,
         * außer wenn keine_r der Admins online ist → dann Backup-Controller.
         */
        public boolean isAllowed(ServerPlayer player) {
            if (!server.isDedicatedServer()) {
                return true;
            }
            if (server.getPlayerList().isOp(new NameAndId(player.getGameProfile()))) {
                return true;
            }

            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            boolean anyAdminOnline = false;
            for (ServerPlayer p : players) {
                if (server.getPlayerList().isOp(new NameAndId(p.getGameProfile()))) {
                    anyAdminOnline = true;
                    break;
                }
            }
            if (anyAdminOnline) {
                return false;
            }

            // With no backup controller set (null) this is false.
            return player.getUUID().equals(backupControllerUuid);
        }

        public boolean canPlaceBlock(ServerPlayer player, Block block) {
            if (!started || !selectedChallenges.contains(ChallengeType.BLOCK_COOLDOWN)) {
                return true;
            }

            // Cooldowns are tracked per player and per block type, in world ticks.
            Map<Block, Long> playerMap = lastBlockPlacedTick.get(player.getUUID());
            if (playerMap == null) {
                return true;
            }

            Long lastTick = playerMap.get(block);
            if (lastTick == null) {
                return true;
            }

            long worldTick = server.overworld().getGameTime();
            // For example, a block placed at tick 1000 with a 100-tick cooldown can be placed
            // again from tick 1100.
            return (worldTick - lastTick) >= blockCooldownTicks;
        }

        /**
         * This does not check whether the challenge is running. The result never goes below 0.
         */
        public long getBlockCooldownRemainingTicks(ServerPlayer player, Block block) {
            Map<Block, Long> playerMap = lastBlockPlacedTick.get(player.getUUID());
            if (playerMap == null) {
                return 0;
            }

            Long lastTick = playerMap.get(block);
            if (lastTick == null) {
                return 0;
            }

            long worldTick = server.overworld().getGameTime();
            return Math.max(0, blockCooldownTicks - (worldTick - lastTick));
        }

        public void onBlockPlaced(ServerPlayer player, Block block) {
            lastBlockPlacedTick
                    .computeIfAbsent(player.getUUID(), k -> new HashMap<>())
                    .put(block, server.overworld().getGameTime());
        }

        public boolean shouldSendBlockCooldownMessage(ServerPlayer player) {
            // -1 means no message has been sent yet, so the first one is always allowed.
            long lastMsgTick = lastBlockCooldownMessageTick.getOrDefault(player.getUUID(), -1L);
            if (lastMsgTick < 0) {
                return true;
            }
            long worldTick = server.overworld().getGameTime();
            // Cooldown messages are limited to one per 20 ticks for each player.
            return (worldTick - lastMsgTick) >= 20;
        }

        public void recordBlockCooldownMessageSent(ServerPlayer player) {
            lastBlockCooldownMessageTick.put(player.getUUID(), server.overworld().getGameTime());
        }

        /**
         * Wendet die aktuell ausgewählten Challenges an.
         */
        private void applyChallengeRules() {
            if (selectedChallenges.contains(ChallengeType.NEW_CHUNK_RANDOM_MOB)) {
                enforceNewChunkRandomMobChallenge();
            }
            if (selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)) {
                enforceFindTheItemOrDieChallenge();
            }
            if (selectedChallenges.contains(ChallengeType.DONT_STOP_MOVING)) {
                enforceDontStopMovingChallenge();
            }
            if (selectedChallenges.contains(ChallengeType.CHANGING_GRAVITY)) {
                enforceChangingGravityChallenge();
            }
        }

        /**
         * Modifiziert Block-Drops entsprechend der BLOCK_DROP_RANDOMIZER Challenge.
         */
        public void modifyBlockDrops(ServerLevel level, BlockState state, List<ItemStack> drops) {
            if (!started || !selectedChallenges.contains(ChallengeType.BLOCK_DROP_RANDOMIZER)) {
                return;
            }
            String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            // Each block id is mapped once to a random item id. The mapping is saved, so later
            // breaks of that block drop the same item.
            String dropItemId = blockDropMap.get(blockId);

            if (dropItemId == null) {
                // The candidate pool comes from the level where the block is first broken.
                List<Item> candidates = buildDimensionItemPool(level);
                if (candidates.isEmpty()) {
                    return;
                }
                Item randomItem = candidates.get(level.getRandom().nextInt(candidates.size()));
                dropItemId = BuiltInRegistries.ITEM.getKey(randomItem).toString();
                blockDropMap.put(blockId, dropItemId);
                save();
            }

            // An id that no longer resolves gives AIR and leaves the drops unchanged.
            Item dropItem = BuiltInRegistries.ITEM.getOptional(Identifier.parse(dropItemId)).orElse(Items.AIR);
            if (dropItem != Items.AIR) {
                // All drops become one stack of the mapped item. It keeps the count of the first
                // original drop, or 1 if the block dropped nothing.
                int count = drops.isEmpty() ? 1 : drops.getFirst().getCount();
                drops.clear();
                drops.add(new ItemStack(dropItem, count));
            }
        }

        /**
         * Modifiziert Mob-Drops entsprechend der MOB_DROP_RANDOMIZER Challenge.
         * @return true wenn ein zufälliger Drop erzeugt wurde
         */
        public boolean modifyEntityDrops(ServerLevel level, LivingEntity entity) {
            if (!started || !selectedChallenges.contains(ChallengeType.MOB_DROP_RANDOMIZER)) {
                return false;
            }
            // Mob drops are mapped by entity type the same way as block drops and are saved on
            // first use.
            String entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
            String dropItemId = mobDropMap.get(entityTypeId);

            if (dropItemId == null) {
                List<Item> candidates = buildDimensionItemPool(level);
                if (candidates.isEmpty()) {
                    return false;
                }
                Item randomItem = candidates.get(level.getRandom().nextInt(candidates.size()));
                dropItemId = BuiltInRegistries.ITEM.getKey(randomItem).toString();
                mobDropMap.put(entityTypeId, dropItemId);
                save();
            }

            Item dropItem = BuiltInRegistries.ITEM.getOptional(Identifier.parse(dropItemId)).orElse(Items.AIR);
            if (dropItem != Items.AIR) {
                // One extra item is spawned at the entity; the normal drop list is not touched
                // here.
                entity.spawnAtLocation(level, new ItemStack(dropItem, 1));
                return true;
            }
            return false;
        }

    }
}
