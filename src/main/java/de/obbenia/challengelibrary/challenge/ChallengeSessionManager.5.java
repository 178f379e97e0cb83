package de.obbenia.challengelibrary.challenge;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ChallengeSessionManager {

    public enum SourceType {BLOCK, CONTAINER, MOB, ITEM_ENTITY}

    /**
     * entityId is set only for MOB and ITEM_ENTITY candidates and is null for BLOCK and CONTAINER.
     */
    public record TargetItemCandidate(Item item, BlockPos pos, SourceType sourceType, UUID entityId, ResourceKey<Level> dimension) {}

    public static final class Session {

        private final MinecraftServer server;
        /**
         * AIR means no find-item target is set.
         */
        private Item currentFindItemTarget = Items.AIR;
        private BlockPos findItemTargetPos = null;
        private SourceType findItemTargetSource = null;
        private UUID findItemTargetEntityId = null;
        private ResourceKey<Level> findItemTargetDimension = null;
        private BlockPos findItemTargetCompassOffsetPos = null;

        /**
         * NONE is the default selection until challenges are chosen.
         */
        private Set<ChallengeType> selectedChallenges = EnumSet.of(ChallengeType.NONE);


        /**
         * Builds a pool of nearby items from entities, block drops and containers.
         */
        private List<TargetItemCandidate> buildNearbyItemPool(ServerLevel level, int blockRadius, int entityRadius) {
            // Only players still present in this level count. With none, the pool comes from the
            // dimension-wide list, placed at the surface at 0, 0.
            List<ServerPlayer> players = server.getPlayerList().getPlayers().stream().filter(player -> !player.isRemoved() && player.level() == level).toList();
            if (players.isEmpty()) {
                return convertToCandidates(buildDimensionItemPool(level), level);
            }

            List<TargetItemCandidate> pool = new ArrayList<>();
            int blockRadiusSqr = blockRadius * blockRadius;
            int entityRadiusSqr = entityRadius * entityRadius;
            Map<Block, BlockPos> blockPositions = new HashMap<>();
            boolean limitToWorldBorder = selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER);
            var worldBorder = level.getWorldBorder();

            for (ServerPlayer player : players) {
                BlockPos center = player.blockPosition();
                int minX = center.getX() - blockRadius;
                int maxX = center.getX() + blockRadius;
                int minZ = center.getZ() - blockRadius;
                int maxZ = center.getZ() + blockRadius;

                // Shifting right by 4 floors toward negative infinity, so negative coordinates map
                // to the right chunk. For example, x = -1 gives chunk -1, which covers -16..-1.
                for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                    for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                        // Chunks that are not loaded are skipped, so the scan never loads or
                        // generates terrain.
                        if (!level.hasChunk(cx, cz)) continue;
                        var chunk = level.getChunk(cx, cz);
                        var sections = chunk.getSections();
                        for (int i = 0; i < sections.length; i++) {
                            var section = sections[i];
                            if (section == null || section.hasOnlyAir()) continue;
                            // Section i covers 16 block rows starting at the level's minimum Y.
                            // With a minimum Y of -64, section 4 covers Y 0..15.
                            int sectionMinY = level.getMinY() + i * 16;
                            int sectionMaxY = sectionMinY + 15;
                            // Sections are rejected by vertical range and then by distance to
                            // their whole box before any per-block work is done.
                            if (sectionMaxY < center.getY() - blockRadius || sectionMinY > center.getY() + blockRadius) continue;
                            double distSqr = distanceToBoxSqr(center, (cx << 4), sectionMinY, (cz << 4), (cx << 4) + 15, sectionMaxY, (cz << 4) + 15);
                            if (distSqr > blockRadiusSqr) continue;
                            for (int y = 0; y < 16; y++) {
                                int worldY = sectionMinY + y;
                                if (worldY < center.getY() - blockRadius || worldY > center.getY() + blockRadius) continue;
                                for (int x = 0; x < 16; x++) {
                                    for (int z = 0; z < 16; z++) {
                                        BlockState state = section.getBlockState(x, y, z);
                                        if (state.isAir()) continue;
                                        int worldX = (cx << 4) + x;
                                        int worldZ = (cz << 4) + z;
                                        BlockPos worldPos = new BlockPos(worldX, worldY, worldZ);
                                        if (limitToWorldBorder && !worldBorder.isWithinBounds(worldPos)) continue;
                                        double dSqr = center.distSqr(worldPos);
                                        // The chunk box can reach past the sphere, so each block
                                        // is checked again against the real squared radius.
                                        if (dSqr > blockRadiusSqr) continue;
                                        // putIfAbsent keeps only the first position seen for each
                                        // block type, so every block type enters the pool once,
                                        // however many such blocks are in range. Which position
                                        // wins depends on player order and chunk iteration order.
                                        blockPositions.putIfAbsent(state.getBlock(), worldPos.immutable());
                                    }
                                }
                            }
                        }
                        // container inhalte prüfen
                        for (var blockEntity : chunk.getBlockEntities().values()) {
                            if (!(blockEntity instanceof Container container)) continue;
                            if (blockEntity.getBlockPos().distSqr(center) > blockRadiusSqr) continue;
                            if (limitToWorldBorder && !worldBorder.isWithinBounds(blockEntity.getBlockPos())) continue;
                            // Every non-empty slot adds its own candidate, so items that fill many
                            // slots are weighted more heavily. A chunk inside the range of two
                            // players is scanned once per player, so its containers can add their
                            // slots twice.
                            for (int i = 0; i < container.getContainerSize(); i++) {
                                ItemStack stack = container.getItem(i);
                                if (stack.isEmpty()) continue;
                                var item = stack.getItem();
                                if (!isItemAllowedForDimension(item, level.dimension())) continue;
                                pool.add(new TargetItemCandidate(item, blockEntity.getBlockPos().immutable(), SourceType.CONTAINER, null, level.dimension()));
                            }
                        }
                    }
                }
            }

            // blöcke und drops in candidates umwandeln
            for (Map.Entry<Block, BlockPos> entry : blockPositions.entrySet()) {
                Block block = entry.getKey();
                BlockPos pos = entry.getValue();
                if (block == Blocks.AIR) continue;

                // drops ermitteln
                List<ItemStack> drops = new ArrayList<>();
                if (selectedChallenges.contains(ChallengeType.BLOCK_DROP_RANDOMIZER)) {
                    // drops der challenge verwenden
                    modifyBlockDrops(level, block.defaultBlockState(), drops);
                } else {
                    // normale drops ermitteln
                    var item = block.asItem();
                    // This drop table is a fixed approximation, not loot-table output. Gravel
                    // always yields both gravel and flint, and leaves yield sticks and the leaf
                    // item. The copy in isTargetItemStillPresent must stay identical, or a chosen
                    // target could be judged missing right away.
                    if (item == Items.GRASS_BLOCK) {
                        drops.add(new ItemStack(Items.DIRT));
                    } else if (item == Items.STONE) {
                        drops.add(new ItemStack(Items.COBBLESTONE));
                    } else if (item == Items.DEEPSLATE) {
                        drops.add(new ItemStack(Items.COBBLED_DEEPSLATE));
                    } else if (item == Items.COAL_ORE || item == Items.DEEPSLATE_COAL_ORE) {
                        drops.add(new ItemStack(Items.COAL));
                    } else if (item == Items.IRON_ORE || item == Items.DEEPSLATE_IRON_ORE) {
                        drops.add(new ItemStack(Items.RAW_IRON));
                    } else if (item == Items.COPPER_ORE || item == Items.DEEPSLATE_COPPER_ORE) {
                        drops.add(new ItemStack(Items.RAW_COPPER));
                    } else if (item == Items.GOLD_ORE || item == Items.DEEPSLATE_GOLD_ORE) {
                        drops.add(new ItemStack(Items.RAW_GOLD));
                    } else if (item == Items.REDSTONE_ORE || item == Items.DEEPSLATE_REDSTONE_ORE) {
                        drops.add(new ItemStack(Items.REDSTONE));
                    } else if (item == Items.LAPIS_ORE || item == Items.DEEPSLATE_LAPIS_ORE) {
                        drops.add(new ItemStack(Items.LAPIS_LAZULI));
                    } else if (item == Items.DIAMOND_ORE || item == Items.DEEPSLATE_DIAMOND_ORE) {
                        drops.add(new ItemStack(Items.DIAMOND));
                    } else if (item == Items.EMERALD_ORE || item == Items.DEEPSLATE_EMERALD_ORE) {
                        drops.add(new ItemStack(Items.EMERALD));
                    } else if (item == Items.NETHER_GOLD_ORE) {
                        drops.add(new ItemStack(Items.GOLD_NUGGET));
                    } else if (item == Items.NETHER_QUARTZ_ORE) {
                        drops.add(new ItemStack(Items.QUARTZ));
                    } else if (item == Items.GRAVEL) {
                        drops.add(new ItemStack(Items.GRAVEL));
                        drops.add(new ItemStack(Items.FLINT));
                    } else if (block instanceof LeavesBlock) {
                        drops.add(new ItemStack(Items.STICK));
                        drops.add(new ItemStack(block.asItem()));
                    } else if (item != Items.AIR) {
                        drops.add(new ItemStack(item));
                    }
                }

                // kandidaten aus drops hinzufügen
                for (ItemStack stack : drops) {
                    var item = stack.getItem();
                    if (!isItemAllowedForDimension(item, level.dimension())) continue;
                    // All drops of a block type share that block's single recorded position.
                    pool.add(new TargetItemCandidate(item, pos, SourceType.BLOCK, null, level.dimension()));
                }
            }

            // entities nahegelegene prüfen
            for (ServerPlayer player : players) {
                BlockPos center = player.blockPosition();
                // The entity query box is a cube around the player. The distSqr checks below cut
                // it down to a sphere around the player's block position.
                List<Entity> entities = level.getEntities((Entity) null, player.getBoundingBox().inflate(entityRadius), e -> e instanceof Mob || e instanceof ItemEntity);
                for (Entity entity : entities) {
                    if (entity instanceof Mob mob) {
                        if (mob.blockPosition().distSqr(center) > entityRadiusSqr) continue;
                        if (limitToWorldBorder && !worldBorder.isWithinBounds(mob.blockPosition())) continue;
                        // AIR from getCommonDrop means the mob has no drop worth targeting.
                        var item = getCommonDrop(mob.getType());
                        if (item == Items.AIR || !isItemAllowedForDimension(item, level.dimension())) continue;
                        pool.add(new TargetItemCandidate(item, mob.blockPosition().immutable(), SourceType.MOB, mob.getUUID(), level.dimension()));
                    } else if (entity instanceof ItemEntity itemEntity) {
                        if (itemEntity.blockPosition().distSqr(center) > entityRadiusSqr) continue;
                        if (limitToWorldBorder && !worldBorder.isWithinBounds(itemEntity.blockPosition())) continue;
                        var item = itemEntity.getItem().getItem();
                        if (!isItemAllowedForDimension(item, level.dimension())) continue;
                        pool.add(new TargetItemCandidate(item, itemEntity.blockPosition().immutable(), SourceType.ITEM_ENTITY, itemEntity.getUUID(), level.dimension()));
                    }
                }
            }

            // fallback auf dimension pool wenn nichts gefunden wurde
            if (pool.isEmpty()) {
                return convertToCandidates(buildDimensionItemPool(level), level);
            }
            return pool;
        }

        /**
         * Konvertiert eine Liste von Items in TargetItemCandidates an der Oberflächenposition bei 0, 0
         */
        private List<TargetItemCandidate> convertToCandidates(List<Item> items, ServerLevel level) {
            List<TargetItemCandidate> candidates = new ArrayList<>();
            // Every fallback candidate shares this one surface position. Leaves are ignored so the
            // position lies on top of the solid ground, and the source is always BLOCK.
            BlockPos spawnPos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(0, 0, 0));
            for (Item item : items) {
                candidates.add(new TargetItemCandidate(item, spawnPos, SourceType.BLOCK, null, level.dimension()));
            }
            return candidates;
        }

        /**
         * Checks whether the current find-item target still exists in its source.
         */
        private boolean isTargetItemStillPresent(ServerLevel level) {
            // AIR or a missing position means no target is set, and that always reports "not
            // present".
            if (currentFindItemTarget == Items.AIR || findItemTargetPos == null) return false;

            // Welche Dimension gehört zum Target? Default: current level
            ServerLevel targetLevel = level;
            if (findItemTargetDimension != null && findItemTargetDimension != level.dimension()) {
                targetLevel = level.getServer().getLevel(findItemTargetDimension);
            }
            // If the target dimension cannot be resolved, the target cannot be checked and is
            // treated as still present rather than lost.
            if (targetLevel == null) {
                // Ziel-Dimension nicht verfügbar -> nicht prüfbar, als vorhanden werten
                return true;
            }

            // Chunk nicht geladen -> als vorhanden werten
            int cx = findItemTargetPos.getX() >> 4;
            int cz = findItemTargetPos.getZ() >> 4;
            // An unloaded chunk also counts as present, so a target is never reported lost just
            // because nobody is near it.
            if (!targetLevel.hasChunk(cx, cz)) return true;

            switch (findItemTargetSource) {
                case BLOCK -> {
                    BlockState state = targetLevel.getBlockState(findItemTargetPos);
                    if (state.isAir()) return false;

                    // normale drops oder bei aktiver challenge deren drops prüfen
                    List<ItemStack> drops = new ArrayList<>();
                    if (selectedChallenges.contains(ChallengeType.BLOCK_DROP_RANDOMIZER)) {
                        // Here the state actually standing at the position is used, which can
                        // differ from the default state used when the pool was built.
                        modifyBlockDrops(targetLevel, state, drops);
                        for (ItemStack drop : drops) {
                            if (drop.is(currentFindItemTarget)) return true;
                        }
                        return false;
                    } else {
                        // normales drop gemäß vanilla
                        var baseItem = state.getBlock().asItem();
                        // The block's own item counts even where the drop table below maps it to
                        // something else. For example, a stone block still matches a stone target.
                        if (baseItem == currentFindItemTarget) return true;

                        // ores und drops
                        List<ItemStack> defaultDrops = new ArrayList<>();
                        var item = state.getBlock().asItem();
                        if (item == Items.GRASS_BLOCK) {
                            defaultDrops.add(new ItemStack(Items.DIRT));
                        } else if (item == Items.STONE) {
                            defaultDrops.add(new ItemStack(Items.COBBLESTONE));
                        } else if (item == Items.DEEPSLATE) {
                            defaultDrops.add(new ItemStack(Items.COBBLED_DEEPSLATE));
                        } else if (item == Items.COAL_ORE || item == Items.DEEPSLATE_COAL_ORE) {
                            defaultDrops.add(new ItemStack(Items.COAL));
                        } else if (item == Items.IRON_ORE || item == Items.DEEPSLATE_IRON_ORE) {
                            defaultDrops.add(new ItemStack(Items.RAW_IRON));
                        } else if (item == Items.COPPER_ORE || item == Items.DEEPSLATE_COPPER_ORE) {
                            defaultDrops.add(new ItemStack(Items.RAW_COPPER));
                        } else if (item == Items.GOLD_ORE || item == Items.DEEPSLATE_GOLD_ORE) {
                            defaultDrops.add(new ItemStack(Items.RAW_GOLD));
                        } else if (item == Items.REDSTONE_ORE || item == Items.DEEPSLATE_REDSTONE_ORE) {
                            defaultDrops.add(new ItemStack(Items.REDSTONE));
                        } else if (item == Items.LAPIS_ORE || item == Items.DEEPSLATE_LAPIS_ORE) {
                            defaultDrops.add(new ItemStack(Items.LAPIS_LAZULI));
                        } else if (item == Items.DIAMOND_ORE || item == Items.DEEPSLATE_DIAMOND_ORE) {
                            defaultDrops.add(new ItemStack(Items.DIAMOND));
                        } else if (item == Items.EMERALD_ORE || item == Items.DEEPSLATE_EMERALD_ORE) {
                            defaultDrops.add(new ItemStack(Items.EMERALD));
                        } else if (item == Items.NETHER_GOLD_ORE) {
                            defaultDrops.add(new ItemStack(Items.GOLD_NUGGET));
                        } else if (item == Items.NETHER_QUARTZ_ORE) {
                            defaultDrops.add(new ItemStack(Items.QUARTZ));
                        } else if (item == Items.GRAVEL) {
                            defaultDrops.add(new ItemStack(Items.GRAVEL));
                            defaultDrops.add(new ItemStack(Items.FLINT));
                        } else if (state.getBlock() instanceof LeavesBlock) {
                            defaultDrops.add(new ItemStack(Items.STICK));
                            defaultDrops.add(new ItemStack(state.getBlock().asItem()));
                        } else if (item != Items.AIR) {
                            defaultDrops.add(new ItemStack(item));
                        }

                        for (ItemStack drop : defaultDrops) {
                            if (drop.is(currentFindItemTarget)) return true;
                        }

                        return false;
                    }
                }
                case CONTAINER -> {
                    BlockEntity be = targetLevel.getBlockEntity(findItemTargetPos);
                    if (!(be instanceof Container container)) return false;
                    for (int i = 0; i < container.getContainerSize(); i++) {
                        ItemStack stack = container.getItem(i);
                        if (stack.is(currentFindItemTarget)) return true;
                    }
                    return false;
                }
                case MOB -> {
                    if (findItemTargetEntityId == null) return false;
                    Entity entity = targetLevel.getEntity(findItemTargetEntityId);
                    // For mobs only the entity being alive is checked, not which item it would
                    // drop.
                    if (!(entity instanceof Mob mob) || !mob.isAlive()) return false;
                    return true;
                }
                case ITEM_ENTITY -> {
                    if (findItemTargetEntityId == null) return false;
                    Entity entity = targetLevel.getEntity(findItemTargetEntityId);
                    if (!(entity instanceof ItemEntity itemEntity) || !itemEntity.isAlive()) return false;
                    // The entity may still exist but hold a different stack, so the item is
                    // compared again.
                    if (itemEntity.getItem().is(currentFindItemTarget)) return true;
                    return false;
                }
            }
            return false;
        }

        /**
         * Prüft Inventar und Cursor auf das Ziel-Item.
         */
        private boolean hasTargetItem(ServerPlayer player, Item target) {
            // All inventory slots are counted, plus the stack held on the cursor. Stacks in other
            // open container slots are not.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.isEmpty()) continue;
                if (stack.is(target)) return true;
            }
            ItemStack carried = player.containerMenu.getCarried();
            if (!carried.isEmpty() && carried.is(target)) return true;
            return false;
        }

        // ============ ITEM COMPASS ============

        /**
         * Gibt allen Spielern einen Item-Compass, wenn die FindTheItem Challenge aktiv ist
         */
        public void giveItemCompassToAll() {
            // Compasses are only handed out while FIND_THE_ITEM_OR_DIE is selected, and then to
            // every online player whatever their level.
            if (!selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)) return;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                giveItemCompass(player);
            }
        }

        /**
         * Aktualisiert den vorhandenen Item-Compass des Spielers oder gibt ihm einen neuen
         */
        public void giveItemCompass(ServerPlayer player) {
            // The new compass is only used when the player does not already hold one.
            ItemStack compass = createItemCompass(player.level());

            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                // Only the first item compass found is updated, and the method then returns. Other
                // copies keep their old target.
                if (isItemCompass(stack)) {
                    GlobalPos globalPos = null;
                    if (findItemTargetCompassOffsetPos != null) {
                        globalPos = GlobalPos.of(
                                findItemTargetDimension != null ? findItemTargetDimension : player.level().dimension(),
                                findItemTargetCompassOffsetPos
                        );
                    }

                    if (globalPos != null) {
                        // tracked is false, so the compass points at the position without needing
                        // a lodestone block there.
                        stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(globalPos), false));
                    } else {
                        // Without an offset position the tracker is removed, so the compass no
                        // longer points at an old target.
                        stack.remove(DataComponents.LODESTONE_TRACKER);
                    }

                    player.getInventory().setChanged();
                    // The stack was changed in place, so the menu must be synced to the client.
                    player.inventoryMenu.broadcastChanges();
                    return;
                }
            }

            // With a full inventory the compass is dropped at the player instead of being lost.
            if (!player.getInventory().add(compass)) {
                player.drop(compass, false);
            }
        }

        /**
         * Prüft ob der Stack ein Item-Compass ist
         */
        private boolean isItemCompass(ItemStack stack) {
            if (stack.isEmpty() || !stack.is(Items.COMPASS)) return false;
            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData == null || customData.isEmpty()) return false;
            // Only the custom data flag marks an item compass. A plain or renamed compass does not
            // match.
            return customData.copyTag().getBoolean("item_compass").orElse(false);
        }

        /**
         * Erstellt einen neuen Item-Compass
         */
        public ItemStack createItemCompass(ServerLevel level) {
            ItemStack compass = new ItemStack(Items.COMPASS);
            compass.set(DataComponents.CUSTOM_NAME, Component.literal("Item Compass").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            compass.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("Zeigt in die Richtung des Ziel-Items.").withStyle(ChatFormatting.GRAY),
                    Component.literal("Genauigkeit: 20 Blöcke.").withStyle(ChatFormatting.GRAY)
            )));

            CompoundTag tag = new CompoundTag();
            tag.putBoolean("item_compass", true);
            compass.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

            // The compass points at the offset position, not the exact target position. Without
            // one it is handed out with no target.
            if (findItemTargetCompassOffsetPos != null) {
                GlobalPos globalPos = GlobalPos.of(
                        findItemTargetDimension != null ? findItemTargetDimension : level.dimension(),
                        findItemTargetCompassOffsetPos
                );
                compass.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(globalPos), false));
            }

            return compass;
        }

    }
}
