// Stand-in for Minecraft's IntegratedServer (the game cannot be had here): the single-player server the
// client plays on, a MinecraftServer stand-in run in the same process.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDir) {
        super(worldDir);
    }
}
