package de.obbenia.challengelibrary.challenge;

import de.obbenia.challengelibrary.ChallengeLibraryMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class ChallengeSessionManager {
    public static final class Session {
        private final MinecraftServer server;
        private final Map<UUID, Long> dontStopMovingGraceUntilTick = new HashMap<>();
        private final Map<UUID, DeathSnapshot> lastDeathSnapshots = new HashMap<>();
        private long findItemTimerGraceUntilTick = -1L;
        private boolean bestTimeSavedForCurrentRun = false;
        // Number of player deaths in the current run, stored with best-time entries.
        private int runDeaths = 0;

        private Set<ChallengeType> selectedChallenges = EnumSet.of(ChallengeType.NONE);
        private boolean started;
        private long startWorldTick;

        // Keeps players in the same dimension they died in when respawning.
        private void restoreRespawnedPlayerToDeathDimension(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
            if (newPlayer == null) {
                return;
            }

            // The snapshot is removed, so it is used for one respawn at most. Without one, the old
            // player's current dimension and position are used instead.
            DeathSnapshot snapshot = lastDeathSnapshots.remove(newPlayer.getUUID());
            if (snapshot != null) {
                ServerLevel deathLevel = server.getLevel(snapshot.dimension());
                if (deathLevel != null) {
                    newPlayer.teleport(new TeleportTransition(
                            deathLevel,
                            snapshot.position(),
                            Vec3.ZERO,
                            snapshot.yaw(),
                            snapshot.pitch(),
                            TeleportTransition.DO_NOTHING
                    ));
                    // Give respawning players both timer grace and movement grace.
                    grantTeleportGrace(newPlayer, 160L, 40L);
                    return;
                }
            }

            if (oldPlayer == null || oldPlayer.level() == null) {
                return;
            }

            ServerLevel deathLevel = server.getLevel(oldPlayer.level().dimension());
            if (deathLevel == null) {
                return;
            }

            newPlayer.teleport(new TeleportTransition(
                    deathLevel,
                    oldPlayer.position(),
                    Vec3.ZERO,
                    oldPlayer.getYRot(),
                    oldPlayer.getXRot(),
                    TeleportTransition.DO_NOTHING
            ));
            grantTeleportGrace(newPlayer, 160L, 40L);
        }

        // Grants movement grace and timer grace after a teleport; the timer grace also shifts the run start.
        private void grantTeleportGrace(ServerPlayer player, long dontStopMovingGraceTicks, long timerGraceTicks) {
            if (player == null) {
                return;
            }

            if (!selectedChallenges.contains(ChallengeType.NETHER_START)) {
                // Movement grace only applies when the nether start challenge is active; otherwise
                // only the timer grace is granted.
                dontStopMovingGraceTicks = 0L;
            }

            long now = server.overworld().getGameTime();
            long dsmUntil = now + Math.max(0L, dontStopMovingGraceTicks);
            long timerUntil = now + Math.max(0L, timerGraceTicks);

            // Merging with max means a shorter, later grace never cuts short a longer one already
            // running; the timer grace is shared by everyone and only ever moves forward.
            dontStopMovingGraceUntilTick.merge(player.getUUID(), dsmUntil, Math::max);
            findItemTimerGraceUntilTick = Math.max(findItemTimerGraceUntilTick, timerUntil);
            // Shifting the run start by the timer grace keeps the grace out of the measured time.
            // It only applies to a started run with a real challenge and a recorded start tick.
            // Clients are resynced because the start tick changed.
            if (timerGraceTicks > 0L && started && !selectedChallenges.contains(ChallengeType.NONE) && startWorldTick > 0L) {
                startWorldTick += timerGraceTicks;
                syncChallengeStateToAll();
            }
        }

        private record DeathSnapshot(
                ResourceKey<Level> dimension,
                Vec3 position,
                float yaw,
                float pitch
        ) {
            private static DeathSnapshot capture(ServerPlayer player) {
                return new DeathSnapshot(player.level().dimension(), player.position(), player.getYRot(), player.getXRot());
            }
        }

        private ServerPlayer findSpawnAnchorPlayer(ServerPlayer joiningPlayer) {
            List<ServerPlayer> players = server.getPlayerList().getPlayers();

            ServerPlayer sameDimensionAnchor = null;
            ServerPlayer fallbackAnchor = null;

            // The first other live player in the joining player's dimension is preferred.
            // Otherwise it is the first other live player anywhere, or null when the joining
            // player is alone.
            for (ServerPlayer candidate : players) {
                if (candidate == joiningPlayer || candidate.isRemoved()) {
                    continue;
                }

                if (fallbackAnchor == null) {
                    fallbackAnchor = candidate;
                }

                if (candidate.level().dimension() == joiningPlayer.level().dimension()) {
                    sameDimensionAnchor = candidate;
                    break;
                }
            }

            return sameDimensionAnchor != null ? sameDimensionAnchor : fallbackAnchor;
        }

        private BlockPos findSafeSpawnNearAnchor(ServerLevel level, BlockPos anchorPos) {
            // Offsets cover a 17 by 17 area in steps of 2, giving 81 columns. Because dx is the
            // outer loop, the anchor's own x column is tried at every dz before moving sideways.
            int[] offsets = new int[]{0, 2, -2, 4, -4, 6, -6, 8, -8};
            for (int dx : offsets) {
                for (int dz : offsets) {
                    int x = anchorPos.getX() + dx;
                    int z = anchorPos.getZ() + dz;
                    BlockPos feet = findSafeStandingPos(level, x, z);
                    if (feet != null) {
                        return feet;
                    }
                }
            }

            // Null when none of the 81 columns has a standable spot; callers must handle that.
            return null;
        }

        private BlockPos findSafeStandingPos(ServerLevel level, int x, int z) {
            BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, level.getMinY(), z));
            // Scans 3 blocks below to 3 above the heightmap surface. The bounds stay one above the
            // world bottom and two below the top, so the block below and the head block can be
            // read.
            int startY = Math.max(level.getMinY() + 1, surface.getY() - 3);
            int endY = Math.min(level.getMaxY() - 2, surface.getY() + 3);

            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int y = startY; y <= endY; y++) {
                pos.set(x, y, z);
                if (isSafeFeetPosition(level, pos)) {
                    return pos.immutable();
                }
            }

            // If nothing in the band fits, the surface block, or the one above it when the surface
            // is solid, gets one last check.
            BlockPos fallback = surface;
            if (!level.getBlockState(fallback).isAir()) {
                fallback = fallback.above();
            }

            return isSafeFeetPosition(level, fallback) ? fallback : null;
        }

        /**
         * A spot is standable only if feet and head are air without fluid, and the block below is
         * neither air nor fluid.
         */
        private boolean isSafeFeetPosition(ServerLevel level, BlockPos feet) {
            if (!level.getBlockState(feet).isAir() || !level.getBlockState(feet.above()).isAir()) {
                return false;
            }

            if (!level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.above()).isEmpty()) {
                return false;
            }

            BlockPos below = feet.below();
            return !level.getBlockState(below).isAir() && level.getFluidState(below).isEmpty();
        }

        /**
         * Picks a spawn point in the nether and makes it usable: places obsidian
         * below when that block is air or a fluid source, and clears the feet and
         * head blocks.
         *
         * @return The spawn position in the nether.
         */
        public BlockPos generateSafeNetherSpawn(ServerLevel nether) {
            // Find a partially safe air position
            BlockPos spawnPos = findSafeNetherSpawn(nether);

            // Ensure the block below is solid
            if (nether.getBlockState(spawnPos.below()).isAir() || nether.getFluidState(spawnPos.below()).isSource()) {
                nether.setBlockAndUpdate(spawnPos.below(), Blocks.OBSIDIAN.defaultBlockState());
            }

            // Ensure there is no solid block inside the spawn position or above
            if (!nether.getBlockState(spawnPos).isAir()) {
                nether.setBlockAndUpdate(spawnPos, Blocks.AIR.defaultBlockState());
            }

            if (!nether.getBlockState(spawnPos.above()).isAir()) {
                nether.setBlockAndUpdate(spawnPos.above(), Blocks.AIR.defaultBlockState());
            }

            return spawnPos;
        }

        /**
         * Searches a random chunk near the origin of the nether for a two-block
         * air gap above a solid, fluid-free block, trying 20 random columns
         * between y 32 and 99.
         *
         * @return The found position, or the chunk centre at y 64 if none was found.
         */
        private BlockPos findSafeNetherSpawn(ServerLevel nether) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Subtraction binds tighter than the shift, so this is (0..199 - 100) >> 4. The
            // arithmetic shift floors, giving chunk coordinates from -7 (-100 >> 4) to 6 (99 >>
            // 4).
            int chunkX = nether.getRandom().nextInt(200) - 100 >> 4;
            int chunkZ = nether.getRandom().nextInt(200) - 100 >> 4;

            // Loads the chunk before the block scan.
            nether.getChunk(chunkX, chunkZ);

            // Up to 20 random columns, each scanned upward from y 32 to 99. The first match with
            // two air blocks over a solid, fluid-free block wins.
            for (int attempt = 0; attempt < 20; attempt++) {
                int x = (chunkX << 4) + nether.getRandom().nextInt(16);
                int z = (chunkZ << 4) + nether.getRandom().nextInt(16);

                for (int y = 32; y < 100; y++) {
                    pos.set(x, y, z);

                    if (nether.getBlockState(pos).isAir() && nether.getBlockState(pos.above()).isAir()) {
                        if (!nether.getBlockState(pos.below()).isAir() && nether.getFluidState(pos.below()).isEmpty()) {
                            return pos.immutable();
                        }
                    }
                }
            }

            // Failsafe return spot
            return new BlockPos((chunkX << 4) + 8, 64, (chunkZ << 4) + 8);
        }

        private static String formatSeconds(long totalSeconds) {
            long minutes = totalSeconds / 60L;
            long seconds = totalSeconds % 60L;
            return String.format("%02d:%02d", minutes, seconds);
        }

        /**
         * Example for 3725 seconds: HH_MM_SS gives "01:02:05" and WORDS gives "1h, 2min, 05s". Any
         * other mode gives "62:05", because formatSeconds does not wrap minutes.
         */
        private static String formatSecondsForMode(long totalSeconds, String mode) {
            if ("HH_MM_SS".equals(mode)) {
                long seconds = totalSeconds % 60L;
                long minutes = (totalSeconds / 60L) % 60L;
                long hours = totalSeconds / 3600L;
                return String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }
            if ("WORDS".equals(mode)) {
                long seconds = totalSeconds % 60L;
                long minutes = (totalSeconds / 60L) % 60L;
                long hours = totalSeconds / 3600L;
                if (hours > 0L) {
                    return String.format("%dh, %dmin, %02ds", hours, minutes, seconds);
                }
                // Under an hour the hours are zero, so total minutes equal the minute part; 125
                // seconds gives "2min, 05s".
                return String.format("%dmin, %02ds", totalSeconds / 60L, seconds);
            }
            return formatSeconds(totalSeconds);
        }

        private static String dimensionKeyToString(ResourceKey<Level> key) {
            if (key == null) {
                return null;
            }
            if (key == Level.OVERWORLD) {
                return "minecraft:overworld";
            }
            if (key == Level.NETHER) {
                return "minecraft:the_nether";
            }
            if (key == Level.END) {
                return "minecraft:the_end";
            }

            // Fallback for custom dimensions: parse the location from the key representation
            String raw = key.toString(); // e.g. ResourceKey[minecraft:dimension / minecraft:overworld]
            int slash = raw.lastIndexOf('/');
            if (slash >= 0 && raw.endsWith("]")) {
                return raw.substring(slash + 1, raw.length() - 1).trim();
            }

            return null;
        }

        private static long minutesToTicks(int minutes) {
            // 20 ticks per second, so 1200 ticks per minute. The long cast keeps large inputs from
            // overflowing int.
            return 1200L * (long) minutes;
        }

        private static long secondsToTicks(int seconds) {
            return 20L * (long) seconds;
        }

        private void trySaveBestTimeOnDragonKill() {
            // Only one save attempt per run, and only when a run start tick has been recorded.
            if (!started || bestTimeSavedForCurrentRun || startWorldTick <= 0L) {
                return;
            }

            Identifier dragonAdvancementId = Identifier.parse("minecraft:end/kill_dragon");

            AdvancementHolder advancement = server.getAdvancements().get(dragonAdvancementId);
            if (advancement == null) {
                return;
            }

            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!player.getAdvancements().getOrStartProgress(advancement).isDone()) {
                    continue;
                }

                // Integer division drops partial seconds. Runs under 10 seconds are never
                // recorded.
                long elapsedSeconds = Math.max(0L, (server.overworld().getGameTime() - startWorldTick) / 20L);
                if (elapsedSeconds < 10L) {
                    continue;
                }
                long best = ChallengeLibraryConfig.getBestTimeSeconds();
                // A negative stored best means no best time exists yet.
                if (best < 0L || elapsedSeconds < best) {
                    ChallengeLibraryConfig.setBestTimeSeconds(elapsedSeconds);
                    // Store compact details and append a history entry.
                    ChallengeLibraryConfig.setBestTimeDetails(selectedChallenges, runDeaths);
                    ChallengeLibraryConfig.addBestTimeEntry(elapsedSeconds, selectedChallenges, runDeaths);
                    broadcast(Component.translatable(
                            "challenge-library.best_time.saved",
                            formatSecondsForMode(elapsedSeconds, "HH_MM_SS")
                    ).withStyle(ChatFormatting.GOLD));
                }

                // The flag is set even when the time did not beat the stored best, so only the
                // first detected dragon kill in a run is ever compared.
                bestTimeSavedForCurrentRun = true;
                return;
            }
        }
    }

    public static boolean canBreakBlockForHigherLevelBorder(MinecraftServer server, BlockPos pos) {
        Session session = get(server);
        // Breaking is unrestricted unless a run has started with this challenge.
        if (!session.started || !session.selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
            return true;
        }

        session.ensureHigherLevelBorderCenterInitialized();
        int increasePerLevel = ChallengeLibraryConfig.getHigherLevelBiggerBorderIncrease();
        double diameter = session.computeHigherLevelBorderDiameter(increasePerLevel);
        double centerX = session.getHigherLevelBorderCenterForDiameterX(diameter);
        double centerZ = session.getHigherLevelBorderCenterForDiameterZ(diameter);

        // Edges are widened outward to whole blocks so a block only partly inside the border still
        // counts. Example: centre 0.5 and diameter 5 give x bounds -2 and 3, allowing block x from
        // -2 to 2.
        double half = diameter / 2.0;
        double minX = Math.floor(centerX - half);
        double maxX = Math.ceil(centerX + half);
        double minZ = Math.floor(centerZ - half);
        double maxZ = Math.ceil(centerZ + half);

        double blockMinX = pos.getX();
        double blockMaxX = pos.getX() + 1.0D;
        double blockMinZ = pos.getZ();
        double blockMaxZ = pos.getZ() + 1.0D;

        // Strict comparisons mean a block that only touches an edge does not count as overlapping.
        boolean overlapsX = blockMaxX > minX && blockMinX < maxX;
        boolean overlapsZ = blockMaxZ > minZ && blockMinZ < maxZ;
        return overlapsX && overlapsZ;
    }

    private record ActiveChunkMobChallenge(int chunkX, int chunkZ, int mobEntityId, String entityTypeId) {
    }

    private static void repairStoredPlayerData(MinecraftServer server) {
        Path root = server.getWorldPath(LevelResource.ROOT);
        // Both the newer and the older player data directories are repaired; either may be absent.
        Path modernPlayersPath = root.resolve("players").resolve("data");
        Path legacyPlayerDataPath = root.resolve("playerdata");

        int fixedFiles = 0;
        fixedFiles += repairPlayerDataDirectory(modernPlayersPath);
        fixedFiles += repairPlayerDataDirectory(legacyPlayerDataPath);

        if (fixedFiles > 0) {
            ChallengeLibraryMod.LOGGER.info("Repaired {} player data file(s) with invalid movement values.", fixedFiles);
        }
    }

    private static int repairPlayerDataDirectory(Path directory) {
        if (!Files.isDirectory(directory)) {
            return 0;
        }

        int fixed = 0;
        try (Stream<Path> paths = Files.list(directory)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Only regular ".dat" files are read.
                if (!Files.isRegularFile(path) || !path.getFileName().toString().endsWith(".dat")) {
                    continue;
                }

                try {
                    CompoundTag rootTag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
                    boolean changed = sanitizePlayerDataTag(rootTag);
                    // Unchanged files are not rewritten.
                    if (!changed) {
                        continue;
                    }

                    NbtIo.writeCompressed(rootTag, path);
                    fixed++;
                } catch (Exception exception) {
                    ChallengeLibraryMod.LOGGER.warn("Could not repair player data file {}", path, exception);
                }
            }
        } catch (IOException exception) {
            ChallengeLibraryMod.LOGGER.warn("Could not scan player data directory {}", directory, exception);
        }

        return fixed;
    }

    /**
     * Returns true if any field was rewritten. Missing scalar keys default to values inside their
     * ranges and are left absent. NaN fails every equality check, so non-finite values are always
     * replaced.
     */
    public static boolean sanitizePlayerDataTag(CompoundTag rootTag) {
        boolean changed = false;

        CompoundTag abilities = rootTag.getCompound("abilities").orElse(null);
        if (abilities != null) {
            float walking = abilities.getFloatOr("walkSpeed", 0.1F);
            float flying = abilities.getFloatOr("flySpeed", 0.05F);

            // Speeds must be finite and in (0, 1]; otherwise they are reset to 0.1 walking and
            // 0.05 flying.
            if (!Float.isFinite(walking) || walking <= 0.0F || walking > 1.0F) {
                abilities.putFloat("walkSpeed", 0.1F);
                changed = true;
            }
            if (!Float.isFinite(flying) || flying <= 0.0F || flying > 1.0F) {
                abilities.putFloat("flySpeed", 0.05F);
                changed = true;
            }
        }

        float health = rootTag.getFloatOr("Health", 20.0F);
        // Health must be finite and in (0, 2048]; otherwise it is reset to 20.
        if (!Float.isFinite(health) || health <= 0.0F || health > 2048.0F) {
            rootTag.putFloat("Health", 20.0F);
            changed = true;
        }

        int foodLevel = rootTag.getIntOr("foodLevel", 20);
        int clampedFoodLevel = Mth.clamp(foodLevel, 0, 20);
        if (clampedFoodLevel != foodLevel) {
            rootTag.putInt("foodLevel", clampedFoodLevel);
            changed = true;
        }

        float saturation = rootTag.getFloatOr("foodSaturationLevel", 5.0F);
        // Non-finite saturation becomes 5; finite values are clamped to 0..20.
        float clampedSaturation = Float.isFinite(saturation) ? Mth.clamp(saturation, 0.0F, 20.0F) : 5.0F;
        if (clampedSaturation != saturation) {
            rootTag.putFloat("foodSaturationLevel", clampedSaturation);
            changed = true;
        }

        float exhaustion = rootTag.getFloatOr("foodExhaustionLevel", 0.0F);
        float clampedExhaustion = Float.isFinite(exhaustion) ? Mth.clamp(exhaustion, 0.0F, 40.0F) : 0.0F;
        if (clampedExhaustion != exhaustion) {
            rootTag.putFloat("foodExhaustionLevel", clampedExhaustion);
            changed = true;
        }

        double fallDistance = rootTag.getDoubleOr("fall_distance", 0.0D);
        double clampedFallDistance = Double.isFinite(fallDistance) ? Mth.clamp(fallDistance, 0.0D, 1024.0D) : 0.0D;
        if (clampedFallDistance != fallDistance) {
            rootTag.putDouble("fall_distance", clampedFallDistance);
            changed = true;
        }

        int air = rootTag.getIntOr("Air", 300);
        // Air stays in -20..300 and fire in -20..20000.
        int clampedAir = Mth.clamp(air, -20, 300);
        if (clampedAir != air) {
            rootTag.putInt("Air", clampedAir);
            changed = true;
        }

        int fire = rootTag.getIntOr("Fire", -20);
        int clampedFire = Mth.clamp(fire, -20, 20000);
        if (clampedFire != fire) {
            rootTag.putInt("Fire", clampedFire);
            changed = true;
        }

        int selectedSlot = rootTag.getIntOr("SelectedItemSlot", 0);
        // The selected slot must be a hotbar index from 0 to 8.
        if (selectedSlot < 0 || selectedSlot > 8) {
            rootTag.putInt("SelectedItemSlot", 0);
            changed = true;
        }

        changed |= sanitizePositionList(rootTag, "Pos");
        changed |= sanitizeMotionList(rootTag, "Motion");
        changed |= sanitizeRotationList(rootTag, "Rotation");

        return changed;
    }

    private static boolean sanitizePositionList(CompoundTag rootTag, String key) {
        ListTag list = rootTag.getList(key).orElse(null);
        // A missing list or one with fewer than 3 entries is replaced with (0, 64, 0) and counts
        // as a change.
        if (list == null || list.size() < 3) {
            rootTag.put(key, createDoubleList(0.0D, 64.0D, 0.0D));
            return true;
        }

        double x = list.getDoubleOr(0, 0.0D);
        double y = list.getDoubleOr(1, 64.0D);
        double z = list.getDoubleOr(2, 0.0D);

        // Horizontal coordinates are clamped to ±29,999,984 and y to -2048..4096. Non-finite axes
        // fall back to the same defaults.
        double safeX = Double.isFinite(x) ? Mth.clamp(x, -2.9999984E7D, 2.9999984E7D) : 0.0D;
        double safeY = Double.isFinite(y) ? Mth.clamp(y, -2048.0D, 4096.0D) : 64.0D;
        double safeZ = Double.isFinite(z) ? Mth.clamp(z, -2.9999984E7D, 2.9999984E7D) : 0.0D;

        if (safeX == x && safeY == y && safeZ == z) {
            return false;
        }

        rootTag.put(key, createDoubleList(safeX, safeY, safeZ));
        return true;
    }

    private static boolean sanitizeMotionList(CompoundTag rootTag, String key) {
        ListTag list = rootTag.getList(key).orElse(null);
        if (list == null || list.size() < 3) {
            rootTag.put(key, createDoubleList(0.0D, 0.0D, 0.0D));
            return true;
        }

        double x = list.getDoubleOr(0, 0.0D);
        double y = list.getDoubleOr(1, 0.0D);
        double z = list.getDoubleOr(2, 0.0D);

        // Each motion axis is clamped to ±10; non-finite axes become 0.
        double safeX = Double.isFinite(x) ? Mth.clamp(x, -10.0D, 10.0D) : 0.0D;
        double safeY = Double.isFinite(y) ? Mth.clamp(y, -10.0D, 10.0D) : 0.0D;
        double safeZ = Double.isFinite(z) ? Mth.clamp(z, -10.0D, 10.0D) : 0.0D;

        if (safeX == x && safeY == y && safeZ == z) {
            return false;
        }

        rootTag.put(key, createDoubleList(safeX, safeY, safeZ));
        return true;
    }

    private static boolean sanitizeRotationList(CompoundTag rootTag, String key) {
        ListTag list = rootTag.getList(key).orElse(null);
        if (list == null || list.size() < 2) {
            rootTag.put(key, createFloatList(0.0F, 0.0F));
            return true;
        }

        float yaw = list.getFloatOr(0, 0.0F);
        float pitch = list.getFloatOr(1, 0.0F);

        // Yaw is only checked for finiteness and is not wrapped. Pitch is clamped to straight up
        // or down, ±90.
        float safeYaw = Float.isFinite(yaw) ? yaw : 0.0F;
        float safePitch = Float.isFinite(pitch) ? Mth.clamp(pitch, -90.0F, 90.0F) : 0.0F;

        if (safeYaw == yaw && safePitch == pitch) {
            return false;
        }

        rootTag.put(key, createFloatList(safeYaw, safePitch));
        return true;
    }

    private static ListTag createDoubleList(double x, double y, double z) {
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(x));
        list.add(DoubleTag.valueOf(y));
        list.add(DoubleTag.valueOf(z));
        return list;
    }

    private static ListTag createFloatList(float yaw, float pitch) {
        ListTag list = new ListTag();
        list.add(FloatTag.valueOf(yaw));
        list.add(FloatTag.valueOf(pitch));
        return list;
    }

    private record MovementSpeed(float walking, float flying) {
    }

    private record StoredState(
            String selectedChallenge,
            List<String> selectedChallenges,
            boolean started,
            boolean uhcFailed,
            long startWorldTick,
            Map<String, String> blockDropMap,
            Map<String, String> mobDropMap
            ,
            String currentFindItemTarget,
            long findItemRoundStartTick,
            List<String> recentFindItemTargets,
            List<Long> visitedChunks,
            ActiveChunkMobChallenge activeChunkMobChallenge,
            double higherLevelBorderCenterX,
            double higherLevelBorderCenterZ,
            boolean higherLevelBorderCenterInitialized
            ,
            boolean randomChallengesActive,
            long randomModeNextSwitchTick
            ,
            List<String> escapedNetherPlayers
            ,
            int findItemTargetX,
            int findItemTargetY,
            int findItemTargetZ,
            boolean findItemTargetPosSet,
            String findItemTargetSource,
            String findItemTargetEntityId,
            String findItemTargetDimension
    ) {
    }

    public enum SourceType {
        BLOCK,
        CONTAINER,
        MOB,
        ITEM_ENTITY
    }

    public record TargetItemCandidate(Item item, BlockPos pos, SourceType sourceType, UUID entityId, ResourceKey<Level> dimension) {
    }
}
