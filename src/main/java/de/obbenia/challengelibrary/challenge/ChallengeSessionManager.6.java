package de.obbenia.challengelibrary.challenge;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

public final class ChallengeSessionManager {
    /**
     * Built once from the entity registry, leaving out the ender dragon and every type that cannot
     * be summoned.
     */
    private static final List<EntityType<?>> RANDOM_CHUNK_MOB_POOL = BuiltInRegistries.ENTITY_TYPE.stream()
        .filter(type -> type != EntityTypes.ENDER_DRAGON)
        .filter(EntityType::canSummon)
        .toList();

    /**
     * Holds the entity id rather than the entity, and the type id as text, so the mob can be
     * looked up and named after it is gone.
     */
    private record ActiveChunkMobChallenge(int chunkX, int chunkZ, int mobEntityId, String entityTypeId) {
    }

    /**
     * Runtime state for one challenge session.
     */
    public static final class Session {
        private final MinecraftServer server;
        /**
         * Keys come from ChunkPos.pack of x and z only and carry no dimension, so the same chunk
         * coordinates in another dimension already count as visited.
         */
        private final Set<Long> visitedChunks = new HashSet<>();
        private final Deque<EntityType<?>> randomChunkMobBag = new ArrayDeque<>();
        private ActiveChunkMobChallenge activeChunkMobChallenge;
        /**
         * Items.AIR stands for "no current target" and disables the compass and outline updates.
         */
        private Item currentFindItemTarget = Items.AIR;
        private ResourceKey<Level> findItemTargetDimension = null;
        private BlockPos findItemTargetCompassOffsetPos = null;
        private final Set<UUID> escapedNetherPlayers = new HashSet<>();
        // ====================================================================================
        // ITEM, BLOCK & COMPASS SYSTEM (Target, Pools & Interactions)
        // ====================================================================================

        private Set<ChallengeType> selectedChallenges = EnumSet.of(ChallengeType.NONE);
        private boolean started;

        // --- Entity & Inventory Tracking ---

        private void updateItemCompassesInInventory(ServerPlayer player) {
            // When inactive or without a target, compasses are left as they are; trackers are only
            // stripped below, once a target exists but has no position.
            if (!this.started || !this.selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)
                || this.currentFindItemTarget == Items.AIR) {
                return;
            }

            GlobalPos globalPos = null;
            if (this.findItemTargetCompassOffsetPos != null) {
                // Without a stored target dimension, the compass points at the offset position in
                // whichever dimension the player is in.
                globalPos = GlobalPos.of(this.findItemTargetDimension != null ? this.findItemTargetDimension : player.level().dimension(), this.findItemTargetCompassOffsetPos);
            }

            boolean changed = false;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (this.isItemCompass(stack)) {
                    if (globalPos != null) {
                        LodestoneTracker currentTracker = stack.get(DataComponents.LODESTONE_TRACKER);
                        // The tracker is only rewritten when the target differs, so an unchanged
                        // compass does not mark the inventory dirty on every call.
                        boolean needsUpdate = true;

                        if (currentTracker != null && currentTracker.target().isPresent()) {
                            GlobalPos currentPos = currentTracker.target().get();
                            // Dimensions are compared by identity, which works because ResourceKey
                            // instances are interned.
                            if (currentPos.dimension() == globalPos.dimension() && currentPos.pos().equals(globalPos.pos())) {
                                needsUpdate = false;
                            }
                        }

                        if (needsUpdate) {
                            // The tracked flag is false so the compass keeps its target even
                            // though no lodestone stands at that position.
                            stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(globalPos), false));
                            changed = true;
                        }
                    } else if (stack.has(DataComponents.LODESTONE_TRACKER)) {
                        stack.remove(DataComponents.LODESTONE_TRACKER);
                        changed = true;
                    }
                }
            }

            // The stack held on the cursor lives outside the inventory slots, so a compass being
            // dragged is updated separately.
            ItemStack carried = player.containerMenu.getCarried();
            if (this.isItemCompass(carried)) {
                if (globalPos != null) {
                    LodestoneTracker currentTracker = carried.get(DataComponents.LODESTONE_TRACKER);
                    boolean needsUpdate = true;

                    if (currentTracker != null && currentTracker.target().isPresent()) {
                        GlobalPos currentPos = currentTracker.target().get();
                        if (currentPos.dimension() == globalPos.dimension() && currentPos.pos().equals(globalPos.pos())) {
                            needsUpdate = false;
                        }
                    }

                    if (needsUpdate) {
                        carried.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(globalPos), false));
                        changed = true;
                    }
                } else if (carried.has(DataComponents.LODESTONE_TRACKER)) {
                    carried.remove(DataComponents.LODESTONE_TRACKER);
                    changed = true;
                }
            }

            // Menus are only re-sent when at least one compass changed, which avoids a sync every
            // call.
            if (changed) {
                player.getInventory().setChanged();
                // Sync the player's inventory menu with the client.
                player.inventoryMenu.broadcastChanges();
                if (player.containerMenu != player.inventoryMenu) {
                    // Broadcast to the active containerMenu (e.g., furnace) so the client sees the updated slot items.
                    player.containerMenu.broadcastChanges();
                }
            }
        }

        // --- Nether Start Specific Logic ---

        private Item pickPreferredFindItemForNetherStart(ServerLevel level, List<Item> candidates, ServerPlayer finder) {
            // Items.AIR means "no preference" here and is returned whenever no wood or tool target
            // from the current chunk fits.
            if (!this.selectedChallenges.contains(ChallengeType.NETHER_START) || level.dimension() != Level.NETHER) {
                return Items.AIR;
            }

            // If the finder is unusable, the first live player in the same level stands in; with
            // none, there is no chunk to inspect.
            ServerPlayer reference = finder;
            if (reference == null || reference.level() != level || !reference.isAlive() || reference.isRemoved()) {
                reference = null;
                for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                    if (player.level() == level && player.isAlive() && !player.isRemoved()) {
                        reference = player;
                        break;
                    }
                }
            }

            if (reference == null) {
                return Items.AIR;
            }

            Set<Item> chunkItems = this.buildCurrentChunkItemPool(level, reference.blockPosition());
            if (chunkItems.isEmpty()) {
                return Items.AIR;
            }

            List<Item> wood = new ArrayList<>();
            List<Item> tool = new ArrayList<>();
            for (Item candidate : candidates) {
                if (!chunkItems.contains(candidate)) {
                    continue;
                }
                if (NETHER_START_WOOD_TARGETS.contains(candidate)) {
                    wood.add(candidate);
                } else if (NETHER_START_TOOL_TARGETS.contains(candidate)) {
                    tool.add(candidate);
                }
            }

            // Wood targets win over tool targets whenever any wood candidate is present in the
            // chunk; the choice within a group is uniform.
            if (!wood.isEmpty()) {
                return wood.get(level.getRandom().nextInt(wood.size()));
            }
            if (!tool.isEmpty()) {
                return tool.get(level.getRandom().nextInt(tool.size()));
            }

            return Items.AIR;
        }

        private Set<Item> buildCurrentChunkItemPool(ServerLevel level, BlockPos center) {
            Set<Item> pool = new HashSet<>();
            // An arithmetic shift floors toward negative infinity, so block x -1 gives chunk -1
            // and block x 17 gives chunk 1.
            int chunkX = center.getX() >> 4;
            int chunkZ = center.getZ() >> 4;

            // Only an already loaded chunk is read, so building the pool never loads or generates
            // one and yields an empty set otherwise.
            if (!level.hasChunk(chunkX, chunkZ)) {
                return pool;
            }

            LevelChunk chunk = level.getChunk(chunkX, chunkZ);

            for (LevelChunkSection section : chunk.getSections()) {
                if (section != null && !section.hasOnlyAir()) {
                    section.getStates().getAll(state -> {
                        Block block = state.getBlock();
                        if (block != Blocks.AIR) {
                            Item item = block.asItem();
                            if (item != Items.AIR && isItemAllowedForDimension(item, level.dimension())) {
                                pool.add(item);
                            }
                        }
                    });
                }
            }

            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (blockEntity instanceof Container container) {
                    for (int i = 0; i < container.getContainerSize(); i++) {
                        ItemStack stack = container.getItem(i);
                        if (!stack.isEmpty() && isItemAllowedForDimension(stack.getItem(), level.dimension())) {
                            pool.add(stack.getItem());
                        }
                    }
                }
            }

            // The box spans the full build height of the chunk, so mobs and dropped items at any Y
            // count.
            AABB chunkBox = new AABB(chunkX * 16.0, level.getMinY(), chunkZ * 16.0,
                (chunkX * 16.0) + 16.0, level.getMaxY(), (chunkZ * 16.0) + 16.0);

            for (Entity entity : level.getEntities((Entity) null, chunkBox, e -> e instanceof Mob || e instanceof ItemEntity)) {
                if (entity instanceof Mob mob) {
                    // A mob contributes its one fixed common drop, not what it carries or wears.
                    Item commonDrop = getCommonDrop(mob.getType());
                    if (commonDrop != Items.AIR && isItemAllowedForDimension(commonDrop, level.dimension())) {
                        pool.add(commonDrop);
                    }
                } else if (entity instanceof ItemEntity itemEntity) {
                    Item item = itemEntity.getItem().getItem();
                    if (isItemAllowedForDimension(item, level.dimension())) {
                        pool.add(item);
                    }
                }
            }

            return pool;
        }

        private void updateFindItemTargetOutline() {
            if (!this.started || !this.selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)) {
                return;
            }

            if (!ChallengeLibraryConfig.isFindItemTargetBlockOutline() || this.currentFindItemTarget == Items.AIR) {
                return;
            }

            if (this.currentFindItemTarget instanceof BlockItem blockItem) {
                long now = this.server.overworld().getGameTime();
                // Overworld game time keeps the refresh in step for players in every dimension:
                // once every 10 ticks, twice a second at 20 ticks per second.
                if (now % 10 != 0) {
                    return;
                }

                Block targetBlock = blockItem.getBlock();

                for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                    if (!player.isAlive() || player.isRemoved() || !(player.level() instanceof ServerLevel level)) {
                        continue;
                    }

                    // With radius 20 each refresh scans up to 41 x 41 x 41 = 68,921 positions per
                    // player.
                    BlockPos match = this.findNearestMatchingBlock(level, player.blockPosition(), targetBlock, 20);
                    if (match == null) {
                        continue;
                    }

                    this.showBlockOutlineParticles(player, match);
                }
            }
        }

        private BlockPos findNearestMatchingBlock(ServerLevel level, BlockPos center, Block targetBlock, int radius) {
            int radiusSqr = radius * radius;
            WorldBorder border = level.getWorldBorder();
            BlockPos best = null;
            int bestDist = Integer.MAX_VALUE;

            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dy = -radius; dy <= radius; dy++) {
                        int distSqr = (dx * dx) + (dy * dy) + (dz * dz);
                        // Positions outside the sphere or not strictly closer than the best so far
                        // are skipped, so on equal distance the first match in dx, dz, dy order is
                        // kept.
                        if (distSqr > radiusSqr || distSqr >= bestDist) {
                            continue;
                        }

                        BlockPos pos = center.offset(dx, dy, dz);
                        if (!border.isWithinBounds(pos)) {
                            continue;
                        }
                        if (level.getBlockState(pos).getBlock() == targetBlock) {
                            bestDist = distSqr;
                            // immutable() keeps the result from sharing a position object that may
                            // be reused.
                            best = pos.immutable();
                        }
                    }
                }
            }
            return best;
        }

        private void showBlockOutlineParticles(ServerPlayer player, BlockPos blockPos) {
            ServerLevel level = player.level();
            double minX = blockPos.getX();
            double minY = blockPos.getY();
            double minZ = blockPos.getZ();
            double maxX = minX + 1.0;
            double maxY = minY + 1.0;
            double maxZ = minZ + 1.0;

            double step = 0.25;
            // With a step of 0.25, t takes 0, 0.25, 0.5, 0.75 and 1; the 1.0001 bound keeps the
            // last point despite rounding. Twelve edges times five points means 60 particles per
            // outline, sent only to this player.
            for (double t = 0.0; t <= 1.0001; t += step) {
                double x = minX + t;
                double y = minY + t;
                double z = minZ + t;

                level.sendParticles(player, ParticleTypes.END_ROD, true, false, x, minY, minZ, 1, 0.0, 0.0, 0.0, 0.0); // X-axis bottom front
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, x, minY, maxZ, 1, 0.0, 0.0, 0.0, 0.0); // X-axis bottom back
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, x, maxY, minZ, 1, 0.0, 0.0, 0.0, 0.0); // X-axis top front
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, x, maxY, maxZ, 1, 0.0, 0.0, 0.0, 0.0); // X-axis top back

                level.sendParticles(player, ParticleTypes.END_ROD, true, false, minX, y, minZ, 1, 0.0, 0.0, 0.0, 0.0); // Y-axis front left
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, minX, y, maxZ, 1, 0.0, 0.0, 0.0, 0.0); // Y-axis back left
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, maxX, y, minZ, 1, 0.0, 0.0, 0.0, 0.0); // Y-axis front right
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, maxX, y, maxZ, 1, 0.0, 0.0, 0.0, 0.0); // Y-axis back right

                level.sendParticles(player, ParticleTypes.END_ROD, true, false, minX, minY, z, 1, 0.0, 0.0, 0.0, 0.0); // Z-axis bottom left
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, minX, maxY, z, 1, 0.0, 0.0, 0.0, 0.0); // Z-axis top left
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, maxX, minY, z, 1, 0.0, 0.0, 0.0, 0.0); // Z-axis bottom right
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, maxX, maxY, z, 1, 0.0, 0.0, 0.0, 0.0); // Z-axis top right
            }
        }

        private double distanceToBoxSqr(BlockPos center, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            double dx = Math.max(0, Math.max(minX - center.getX(), center.getX() - maxX));
            double dy = Math.max(0, Math.max(minY - center.getY(), center.getY() - maxY));
            double dz = Math.max(0, Math.max(minZ - center.getZ(), center.getZ() - maxZ));
            return (dx * dx) + (dy * dy) + (dz * dz);
        }

        private Item getCommonDrop(EntityType<?> type) {
            if (type == EntityTypes.ZOMBIE) return Items.ROTTEN_FLESH;
            if (type == EntityTypes.SKELETON) return Items.BONE;
            if (type == EntityTypes.CREEPER) return Items.GUNPOWDER;
            if (type == EntityTypes.SPIDER) return Items.STRING;
            if (type == EntityTypes.ENDERMAN) return Items.ENDER_PEARL;
            if (type == EntityTypes.PIG) return Items.PORKCHOP;
            if (type == EntityTypes.COW) return Items.BEEF;
            if (type == EntityTypes.CHICKEN) return Items.CHICKEN;
            if (type == EntityTypes.SHEEP) return Items.MUTTON;
            if (type == EntityTypes.SQUID) return Items.INK_SAC;
            if (type == EntityTypes.GLOW_SQUID) return Items.GLOW_INK_SAC;
            if (type == EntityTypes.IRON_GOLEM) return Items.IRON_INGOT;
            if (type == EntityTypes.BLAZE) return Items.BLAZE_ROD;
            if (type == EntityTypes.GHAST) return Items.GHAST_TEAR;
            if (type == EntityTypes.MAGMA_CUBE) return Items.MAGMA_CREAM;
            if (type == EntityTypes.SLIME) return Items.SLIME_BALL;
            if (type == EntityTypes.WITHER_SKELETON) return Items.WITHER_SKELETON_SKULL;
            if (type == EntityTypes.PIGLIN) return Items.GOLD_NUGGET;
            if (type == EntityTypes.DROWNED) return Items.COPPER_INGOT;
            if (type == EntityTypes.GUARDIAN) return Items.PRISMARINE_SHARD;
            if (type == EntityTypes.ELDER_GUARDIAN) return Items.PRISMARINE_SHARD;
            if (type == EntityTypes.SHULKER) return Items.SHULKER_SHELL;
            if (type == EntityTypes.RABBIT) return Items.RABBIT_HIDE;
            if (type == EntityTypes.COD) return Items.COD;
            if (type == EntityTypes.SALMON) return Items.SALMON;
            return Items.AIR;
        }

        private static List<Item> buildDimensionItemPool(ServerLevel level) {
            ResourceKey<Level> dimension = level.dimension();
            List<Item> pool = new ArrayList<>();

            for (Item item : BuiltInRegistries.ITEM) {
                if (!isItemAllowedForDimension(item, dimension)) {
                    continue;
                }
                pool.add(item);
            }

            return pool;
        }

        private static boolean isItemAllowedForDimension(Item item, ResourceKey<Level> dimension) {
            if (NON_SURVIVAL_ITEMS.contains(item)) {
                return false;
            }

            String itemName = item.getDescriptionId();
            // Matching is by substring of the description id, so every id containing one of these
            // words is excluded, including variants such as splash potions.
            if (itemName.contains("potion") || itemName.contains("enchanted_book") || itemName.contains("suspicious_stew") || itemName.contains("tipped_arrow")) {
                return false;
            }
            if (item instanceof SpawnEggItem) {
                return false;
            }

            // The Nether and the End use allow-lists, while the Overworld uses a deny-list; any
            // other dimension accepts every item that passes the checks above.
            if (dimension == Level.NETHER) {
                return NETHER_ONLY_ITEMS.contains(item);
            }
            if (dimension == Level.END) {
                return END_ONLY_ITEMS.contains(item);
            }
            if (dimension == Level.OVERWORLD && OVERWORLD_EXCLUDED_ITEMS.contains(item)) {
                return false;
            }

            return true;
        }

        // --- Random Chunk Mob Challenge ---

        private void enforceNewChunkRandomMobChallenge() {
            cleanupOrphanedChunkMobs();
            if (this.activeChunkMobChallenge != null) {
                ActiveChunkMobChallenge active = this.activeChunkMobChallenge;
                Mob trackedMob = getTrackedMob(active);
                if (trackedMob == null || !trackedMob.isAlive()) {
                    // The challenge is cleared before the announcement, and control then falls
                    // through to the spawn loop in the same call, so a new chunk mob can appear in
                    // the same tick the old one is defeated.
                    this.activeChunkMobChallenge = null;
                    // The type is resolved from the stored id rather than the entity, because the
                    // mob may already be removed; an unknown id shows "Unknown".
                    Component mobName = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(active.entityTypeId()))
                        .map(EntityType::getDescription)
                        .orElse(Component.literal("Unknown"));
                    for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                        // Only chunk x and z are compared, so players in another dimension at the
                        // same chunk coordinates also get the message.
                        if (player.chunkPosition().x() == active.chunkX() && player.chunkPosition().z() == active.chunkZ()) {
                            broadcastLocal(
                                player,
                                Component.translatable("challenge-library.chunk_mob.defeated", mobName)
                            );
                        }
                    }
                } else {
                    highlightTrackedMob(trackedMob);
                    enforceMobInsideChunk(trackedMob, active.chunkX(), active.chunkZ());
                    for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                        enforceChunkLock(player, active.chunkX(), active.chunkZ(), (ServerLevel) trackedMob.level());
                        showChunkLockHint(player, active);
                    }
                    // While the tracked mob lives, no new chunk mob is spawned and every online
                    // player is held to the active chunk.
                    return;
                }
            }

            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                if (!isEligibleForNewChunkMobInCurrentPhase(player)) {
                    continue;
                }

                ChunkPos currentChunk = player.chunkPosition();
                long chunkKey = ChunkPos.pack(currentChunk.x(), currentChunk.z());
                // Set.add returns false for a chunk already seen, so each chunk gets at most one
                // challenge mob; the key is added before spawning and removed again below on
                // failure, so that chunk can be retried on a later call.
                if (!this.visitedChunks.add(chunkKey)) {
                    continue;
                }

                Mob spawnedMob = spawnRandomMobForChunk(player.level(), currentChunk);
                if (spawnedMob == null) {
                    this.visitedChunks.remove(chunkKey);
                    player.sendSystemMessage(Component.translatable("challenge-library.chunk_mob.spawn_failed").withStyle(ChatFormatting.RED));
                    continue;
                }

                this.activeChunkMobChallenge = new ActiveChunkMobChallenge(currentChunk.x(), currentChunk.z(), spawnedMob.getId(), BuiltInRegistries.ENTITY_TYPE.getKey(spawnedMob.getType()).toString());
                highlightTrackedMob(spawnedMob);

                broadcastLocal(player,
                    Component.translatable("challenge-library.chunk_mob.spawned", spawnedMob.getType().getDescription())
                        .withStyle(ChallengeType.NEW_CHUNK_RANDOM_MOB.color())
                );
                // At most one mob is spawned per call; the first eligible player in list order who
                // entered an unvisited chunk wins.
                return;
            }
        }

        private boolean isEligibleForNewChunkMobInCurrentPhase(ServerPlayer player) {
            if (!this.selectedChallenges.contains(ChallengeType.NETHER_START)) {
                return true;
            }

            if (this.escapedNetherPlayers.contains(player.getUUID())) {
                return true;
            }

            // With Nether start selected, a player only triggers chunk mobs while in the Nether,
            // or anywhere once recorded as having escaped it.
            return player.level().dimension() == Level.NETHER;
        }

        private Mob spawnRandomMobForChunk(ServerLevel level, ChunkPos chunkPos) {
            if (RANDOM_CHUNK_MOB_POOL.isEmpty()) {
                return null;
            }

            int poolSize = RANDOM_CHUNK_MOB_POOL.size();
            // At most poolSize attempts are made, each drawing the next type from the bag and a
            // fresh random column. Failed attempts still use up bag entries.
            for (int offset = 0; offset < poolSize; offset++) {
                EntityType<?> randomType = this.nextChunkMobType(level);
                if (randomType == null) {
                    return null;
                }

                // nextInt(16) picks a column inside the chunk, from its minimum block coordinate
                // up to 15 blocks further.
                int x = chunkPos.getMinBlockX() + level.getRandom().nextInt(16);
                int z = chunkPos.getMinBlockZ() + level.getRandom().nextInt(16);
                BlockPos spawnPos = findSafeStandingPos(level, x, z);
                if (spawnPos == null) {
                    continue;
                }

                // Types that do not create a Mob are discarded and the next type is tried.
                Entity created = randomType.create(level, EntitySpawnReason.EVENT);
                if (!(created instanceof Mob mob)) {
                    if (created != null) {
                        created.discard();
                    }
                    continue;
                }

                // Adding 0.5 centers the mob on the block; spawnPos.getY() is the feet level
                // chosen by findSafeStandingPos.
                mob.snapTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, mob.getYRot(), mob.getXRot());

                // A mob that the level refused or that died on insertion is discarded and the next
                // type is tried.
                if (!level.addFreshEntity(mob) || !mob.isAlive()) {
                    mob.discard();
                    continue;
                }

                // Persistence keeps the target from despawning while the challenge is active; the
                // tag marks it as a chunk target mob.
                mob.setPersistenceRequired();
                mob.addTag("challenge_library_chunk_target_mob");
                return mob;
            }
            return null;
        }
        private EntityType<?> nextChunkMobType(ServerLevel level) {
            if (this.randomChunkMobBag.isEmpty()) {
                this.randomChunkMobBag.addAll(createShuffledChunkMobBag(level));
            }
            // pollFirst returns null when the bag is still empty after refilling, which makes the
            // caller stop trying.
            return this.randomChunkMobBag.pollFirst();
        }

    }
}
