// Stand-in for Minecraft's Level (the game cannot be had here): block states in a map (air by default, or the flat
// ground the host gives it), entities in a list, a world border, a game clock and a seeded random; chunks are computed
// from the map.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.parse("minecraft:overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.parse("minecraft:the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.parse("minecraft:the_end"));
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private final RandomSource random = RandomSource.create(0L);
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private long gameTime;
    private BlockState ground = Blocks.AIR.defaultBlockState();
    private int groundTop = MIN_Y - 1;

    public Level(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public int getMinY() {
        return MIN_Y;
    }

    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    /** The host's world generator: every column holds the given block from the bottom up to topY, until changed. */
    public void setFlatGround(BlockState ground, int topY) {
        this.ground = ground;
        this.groundTop = topY;
    }

    private BlockState generated(int y) {
        return y <= groundTop ? ground : Blocks.AIR.defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : generated(pos.getY());
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Places a block (air removes it, or is kept where it replaces ground) and loads its chunk. */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        BlockPos key = pos.immutable();
        if (state == generated(key.getY())) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        loadedChunks.add(ChunkPos.pack(key.getX() >> 4, key.getZ() >> 4));
        return true;
    }

    /** Nothing places block entities in this stand-in. */
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    /** The top of the column: one above the highest block that is neither air nor leaves, else the bottom. */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            BlockState state = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!state.isAir() && !(state.getBlock() instanceof LeavesBlock)) {
                return new BlockPos(pos.getX(), y + 1, pos.getZ());
            }
        }
        return new BlockPos(pos.getX(), getMinY(), pos.getZ());
    }

    /** A chunk counts as loaded once a block was set in it or it was asked for with getChunk. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return loadedChunks.contains(ChunkPos.pack(chunkX, chunkZ));
    }

    /** Loads the chunk and returns a snapshot of its blocks (16-high sections from the bottom) and block entities. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        loadedChunks.add(ChunkPos.pack(chunkX, chunkZ));
        BlockState[][] states = new BlockState[HEIGHT / 16][];
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.getX() >> 4 != chunkX || pos.getZ() >> 4 != chunkZ || pos.getY() < MIN_Y || pos.getY() > getMaxY()) {
                continue;
            }
            int section = (pos.getY() - MIN_Y) >> 4;
            if (states[section] == null) {
                states[section] = generatedSection(section);
            }
            states[section][(((pos.getY() - MIN_Y) & 15) << 8) | ((pos.getZ() & 15) << 4) | (pos.getX() & 15)] = entry.getValue();
        }
        LevelChunkSection[] sections = new LevelChunkSection[states.length];
        for (int i = 0; i < sections.length; i++) {
            boolean uniform = generated(MIN_Y + i * 16) == generated(MIN_Y + i * 16 + 15);
            List<BlockState> list = states[i] != null ? Arrays.asList(states[i])
                    : uniform ? Collections.nCopies(4096, generated(MIN_Y + i * 16)) : Arrays.asList(generatedSection(i));
            sections[i] = new LevelChunkSection(new PalettedContainer<>(list));
        }
        return new LevelChunk(sections, Map.of());
    }

    private BlockState[] generatedSection(int section) {
        BlockState[] states = new BlockState[4096];
        for (int i = 0; i < states.length; i++) {
            states[i] = generated(MIN_Y + section * 16 + (i >> 8));
        }
        return states;
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** Entities not removed whose box meets the given box, other than except, that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (!entity.isRemoved() && entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (!entity.isRemoved() && entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /** A copy, so callers may discard entities while iterating. */
    public Iterable<Entity> getAllEntities() {
        List<Entity> alive = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.isRemoved()) {
                alive.add(entity);
            }
        }
        return alive;
    }
}
