// Stand-in for Minecraft's MinecraftServer (the game cannot be had here): only the members this mod calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;

/**
 * Builds a world from a folder: three levels share a game clock that is loaded from level.dat,
 * advanced by tickServer unless frozen, and written back by saveEverything.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final WorldData worldData;
    /** False for the integrated (single-player) server. */
    public boolean dedicatedServer;

    /** A survival world in worldDir with an overworld, a nether and an end, at the game time its level.dat holds. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        // The level name comes from the folder name, and game mode and difficulty are fixed here,
        // not read from level.dat as the game does.
        this.worldData = new PrimaryLevelData(new LevelSettings(worldDir.getFileName().toString(), GameType.SURVIVAL,
                new LevelSettings.DifficultySettings(Difficulty.NORMAL, false, false), true, WorldDataConfiguration.DEFAULT));
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            // Every level gets seed 0 here, whereas the game's levels take the world's seed.
            levels.put(dimension, new ServerLevel(this, dimension, 0L));
        }
        Path levelDat = worldDir.resolve("level.dat");
        try {
            long time = Files.exists(levelDat)
                    ? NbtIo.readCompressed(levelDat, NbtAccounter.unlimitedHeap()).getCompound("Data").orElseThrow().getLongOr("Time", 0L) : 0L;
            levels.values().forEach(level -> level.setGameTime(time));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves the world as the game does when it stops: here only the game time, into level.dat. */
    public void saveEverything() throws IOException {
        CompoundTag data = new CompoundTag();
        data.putLong("Time", overworld().getGameTime());
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        Files.createDirectories(worldDir);
        NbtIo.writeCompressed(root, worldDir.resolve("level.dat"));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public boolean isDedicatedServer() {
        return dedicatedServer;
    }

    /** One server tick before the end-of-tick listeners: unless frozen, advances every level's clock. */
    public void tickServer() {
        if (!tickRateManager.isFrozen()) {
            for (ServerLevel level : levels.values()) {
                level.setGameTime(level.getGameTime() + 1);
            }
        }
    }
}
