// Stand-in for Minecraft's GameType (the game cannot be had here): the game modes this mod uses.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    SPECTATOR
}
