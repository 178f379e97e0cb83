// Stand-in for Minecraft's WorldOpenFlows (the game cannot be had here): opening a saved world. The client
// stand-in cannot start a server, so a world that is there only closes the screen; one without level.dat fails.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Files;
import net.minecraft.client.Minecraft;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void openWorld(String worldFolderName, Runnable onFail) {
        if (!Files.isRegularFile(minecraft.gameDirectory.toPath().resolve("saves").resolve(worldFolderName).resolve("level.dat"))) {
            onFail.run();
            return;
        }
        minecraft.setScreenAndShow(null);
    }
}
