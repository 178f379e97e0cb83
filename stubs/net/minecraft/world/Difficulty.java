// Stand-in for Minecraft's Difficulty (the game cannot be had here): the difficulty levels.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
