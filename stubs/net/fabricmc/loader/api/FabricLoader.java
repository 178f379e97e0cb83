// Stand-in for the Fabric loader's FabricLoader (the loader cannot be had here): the config folder,
// <game dir>/config, where the game dir is the system property "game.dir" or else the working directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("game.dir", "")).toAbsolutePath().resolve("config");
    }
}
