// Stand-in for Minecraft's WorldData (the game cannot be had here): what a server's world data answers.
package net.minecraft.world.level.storage;

public interface WorldData {
    boolean isHardcore();
}
